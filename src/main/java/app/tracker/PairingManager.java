/*
 * Detects tracked Bluetooth modules that have stayed disconnected too long and re-pairs them,
 * first unpairing and then pairing by broadcasting to a dedicated system package. addRequest,
 * removeRequest and setPresence keep per-id records and their absence deadlines. poll queues
 * overdue records and runs one step of the advanceState machine. bondReceiver feeds bond-state
 * changes of the current device back into that machine. register must run before poll, because it
 * supplies the Context used for the broadcasts and registers the receiver.
 */
package app.tracker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.cache2.GlobalLogger;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classe qui encapsule la gestion du pairing des modules Bluetooth.
 */
public class PairingManager
{
    /**
     * Machine steps: REPOS picks work, DEAPPAIRAGE and APPAIRAGE send a broadcast, and each WAIT
     * state waits on bondState or a deadline.
     */
    private enum PairingState { REPOS, DEAPPAIRAGE, WAIT_DEAPPAIRAGE, APPAIRAGE, WAIT_APPAIRAGE }

    /**
     * One tracked module; the same instance sits in requests and may also be queued in
     * pendingRequests and held as current.
     */
    private class PairingRequest
    {
        /**
         * Wall-clock deadline for the current WAIT step, set from currentTimeMillisPlus(20000).
         */
        long deadline   = 0;
        int bondState   = 0;    // state recu
        boolean active  = false;
        /**
         * A nonzero value is a nanoTimePlus deadline after which the module counts as gone too
         * long; the constructor receives such a deadline from addRequest.
         */
        long lastSeen = 0;      // 0=vu
        String pin      = null;
        String address  = null;

        public PairingRequest(long lastSeen, boolean active, String address, String pin)
        {
            this.active = active;
            this.lastSeen = lastSeen;
            this.pin = pin;
            this.address = address;
        }
    }

    private int logId;

    private final int shortTimeoutMs = 10 * 1000;
    /**
     * 3 * 60 * 1000 = 180000, the absence allowed before a re-pair.
     */
    private final int pairingTimeoutMs = 3 * 60 * 1000;
    /**
     * Keyed by caller-supplied id; guarded by synchronizing on the map itself.
     */
    private final Map<String, PairingRequest> requests = new HashMap<String, PairingRequest>();

    // BT: reset le BT apres arret d'un module
    private boolean resetBt = ConfigStore.getBoolean("reset_bt", true);
    /**
     * Rate-limits the absence scan in poll; 0 lets the first poll scan at once.
     */
    private long nextCheckTime = 0;

    private Context context;
    /**
     * FIFO of requests awaiting the machine; REPOS takes them from the front.
     */
    private List<PairingRequest> pendingRequests = new ArrayList<PairingRequest>();
    private PairingState state = PairingState.REPOS;
    /**
     * Request being processed; it is not cleared on return to REPOS, so the receiver keeps
     * updating it until the next request is taken.
     */
    private PairingRequest current = null;


    /**
     * Gives a readable name for logging; any value other than the three BOND_ constants yields an
     * empty string.
     */
    private String bondStateName(int state)
    {
        switch (state)
        {
            case BluetoothDevice.BOND_NONE:     return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:  return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:   return "BOND_BONDED";
        }

        return "";
    }

