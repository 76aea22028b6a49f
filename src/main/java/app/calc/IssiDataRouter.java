/*
 * Routes data messages over the radio link. Outgoing short arrays go through a FrameProtocol to a
 * destination ISSI, and SDS messages from the radio module are passed to the same protocol. This
 * router is the protocol's FrameSink, so its onFrame hands each typed frame to the listeners
 * registered for that MessageType. The default server ISSI is either read from configuration (mode
 * 1) or derived from group info sent by the gestion_jalnevia module (mode 2). Messages sent with
 * no ISSI before the server ISSI is known wait in a queue, and onTick drives the protocol's
 * processing.
 */
package app.calc;

import app.accessory.RadioDevice;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.telephony.PhonyHandler;
import app.text.CommonUtils;
import app.module.Module;
import directory.Contact;
import listener.MessageListener;
import message.MessageType;
import protocol.Frame;
import protocol.FrameProtocol;
import protocol.FrameSink;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IssiDataRouter extends Module implements FrameSink
{

    /**
     * A message queued while no server ISSI is known; its destination is chosen only when the
     * queue is flushed.
     */
    private class PendingMessage
    {
        MessageType address;
        short[] data;

        public PendingMessage(MessageType address, short[] data)
        {
            this.address = address;
            this.data = data;
        }
    }

    private PhonyHandler jalneviaManager;
    protected RadioDevice radioManager;
    private FrameProtocol dataSender;
    private final Map<MessageType, List<MessageListener>> listeners = new HashMap<MessageType, List<MessageListener>>();
    private final List<PendingMessage> pendingMessages = new LinkedList<>();
    private int issiMode;// 1 = issi serveur configuré, 2 = issi déduit du groupe jalnevia
    private String serverIssi = null;

    public IssiDataRouter()
    {
    }

    /**
     * Does nothing while serverIssi is null. It is called only after a group info has set
     * serverIssi, and it sends the queued messages in the order they were added.
     */
    private void flushPending()
    {
        if (!pendingMessages.isEmpty() && serverIssi != null)
        {
            for (PendingMessage msg : pendingMessages)
                sendRaw(serverIssi, msg.address, msg.data);
            pendingMessages.clear();
        }
    }

    private void sendRaw(String issi, MessageType address, short[] data)
    {
        dataSender.enqueue(issi, address, data);
    }

    @Override
    public void onEvent(Object sender, String action, Map<String, Object> params)
    {
        if (sender == radioManager)
        {
            if (action.equals("EVT_CONNEXION_CHANGE"))
            {
                // The radio's connection state switches sending on or off in the protocol.
                boolean canSend = (Boolean) params.get("GT_CONNEXION_CHANGE_PARAM_STATE");
                dataSender.setSendEnabled(canSend);
            }
            else if ("GT_NEW_SDS".equals(action))
            {
                TetraRadioDevice.SdsMessage sds = (TetraRadioDevice.SdsMessage) params.get("GT_NEW_SDS_PARAM_SDS_INFO");
                // SDS messages whose minimum length is 4 or less are not passed to the protocol.
                if (sds.getMinLength() > 4)
                {
                    Frame frame=TetraController.buildTetraConfig(sds);

                    dataSender.receive(frame);
                }
            }
        }
        else if (sender == jalneviaManager)
        {
            if (action.equals("GPH_GROUPE_INFO"))
            {
                // A missing or non-numeric ISSI parses to -1 and the event is ignored.
                int issireel = CommonUtils.parseIntOrDefault(((Contact) params
                        .get("GPH_GROUPE_INFO_VALUE")).getIssi(), -1);
                if (issireel > -1)
                {
                    // Keeps the thousands and ten-thousands digits: for 1234567, 1234567 / 1000 =
                    // 1234 and 1234 % 100 = 34, so serverIssi becomes "34".
                    serverIssi = issireel / 1000 % 100 + "";
                    dataSender.setLocalName(serverIssi);
                    GlobalLogger.logWithCode(LogLevel.debug, "Changement du recepteur data: issi="
                            + serverIssi, logCode);
                    flushPending();
                }
            }
        }
    }

    @Override
    protected void onTick()
    {
        dataSender.process();

    }

    

    @Override
    protected void onCommand(Command command)
    {
    }

    /**
     * Creates the list for a type on first use and ignores a listener already registered for that
     * type.
     */
    public void addListener(MessageType address, MessageListener listener)
    {
        synchronized (listeners)
        {
            List<MessageListener> lst = null;
            if (!listeners.containsKey(address))
            {
                lst = new LinkedList<MessageListener>();
                listeners.put(address, lst);
            }
            else
                lst = listeners.get(address);

            if (!lst.contains(listener))
                lst.add(listener);
        }
    }

    /**
     * The type's entry is dropped when its last listener goes, so a later addListener starts a
     * fresh list.
     */
    public void removeListener(MessageType address, MessageListener listener)
    {
        synchronized (listeners)
        {
            List<MessageListener> lst = listeners.get(address);
            if (lst != null)
            {
                lst.remove(listener);
                if (lst.isEmpty())
                    listeners.remove(address);
            }

        }
    }

    @Deprecated
    public void sendHexData(String issi, MessageType address, String hexData)
    {

        short[] data = CommonUtils.stringToShorts(hexData);
        sendOrQueue(issi, address, data);

    }

    /**
     * An explicit issi takes precedence over serverIssi. Only when both are null is the message
     * queued for the server.
     */
    public void sendOrQueue(String issi, MessageType address, short[] data)
    {
        if (issi == null && serverIssi == null)
        {
            pendingMessages.add(new PendingMessage(address, data));
            GlobalLogger
                    .logWithCode(
                            LogLevel.debug,
                            "sendData: echec de l'envoi, issi serveur non defini. Mise en attente du message",
                            logCode);

        }
        else
        {
            sendRaw(issi != null ? issi : serverIssi, address, data);
        }
    }

    @Override
    protected void onStop()
    {

    }

    @Override
    protected boolean onStart()
    {
        logCode = 31;
        // The router passes itself to the protocol as the FrameSink that takes decoded frames and
        // outgoing transmissions.
        dataSender = new FrameProtocol(logCode, 96, 80, this);
        issiMode = ConfigStore.getStoredInt("data_issi_mode", 1);

        // Any mode other than 1 or 2 leaves serverIssi null and registers no group listener. In
        // that case only sends with an explicit issi go out, and the rest stay queued.
        if (issiMode == 1)
        {
            serverIssi = ConfigStore.getStoredString("data_issi_serveur", null);
            dataSender.setLocalName(serverIssi);
        }
        else if (issiMode == 2)
        {
            jalneviaManager = (PhonyHandler) getModule("gestion_jalnevia");
            jalneviaManager.addListener(this);
            jalneviaManager.resetState();
        }
        radioManager = (RadioDevice) getModule("gestionradio");
        radioManager.addListener(this);

        return true;
    }

    @Override
    public void onFrame(String issi, MessageType messageType, short[] data)
    {
        // Frames with no message type are dropped. Otherwise each listener for the type is called
        // in turn, in registration order.
        if (messageType != null)
        {
            GlobalLogger.logWithCode(LogLevel.debug, "Reception d'une donnée de type: "
                    + messageType, logCode);
            List<MessageListener> lst = null;
            synchronized (listeners)
            {
                lst = listeners.get(messageType);
            }

            if (lst != null && !lst.isEmpty())
            {
                for (MessageListener listener : lst)
                {
                    listener.onMessage(issi, messageType, data);
                }
            }
        }

    }

    @Override
    public void transmit(String issi, short[] data)
    {
        radioManager.sendData(issi, data, false);

    }

}
