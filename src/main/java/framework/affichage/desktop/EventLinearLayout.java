/*
 * LinearLayout base that fills its parent, inflates the layout from getXmlLayoutId into itself,
 * and queues every content update with View.post, so onEventReceived runs on the UI thread.
 * Content listeners added through addListener receive notifyEvent and notifyEventWithArgs calls,
 * including the CHGT_ETAT sent by setActif.
 */
package framework.affichage.desktop;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import app.callback.ContentListener;
import app.callback.EventSource;
import app.text.ListenerRegistry;

/**
 * Super class permettant le traitement d'écouteur d'évènements référencé via
 * {@link EventSource}. Assure que le traitement de réception d'évèenement se fait
 * dans le thread de la page.
 * 
 */
public abstract class EventLinearLayout extends LinearLayout implements
        EventSource, ContentListener {

    protected boolean active = false;

    private final ListenerRegistry clientListeners = new ListenerRegistry();

    /**
     * initLayout runs inside this constructor and calls getXmlLayoutId before subclass fields are
     * initialized, so the id must not depend on them.
     */
    public EventLinearLayout(final Context context) {
        super(context);
        initLayout(context);
    }

    private void initLayout(final Context context) {
        final LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        // With this view as root, the inflated views become children of this layout.
        View.inflate(context, getXmlLayoutId(), this);
    }

    @Override
    public void onContentEvent(Object source, String event,
            Map<String, Object> params, ContentAction action) {
        this.onContentUpdate(source, event, params);
    }

    @Override
    synchronized public void onContentUpdate(Object source, String event,
            Map<String, Object> params) {
        // Synchronized on the layout; the task runs later on the UI thread, not inside the
        // caller's call.
        post(new EventTask(source, event, params));
    }

    private class EventTask implements Runnable {

        Object source;
        String event;
        Map<String, Object> params;

        public EventTask(Object source, String event,
                Map<String, Object> params) {
            this.source = source;
            this.event = event;
            this.params = params;
        }

        @Override
        public void run() {
            onEventReceived(this.source, this.event, this.params);
        }

    };

    @Override
    public void addListener(ContentListener listener) {
        this.clientListeners.add(ContentListener.class, listener);
    }

    protected void notifyEvent(String event) {
        for (ContentListener listener : this.getClientEventListener()) {
            listener.onContentUpdate(this, event, null);
        }
    }

    /**
     * Pairs values as key, value: ("a", 1) gives {a=1}; an odd last element is ignored. Listeners
     * are called synchronously on this thread.
     */
    protected void notifyEventWithArgs(String event, Object... values) {
        Map<String, Object> params = new HashMap<String, Object>(
                values.length / 2);
        for (int i = 1; i < values.length; i += 2) {
            params.put(values[i - 1].toString(), values[i]);
        }
        for (ContentListener listener : this.getClientEventListener()) {
            listener.onContentUpdate(this, event, params);
        }
    }

    public abstract void onEventReceived(final Object source,
            final String event, final Map<String, Object> params);

    protected ContentListener[] getClientEventListener() {
        return this.clientListeners.getListeners(ContentListener.class);
    }

    @Override
    public ContentListener getIntfEventListener() {
        return this;
    }

    public abstract int getXmlLayoutId();

    /**
     * The flag is set first, then CHGT_ETAT with PARAMETRE_ACTIF set to the new value goes to
     * every content listener.
     */
    public void setActif(boolean newState) {
        active = newState;
        notifyEventWithArgs("CHGT_ETAT",
                "PARAMETRE_ACTIF", active);
    }
}