    /**
     * Performs at most one transition per call, so a full unpair-then-pair cycle needs several
     * poll calls.
     */
    private void advanceState()
    {
        switch (state)
        {
            case REPOS:
            {
                PairingRequest _next = null;
                synchronized (pendingRequests)
                {
                    if (pendingRequests.size() > 0) _next = pendingRequests.remove(0);
                }

                if (_next != null)
                {
                    current = _next;
                    state = PairingState.DEAPPAIRAGE;
                }
                break;
            }

            case DEAPPAIRAGE:
            {
                GlobalLogger.logWithCode(LogLevel.debug, "--------------------------- automate: DEAPPAIRAGE", logId);

                Intent _intent = new Intent("fr.evvolia.koariosystemapp.BT_UNAPPAIR");
                _intent.putExtra("MAC_ADDRESS", current.address);
                _intent.setPackage("fr.evvolia.koariosystemapp");
                _intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                // The bond state is read before broadcasting, so an already-unbonded device passes
                // WAIT_DEAPPAIRAGE on the next step without waiting for the receiver.
                current.bondState = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(current.address).getBondState();
                context.sendBroadcast(_intent);

                current.deadline = CommonUtils.currentTimeMillisPlus(20000);

                state = PairingState.WAIT_DEAPPAIRAGE;
                break;
            }

            case WAIT_DEAPPAIRAGE:
            {
                // current.bondState is written by bondReceiver when the system reports a change
                // for this address.
                if (current.bondState == BluetoothDevice.BOND_NONE)
                {
                    state = PairingState.APPAIRAGE;
                    GlobalLogger.logWithCode(LogLevel.debug, "--------------------------- automate: DEAPPAIRAGE ok", logId);
                }
                else
                if (CommonUtils.isTimeoutElapsed(current.deadline))
                {
                    BluetoothDevice _device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(current.address);
                    String _name = (_device != null ? _device.getName() + " (" + _device.getAddress() + ")" : current.address); // prend le name (sinon prend le adress)
                    GlobalLogger.logWithCode(LogLevel.info, "Echec du desappairage de " + _name, logId);

                    // A failed unpair returns to idle without trying to pair.
                    state = PairingState.REPOS;
                    GlobalLogger.logWithCode(LogLevel.debug, "--------------------------- automate: DEAPPAIRAGE nok", logId);
                }
                break;
            }

            case APPAIRAGE:
            {
                GlobalLogger.logWithCode(LogLevel.debug, "--------------------------- automate: APPAIRAGE", logId);

                Intent _intent = new Intent("fr.evvolia.koariosystemapp.BT_APPAIR");
                _intent.putExtra("MAC_ADDRESS", current.address);
                _intent.putExtra("PIN", current.pin);
                // Only the system app that pairs the device receives the address and PIN.
                _intent.setPackage("fr.evvolia.koariosystemapp");
                _intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                context.sendBroadcast(_intent);

                // bondState is not reset here; it is still BOND_NONE from the previous step, so
                // only a BOND_BONDED report from the receiver ends the wait early.
                current.deadline = CommonUtils.currentTimeMillisPlus(20000);

                state = PairingState.WAIT_APPAIRAGE;
                break;
            }

            case WAIT_APPAIRAGE:
            {
                if (current.bondState == BluetoothDevice.BOND_BONDED)
                {
                    state = PairingState.REPOS;
                    GlobalLogger.logWithCode(LogLevel.debug, "--------------------------- automate: APPAIRAGE Ok", logId);
                }
                else
                if (CommonUtils.isTimeoutElapsed(current.deadline))
                {
                    BluetoothDevice _device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(current.address);
                    String _name = (_device != null ? _device.getName() + " (" + _device.getAddress() + ")" : current.address); // prend le name (sinon prend le adress)
                    GlobalLogger.logWithCode(LogLevel.info, "Echec du re-appairage de " + _name, logId);

                    state = PairingState.REPOS;
                    GlobalLogger.logWithCode(LogLevel.debug, "--------------------------- automate: APPAIRAGE nok", logId);
                }
                break;
            }
        }
    }


