/*
 * Fragment base that turns content updates into onEventReceived calls on its handler's thread and
 * lets the fragment send client events to its host. Both kinds of listener live in one
 * ListenerRegistry under separate type keys, so notifyEvent reaches only content listeners and
 * notifyClientEvent only client listeners. The module named by getStateId is looked up in
 * onCreateView, receives this fragment's events, and sends events back while the fragment is
 * resumed. onActive and onInactive mark when the fragment is both resumed and not hidden.
 */
package framework.affichage.desktop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import app.callback.ContentListener;
import app.callback.EventSource;
import app.text.ListenerRegistry;
import app.module.Module;
import services.ServiceLocator;

public abstract class EventFragment extends android.support.v4.app.Fragment implements
        EventSource, ContentListener {

    /**
     * Keeps ContentListener and ClientEventListener entries apart by the class passed to add and
     * getListeners.
     */
    private final ListenerRegistry clientListeners = new ListenerRegistry();

    protected boolean active = false;
    protected Module stateObserver = null;

    @Override
    public void onContentEvent(Object source, String event,
            Map<String, Object> params, ContentAction action) {
        this.onContentUpdate(source, event, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        String stateId = getStateId();
        if (stateId != null) {
            this.stateObserver = ServiceLocator.getInstance().getModule(stateId);
        }
        if (this.stateObserver != null) {
            this.addListener(this.stateObserver);
        }
        // setupContent runs through init before the layout is inflated, so the views of
        // getLayoutId do not exist yet while it runs.
        init();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);

    }

    @Override
    public void onDestroyView() {
        // Subclass resources are released before super.onDestroyView.
        releaseResources();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // onActive and onInactive follow the hidden flag here. onPause and onResume call them only when isHidden()
        // is false.
        super.onHiddenChanged(hidden);
        if (hidden) {
            onInactive();
        } else {
            onActive();
        }
    }

    protected abstract void setupContent();

    @Override
    synchronized public void onContentUpdate(Object source, String event,
            Map<String, Object> params) {
        // Synchronized on the fragment; the handler runs onEventReceived later, on the thread
        // whose looper it was built with.
        Message msg = new Message();
        msg.what = MESSAGE_EVENT;
        msg.obj = new EventMessage(source, event, params);
        this.handler.sendMessage(msg);
    }

    /**
     * EventActivity.showFragment calls this with the host activity, so notifyClientEvent reaches
     * that activity.
     */
    public void addClientListener(ClientEventListener listener) {
        this.clientListeners.add(ClientEventListener.class, listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Observer events stop until onResume adds the fragment back.
        if (this.stateObserver != null) {
            this.stateObserver.removeListener(this);
        }
        setActive(false);
        if (!isHidden()) {
            onInactive();
        }
    }

    public abstract void releaseResources();

    protected ContentListener[] getEventListeners() {
        return this.clientListeners.getListeners(ContentListener.class);
    }

    protected ClientEventListener[] getClientListeners() {
        return this.clientListeners.getListeners(ClientEventListener.class);
    }

    protected abstract String getStateId();

    @Override
    public void onResume() {
        super.onResume();
        if (this.stateObserver != null) {
            this.stateObserver.addListener(this);
        }
        // The fragment is marked active even when hidden; onActive only fires in the visible case.
        setActive(true);
        if (!isHidden()) {
            onActive();
        }
    }

    protected abstract int getLayoutId();

    protected void notifyEvent(String event) {
        for (ContentListener listener : this.getEventListeners()) {
            listener.onContentUpdate(this, event, null);
        }
    }

    protected void notifyEventWithParams(String event, Map<String, Object> param) {
        for (ContentListener listener : this.getEventListeners()) {
            listener.onContentUpdate(this, event, param);
        }
    }

    protected void notifyEventWithArgs(String event, Object... values) {
        Map<String, Object> params = new HashMap<String, Object>(
                values.length / 2);
        for (int i = 1; i < values.length; i += 2) {
            params.put(values[i - 1].toString(), values[i]);
        }
        for (ContentListener listener : this.getEventListeners()) {
            listener.onContentUpdate(this, event, params);
        }
    }

    /**
     * Client events go straight to each listener on the calling thread, not through the handler,
     * with null params.
     */
    protected void notifyClientEvent(String event) {
        for (ClientEventListener listener : this.getClientListeners()) {
            listener.onClientEvent(this, event, null);
        }
    }

    /**
     * Pairs values as notifyEventWithArgs does: ("id", 3) sends {id=3}, and a trailing key with no
     * value is dropped.
     */
    protected void notifyClientEventWithArgs(String event, Object... values) {
        Map<String, Object> params = new HashMap<String, Object>(
                values.length / 2);
        for (int i = 1; i < values.length; i += 2) {
            params.put(values[i - 1].toString(), values[i]);
        }
        for (ClientEventListener listener : this.getClientListeners()) {
            listener.onClientEvent(this, event, params);
        }
    }

    public abstract void onEventReceived(final Object source,
            final String event, final Map<String, Object> params);

    public void onInactive() {
    }

    public void onActive() {
    }

    /**
     * CHGT_ETAT with PARAMETRE_ACTIF goes only to content listeners, the module included, not to
     * client listeners.
     */
    public void setActive(boolean newState) {
        active = newState;
        notifyEventWithArgs("CHGT_ETAT",
                "PARAMETRE_ACTIF", active);
    }

    private static final int MESSAGE_EVENT = 0;
    /**
     * Created in the field initializer, so it uses the looper of the thread that instantiates the
     * fragment; only MESSAGE_EVENT is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_EVENT:
                EventMessage em = (EventMessage) msg.obj;
                onEventReceived(em.source, em.event, em.params);
                break;
            }
        }
    };

    private class EventMessage {
        Object source;
        String event;
        Map<String, Object> params;

        public EventMessage(Object source, String event,
                Map<String, Object> params) {
            this.source = source;
            this.event = event;
            this.params = params;
        }
    }

    @Override
    public void addListener(ContentListener listener) {
        this.clientListeners.add(ContentListener.class, listener);
    }

    @Override
    public ContentListener getIntfEventListener() {
        return this;
    }


    @Override
    public void init() {
        setupContent();
    }
}
