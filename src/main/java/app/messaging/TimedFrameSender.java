package app.messaging;

import app.frame.StatusFrameEncoder;
import app.text.CommonUtils;

import messaging.InMemoryMessageStore;
import messaging.TransmitMessage;

import status.InscriptionState;
import status.SaveMode;

import java.util.Date;

public class TimedFrameSender extends InMemoryMessageStore {

	private TransmitMessage pendingFrame = null;
    protected int timeoutSeconds = 7200;

	private void addSecureHeader(TransmitMessage message, boolean secured) {
        char[] isData = (char[])message.getParams().get("PM_PARAM_DATA");

        char[] packet = new char[isData.length + 4];
        Date horodate = message.getParams().containsKey("GPS_PARAM_HORODATE")
                ? (Date) message.getParams().get("GPS_PARAM_HORODATE")
                : CommonUtils.toUtcDate(new Date());
        int index = 0;
        char secureFlag;
        if (secured) {
            secureFlag = '\0';
        } else {
            secureFlag = '\u0001';
        }
        packet[index] = secureFlag;
        index++;
        int size = packet.length - 1;
        packet[index] = (char)size;
        index++;
        StatusFrameEncoder.writeDate(packet,index, horodate);
        System.arraycopy(isData, 0, packet, 4, isData.length);
        message.getParams().put("PM_PARAM_DATA",  packet);
    }

	private TransmitMessage addTrailer(TransmitMessage message) {
        Date horodate = (Date) message.getParams().get("GPS_PARAM_HORODATE");
        int identifiant = CommonUtils.parseIntOrDefault((String)message.getParams().get("TERMINAL_PARAM_IDENTIFIANT"), 0);
        char[] isData = (char[])message.getParams().get("PM_PARAM_DATA");
        char[] packet = new char[isData.length + 8];
        int index = 0;
        char secureFlag = '\u0005';
        packet[index] = secureFlag;
        index++;
        int size = packet.length - 1;
        packet[index] = (char)size;
        index++;
        index = StatusFrameEncoder.writeDate(packet, index, horodate);
        index = StatusFrameEncoder.writeInt(packet, index, identifiant);
        System.arraycopy(isData, 0, packet, index, isData.length);
        message.getParams().put("PM_PARAM_DATA",  packet);
        return message;
    }

	@Override
    protected TransmitMessage[] split(TransmitMessage message) {
        TransmitMessage[] result = null;
        if (message.getParams().get("DF_PARAM_TYPE_ENVOI") == SaveMode.TEMPS_REEL) {
            char[] isData = (char[])message.getParams().get("PM_PARAM_DATA");
            char[] packet = new char[isData.length + 2];
            int index = 0;
            char secureFlag = '\u0006';
            packet[index] = secureFlag;
            index++;
            int size = packet.length - 1;
            packet[index] = (char)size;
            index++;
            System.arraycopy(isData, 0, packet, index, isData.length);
            message.getParams().put("PM_PARAM_DATA",  packet);
            message.setLifetime(timeoutSeconds);
            result = new TransmitMessage[]{message};
        } else if (message.getParams().get("DF_PARAM_TYPE_ENVOI") == SaveMode.DIFFERE) {
            InscriptionState saisie = (InscriptionState)message.getParams().get("DF_PARAM_TYPE_DATA");
            char[] isData = (char[])message.getParams().get("PM_PARAM_DATA");

            if (saisie == InscriptionState.RELATIF) {
                if (pendingFrame != null) {
                    char[] previousData = (char[])pendingFrame.getParams().get("PM_PARAM_DATA");
                    char[] mergedData = new char[previousData.length + isData.length];
                    System.arraycopy(previousData, 0, mergedData, 0, previousData.length);
                    System.arraycopy(isData, 0, mergedData, previousData.length, isData.length);
                    pendingFrame.getParams().put("PM_PARAM_DATA", mergedData);
                }
            } else if (saisie == InscriptionState.DEBUT_PERIMETRE) {
                if (pendingFrame != null) {
                    result = new TransmitMessage[]{addTrailer(pendingFrame)};
                }
                pendingFrame = message.clone();
             } else if (saisie == InscriptionState.COMPLETE
                    || saisie == InscriptionState.PARTIEL
                    || saisie == InscriptionState.ENREGISTREMENT) {
                 if (pendingFrame != null) {
                     result = new TransmitMessage[2];
                     result[0] = addTrailer(pendingFrame);
                     pendingFrame = null;
                     result[1] = addTrailer(message);
                } else {
                     result = new TransmitMessage[1];
                     result[0] = addTrailer(message);
                }
            } else if (saisie == InscriptionState.INSCRIPTION_TETRA_ATHENA_Y) {
                addSecureHeader(message, true);
                result = new TransmitMessage[]{message};
            } else if (saisie == InscriptionState.INSCRIPTION_TETRA_ATHENA_Z) {
                addSecureHeader(message, false);
                result = new TransmitMessage[]{message};
            }
        }
        return result;
    }

    public void setTimeout(int timeout) {
        timeoutSeconds = timeout;
        setLifetime(timeout);
    }
 




}