    /**
     * Runs on the main thread and only updates current.bondState, which advanceState reads on its
     * next step.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing extra gives 0, which matches no BOND_ constant.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                GlobalLogger.logWithCode(LogLevel.debug, "Changement de l'appairage de " + device.getName() + ": " + bondStateName(bondState), logId);

                // Reports for other devices are only logged.
                if (current != null &&
                    device.getAddress().equals(current.address))
                {
                    current.bondState = bondState;
                }
            }
        }
    };


    // cherche un profil connu
    public static BluetoothDevice findDevice(String deviceOrigin)
    {
        // A MAC goes straight to getRemoteDevice; anything else is matched by substring against
        // bonded device names only, returning the first hit in set order or null.
        boolean isMac = CommonUtils.isMacAddress(deviceOrigin);
        BluetoothDevice device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (!isMac)
        {
            // convertir nom en adresse mac
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            BluetoothDevice[] devices = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);

            for (int i =0; i < devices.length; i++)
            {
                String name = devices[i].getName();
                if (name != null && name.contains(deviceOrigin)) { device = devices[i]; break; }
            }
        }
        else
        {
            device = adapter.getRemoteDevice(deviceOrigin);
        }

        return device;
    }

    public void setResetBt(boolean enable)
    {
        resetBt = enable;
    }

    // true si l'id n'existait pas encore, false si déja existe
    public boolean addRequest(String id, boolean active, String address, String pin)
    {
        // Returns true for a new id even when findDevice finds nothing and no entry is stored; an
        // existing id is left untouched.
        synchronized (requests)
        {
            if (!requests.containsKey(id))
            {
                BluetoothDevice _device = PairingManager.findDevice(address);
                // The stored address is the resolved MAC, so a name given here becomes the address
                // used in the broadcasts and the receiver check.
                if (_device != null) requests.put(id, new PairingRequest(CommonUtils.nanoTimePlus(pairingTimeoutMs), active, _device.getAddress(), pin));
                return true;
            }

            return false;
        }
    }


    public boolean hasRequests()
    {
        return !requests.isEmpty();
    }


    /**
     * Must run before poll leaves REPOS; the broadcasts need this Context.
     */
    public void register(Context context, int logId)
    {
        this.context = context;
        this.logId = logId;

        // intent pour les changement d'etat de bond
        IntentFilter _bondIntentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bondReceiver, _bondIntentFilter);
    }


    public boolean removeRequest(String id)
    {
        synchronized (requests)
        {
            // Removing an id does not take it out of pendingRequests or stop it if it is current.
            return requests.remove(id) != null;
        }
    }


    public void poll()
    {
        // BT traite uniquement les modules actifs
        if (resetBt && CommonUtils.isTimeoutElapsedNanos(nextCheckTime))
        {
            // The scan runs again only once this new deadline has passed.
            nextCheckTime = CommonUtils.nanoTimePlus(5000);

            synchronized (requests)
            {
                if (!requests.isEmpty())
                {
                    for (Map.Entry<String, PairingRequest> entry : requests.entrySet())
                    {
                        // Example: setPresence(id, false) arms lastSeen to 180000 past the current
                        // nano time; if no reconnect arrives, the first scan after that queues the
                        // module.
                        if (entry.getValue().active                                         // module actif
                            && (entry.getValue().pin != null && !entry.getValue().pin.equals(""))// avec pin
                            && entry.getValue().lastSeen > 0                                    // et l'etat est deconnecte
                            && CommonUtils.isTimeoutElapsedNanos(entry.getValue().lastSeen))// et c'est depuis trop long
                        {
                            GlobalLogger.logWithCode(LogLevel.debug, "Le module " + entry.getKey() + " est deconnecté depuis trop longtemps. Re-appairage du module", logId);

                            pendingRequests.add(entry.getValue());
                            // Setting this to 0 stops the same module from being queued again
                            // until setPresence reports it disconnected once more.
                            entry.getValue().lastSeen = 0;
                        }
                    }
                }
            }
        }

        // avance dans l'automate
        advanceState();
    }


    // 0 si le module est connecte (vu)
    // Nano-timer + timeout si le module est hors plage
    public void setPresence(String id, boolean connected)
    {
        // Inactive or unknown ids are ignored.
        synchronized (requests)
        {
            PairingRequest _req = requests.get(id);
            if (_req != null && _req.active)
            {
                // Each disconnected report restarts the full pairingTimeoutMs window.
                _req.lastSeen = (connected ? 0 : CommonUtils.nanoTimePlus(pairingTimeoutMs));
            }
        }
    }
}
