/*
 * Base activity that turns content updates from other objects into calls of onEventReceived on its
 * handler's thread, and turns broadcasts caught by stateReceiver into calls of onBroadcast. In
 * onCreate it looks up the Module named by getStateId and adds it as a listener, so notifications
 * reach that module; while resumed it also subscribes itself to the module, and onPause undoes
 * this. setActive and sendActivityState announce each pause and resume both to listeners and as a
 * local broadcast. showFragment keeps one EventFragment per class, hides the current one and adds
 * or shows the requested one, with this activity as its client listener.
 */
package framework.affichage.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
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
import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import android.support.v4.content.LocalBroadcastManager;
import app.module.Module;
import services.ServiceLocator;

public abstract class EventActivity extends android.support.v7.app.AppCompatActivity implements
        ClientEventListener, EventSource, ContentListener {

    /**
     * Content listeners in insertion order; addListener skips any listener equal to one already
     * present.
     */
    private final List<ContentListener> listeners = new ArrayList<ContentListener>();
    protected boolean active = false;

    /**
     * Fragments created by showFragment, keyed by class name, so each class is instantiated at
     * most once per activity.
     */
    private final Map<String, EventFragment> fragmentsByClass = new HashMap<String, EventFragment>();

    protected Module stateObserver = null;
    private BroadcastReceiver stateReceiver = null;
    /**
     * Actions that stateReceiver is registered for in onResume and unregistered from in onPause;
     * the TreeSet keeps them unique and sorted.
     */
    private Set<String> activeActions = new TreeSet<String>();

    @Override
    public void onContentEvent(Object source, String event,
            Map<String, Object> params, ContentAction action) {
        this.onContentUpdate(source, event, params);
    }

    @Override
    public void onContentUpdate(Object source, String event,
            Map<String, Object> params) {
        // Locking the handler serializes posting from several threads. The message is handled
        // later from the queue, so onEventReceived never runs inside the caller's call.
        synchronized (this.handler) {
            Message msg = new Message();
            msg.what = MESSAGE_EVENT;
            msg.obj = new EventMessage(source, event, params);
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Carries one update through the message queue; the params map is stored as given, not copied.
     */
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
     * Builds an ACTIVITY_STATE_CHANGE intent naming this class and the state, then adds params as
     * key, value pairs: ("K", false) becomes the extra K=false, and a trailing key with no value
     * is dropped. LocalBroadcastManager delivers it only inside this process.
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
     * Returns an array copy, so a listener that registers another listener during notification
     * does not disturb the loop.
     */
    protected ContentListener[] getEventListeners() {
        return listeners.toArray(new ContentListener[0]);
    }

    @Override
    public void init() {
        // Les diffusions reçues sont relayées sur le thread principal via le handler.
        this.stateReceiver = new BroadcastReceiver() {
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
        // setupContent runs last, once stateReceiver already exists.
        setupContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup is skipped when getStateId returns null or no ServiceLocator instance exists;
        // stateObserver then stays null and every observer step below and in onPause and onResume
        // is skipped.
        String stateId = getStateId();
        if (stateId != null) {
            if (ServiceLocator.getInstance() != null) {
                this.stateObserver = ServiceLocator.getInstance().getModule(stateId);
            }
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

        // Stops module events from reaching this activity while it is paused; onResume adds it
        // back.
        if (this.stateObserver != null) {
            this.stateObserver.removeListener(this);
        }
        // setActive(false) sends CHGT_ETAT with PARAMETRE_ACTIF=false to the listeners, the module
        // included, before the visibility broadcast goes out.
        setActive(false);
        sendActivityState(
                "ACTIVITY_STATE_CHANGE_VALUE_STATE_ID_VISIBILITY",
                "ACTIVITY_STATE_CHANGE_PARAM_VIBILITY_VALUE", false);
        // One unregisterReceiver call removes every filter registered for stateReceiver, so it
        // matches the per-action loop in onResume.
        if (!this.activeActions.isEmpty()) {
            if (this.stateReceiver != null) {
                unregisterReceiver(this.stateReceiver);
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
        sendActivityState(
                "ACTIVITY_STATE_CHANGE_VALUE_STATE_ID_VISIBILITY",
                "ACTIVITY_STATE_CHANGE_PARAM_VIBILITY_VALUE", true);

        // The same receiver is registered once per stored action, each with its own IntentFilter.
        if (!this.activeActions.isEmpty()) {
            if (this.stateReceiver != null) {
                for (String item : this.activeActions) {
                    registerReceiver(this.stateReceiver, new IntentFilter(item));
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
    protected void notifyEventWithParams(String event, Map<String, Object> param) {
        for (ContentListener listener : this.getEventListeners()) {
            listener.onContentUpdate(this, event, param);
        }
    }

    /**
     * Pairs values as key, value: ("a", 1, "b", 2) gives {a=1, b=2}. An odd last element is
     * ignored, and a null key throws NullPointerException on toString. Listeners are called
     * synchronously on this thread.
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
     * Empty default; fragments shown by showFragment send their client events here, called
     * directly rather than through the handler, and a subclass overrides this to handle them.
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

    private static final int MESSAGE_EVENT = 0;
    private static final int MESSAGE_STATE = 1;

    /**
     * Built during construction, so the handler is bound to the looper of the thread that creates
     * the activity; a message with any other what is ignored.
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

    @SuppressWarnings("unchecked")
    protected <T extends EventFragment> EventFragment showFragment(
            int idLayout, Class<T> cls) {
        boolean isNew = false;
        EventFragment fragment = null;
        try {
            // A second call for the same class reuses the cached instance and its listener wiring.
            if (this.fragmentsByClass.containsKey(cls.getName())) {
                fragment = this.fragmentsByClass.get(cls.getName());
            } else {
                // newInstance needs a public no-argument constructor; on failure the exception is
                // logged and the method returns null.
                fragment = cls.newInstance();
                fragment.addClientListener(this);
                this.fragmentsByClass.put(cls.getName(), fragment);
                isNew = true;
            }
            FragmentTransaction fragmentManager = getSupportFragmentManager()
                    .beginTransaction();

            // Masque le fragment courant, puis ajoute ou réaffiche le fragment demandé.
            if (this.currentFragment != null) {
                fragmentManager.hide(this.currentFragment);
            }

            // A new fragment is added to the idLayout container; a cached one was added by an
            // earlier call and only needs showing.
            if (isNew) {
                fragmentManager.add(idLayout, fragment);
            } else {
                fragmentManager.show(fragment);
            }

            fragmentManager.commit();
            // Set only after the commit is queued, so a failed instantiation leaves the previous
            // fragment as current.
            this.currentFragment = fragment;
        } catch (InstantiationException | IllegalAccessException exe) {
            GlobalLogger.logError(LogLevel.erreur, this.getClass().getName(),
                    exe, "showFragment");
        }
        return fragment;
    }
}
