/*
 * Base FragmentActivity that delivers content updates to onEventReceived and broadcasts for
 * registered actions to onBroadcast, both through one handler. In onCreate it adds the module
 * named by getStateId as a listener, and while resumed it subscribes itself to that module.
 * registerAction stores broadcast actions: stateReceiver listens for them only between onResume
 * and onPause, and an action added while active is registered at once. Each pause and resume is
 * announced to listeners through setActive and as a local ACTIVITY_STATE_CHANGE broadcast.
 */
package framework.affichage.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.callback.ContentListener;
import app.callback.EventSource;
import android.support.v4.content.LocalBroadcastManager;
import app.module.Module;
import services.ServiceLocator;

public abstract class EventFragmentActivity extends android.support.v4.app.FragmentActivity implements
        ClientEventListener, EventSource, ContentListener {

    /**
     * Content listeners in insertion order; addListener skips a listener equal to one already
     * present.
     */
    private final List<ContentListener> listeners = new ArrayList<ContentListener>();
    protected boolean active = false;

    private final Map<String, EventFragment> fragmentsByClass = new HashMap<String, EventFragment>();

    protected Module stateObserver = null;
    private BroadcastReceiver stateReceiver = null;
    /**
     * Actions requested through registerAction; the receiver is registered for each one in
     * onResume and removed in onPause.
     */
    private Set<String> activeActions = new TreeSet<String>();

    @Override
    public void onContentEvent(Object source, String event, Map<String, Object> params, ContentAction action) {
        this.onContentUpdate(source, event, params);
    }

    @Override
    public void onContentUpdate(Object source, String event, Map<String, Object> params) {
        // Locking the handler serializes posting from several threads; onEventReceived runs later,
        // when the handler takes the message from its queue.
        synchronized (handler) {
            Message msg = new Message();
            msg.what = MESSAGE_EVENT;
            msg.obj = new EventMessage(source, event, params);
            handler.sendMessage(msg);
        }
    }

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
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }

    }

    @Override
    public ContentListener getIntfEventListener() {
        return this;
    }

    protected abstract void setupContent();

    /**
     * A repeated action is ignored. While active, the receiver is registered for the new action at
     * once; otherwise only the set grows and onResume registers it. Before init, stateReceiver is
     * null, so only the set is updated.
     */
    protected void registerAction(String action) {
        if (!this.activeActions.contains(action)) {
            if (active) {
                if (stateReceiver != null) {
                    registerReceiver(stateReceiver, new IntentFilter(action));
                }
            }
            this.activeActions.add(action);
        }
    }

    /**
     * Adds params as key, value extras: ("K", true) gives K=true, and a trailing key with no value
     * is dropped. Delivery is local to this process.
     */
    protected void sendActivityState(String eventName, Serializable... params) {
        Intent ii = new Intent("ACTIVITY_STATE_CHANGE");
        ii.putExtra("ACTIVITY_STATE_CHANGE_PARAM_ACTIVITY_ID", this
                .getClass().getName());
        ii.putExtra("ACTIVITY_STATE_CHANGE_PARAM_STATE_ID", eventName);

        for (int i = 1; i < params.length; i += 2) {
            ii.putExtra(params[i - 1].toString(), params[i]);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(ii);
    }

    public abstract void releaseResources();

    /**
     * An array copy, so changes to the list during notification do not disturb the loop.
     */
    protected ContentListener[] getEventListeners() {
        return listeners.toArray(new ContentListener[0]);
    }

    @Override
    public void init() {
        // Les diffusions reçues sont relayées sur le thread principal via le handler.
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (handler) {
                    Message msg = new Message();
                    msg.what = MESSAGE_STATE;
                    msg.obj = new StateMessage(intent.getAction(), intent.getExtras());
                    handler.sendMessage(msg);
                }
            }
        };
        // setupContent runs once stateReceiver exists; active is still false during onCreate, so
        // actions registered from here wait for onResume.
        setupContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String stateId = getStateId();
        if (stateId != null) {
            // A null stateId leaves stateObserver null, and the observer steps below and in
            // onPause and onResume are then skipped.
            this.stateObserver = ServiceLocator.getInstance().getModule(stateId);
        }
        if (this.stateObserver != null) {
            this.addListener(this.stateObserver);
        }
        init();
        // Keeps the screen on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.stateObserver != null) {
            this.stateObserver.removeListener(this);
        }
        setActive(false);
        sendActivityState("ACTIVITY_STATE_CHANGE_VALUE_STATE_ID_VISIBILITY",
                "ACTIVITY_STATE_CHANGE_PARAM_VIBILITY_VALUE", false);

        // One unregisterReceiver removes every filter registered for stateReceiver, matching the
        // per-action loop in onResume.
        if (!this.activeActions.isEmpty()) {
            if (stateReceiver != null) {
                unregisterReceiver(stateReceiver);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.stateObserver != null) {
            this.stateObserver.addListener(this);
        }
        setActive(true);
        sendActivityState("ACTIVITY_STATE_CHANGE_VALUE_STATE_ID_VISIBILITY",
                "ACTIVITY_STATE_CHANGE_PARAM_VIBILITY_VALUE", true);
        // Registers the same receiver once per action, in the TreeSet's sorted order.
        if (!this.activeActions.isEmpty()) {
            if (stateReceiver != null) {
                for (String item : activeActions) {
                    registerReceiver(stateReceiver, new IntentFilter(item));
                }
            }
        }

    }

    protected abstract String getStateId();

    protected void notifyEvent(String event) {
        for (ContentListener listener : this.getEventListeners()) {
            listener.onContentUpdate(this, event, null);
        }
    }

    @SuppressWarnings("unchecked")
    protected void notifyEventWithCallback(String event, Map<String, Object> param,
            ContentAction action) {

        for (ContentListener listener : this.getEventListeners()) {
            listener.onContentEvent(this, event, param, action);
        }
    }

    /**
     * Pairs values as key, value: ("a", 1, "b", 2) gives {a=1, b=2}; an odd last element is
     * ignored and a null key throws NullPointerException.
     */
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
     * Empty default for client events; it is called directly, not through the handler.
     */
    @Override
    public void onClientEvent(Object source, String event,
            Map<String, Object> params) {

    }

    public abstract void onEventReceived(final Object source, final String event,
            final Map<String, Object> params);

    protected void onBroadcast(String action, Bundle param) {
    }

    private class StateMessage {
        String action;
        Bundle extras;

        public StateMessage(String action, Bundle extras) {
            this.action = action;
            this.extras = extras;
        }
    }

    /**
     * The flag is set first, then CHGT_ETAT with PARAMETRE_ACTIF set to the new value goes to
     * every listener.
     */
    public void setActive(boolean newState) {
        active = newState;
        notifyEventWithArgs("CHGT_ETAT",
                "PARAMETRE_ACTIF", active);
    }

    /**
     * Uses the same pairing as notifyEventWithArgs but returns the map: ("a", 1, "b") gives {a=1}.
     */
    protected Map<String, Object> buildParams(Object... params) {
        Map<String, Object> item = new HashMap<String, Object>(
                params.length / 2);
        for (int i = 1; i < params.length; i += 2) {
            item.put(params[i - 1].toString(), params[i]);
        }
        return item;
    }

    private static final int MESSAGE_EVENT = 0;
    private static final int MESSAGE_STATE = 1;

    /**
     * Bound to the looper of the thread that constructs the activity; a message with any other
     * what is ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_EVENT:
                EventMessage em = (EventMessage) msg.obj;
                onEventReceived(em.source, em.event, em.params);
                break;
            case MESSAGE_STATE:
                StateMessage sm = (StateMessage) msg.obj;
                onBroadcast(sm.action, sm.extras);
                break;
            }
        }
    };

    EventFragment currentFragment = null;

}
