/*
 * Turns a parameter map into a tab-separated activity record returned as a char array, and maps
 * record names to acknowledgement names. encode reads the send mode and hands deferred sends to
 * encodeDeferred, which builds a record through encodeActivityRecord only for complete or partial
 * states; panelStateFlag supplies that record's ES field. Every path that builds nothing returns
 * null, so callers must handle a null result.
 */
package format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import status.InscriptionState;
import status.SaveMode;

public class RecordFormatter {
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    private final int terminalId;
	
	public RecordFormatter(int terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * Returns null for every state other than COMPLETE and PARTIEL, including a missing or null
	 * state.
	 */
	private char[] encodeDeferred(Map<String, Object> params) {
		char[] result = null;
        InscriptionState informationState = (InscriptionState)params.get("DF_PARAM_TYPE_DATA");
        
        if (informationState == InscriptionState.COMPLETE || informationState == InscriptionState.PARTIEL)
            result = encodeActivityRecord(params);
        else if (informationState == InscriptionState.DEBUT_PERIMETRE || informationState == InscriptionState.RELATIF) {
        	// Not used
        } else if (informationState == InscriptionState.ENREGISTREMENT) {
        	// Not used
        }
		return result;
	}

	/**
	 * Returns null unless the map holds an event code; once it does, every numeric key read below
	 * must be present, because each cast value is unboxed to a primitive and an absent key throws
	 * NullPointerException.
	 */
	private char[] encodeActivityRecord(Map<String, Object> params) {
		char[] result = null;
        StringBuilder out = new StringBuilder();
        int esFlag = panelStateFlag(params);
        
        if (params.containsKey("PARAM_CODE_EVENEMENT")) {
            int codeEvent = (Integer) params.get("PARAM_CODE_EVENEMENT");
            int ecartVal = (Integer) params.get("GEOLOC_PARAM_ECART");
            String ecart = "";
            // The sign is kept apart so the magnitude can be zero-padded after it: -25 becomes
            // "-0025" and 25 becomes "0025".
            if (ecartVal < 0) {
                ecartVal = Math.abs(ecartVal);
                ecart = "-";
            }
   	
            // Example: km 12 and m 345 give "PK=012+0345", latitude 5.1 gives "Lat=05.10000" and a
            // true panel flag gives "ES=08"; number formatting follows the default locale.
            out.append("CODE_ACTIVITE").append("\t")
                    .append("Date=").append(dayFormat.format((Date)params.get("GPS_PARAM_HORODATE"))).append("\t")
                    .append("Heure=").append(timeFormat.format((Date)params.get("GPS_PARAM_HORODATE"))).append("\t")
                    .append("PK=").append(String.format("%1$03d+%2$04d",(int) (Integer)params.get("GEOLOC_PARAM_PK_KM"),(int) (Integer) params.get("GEOLOC_PARAM_PK_M"))).append("\t")
                    .append("Sens=").append(String.format("%1$01d",(int) (Integer)params.get("GEOLOC_PARAM_SENS"))).append("\t")
                    .append("Route=").append(String.format("%1$03d",(int) (Integer)params.get("GEOLOC_PARAM_ROUTE"))).append("\t")
                    .append("Ecart=").append(ecart).append(String.format("%1$04d", ecartVal)).append("\t")
                    .append("ES=").append(String.format("%1$02d", esFlag)).append("\t")
                    .append("Lat=").append(String.format("%1$08.5f", (double) (Double)params.get("GPS_PARAM_LATITUDE"))).append("\t")
                    .append("Long=").append(String.format("%1$08.5f", (double) (Double)params.get("GPS_PARAM_LONGITUDE"))).append("\t")
                    .append("Code=").append(String.format("%1$05d", codeEvent));
            result = out.toString().toCharArray();
        }
		return result;
	}

	/**
	 * Always returns null, so encode yields null in TEMPS_REEL mode.
	 */
	private char[] encodeRealTime(Map<String, Object> params) {
		return null;
	}

	/**
	 * Returns a one-element array holding "CODE_TRANSMIS" for names starting with CODE_ACTIVITE,
	 * and an empty string otherwise.
	 */
	public static String[] mapCodeAck(String codeId) {
		String[] result = new String[] {""};
		if (codeId.startsWith("CODE_ACTIVITE")) {
			result[0] = "CODE_TRANSMIS";
		}
		return result;
	}

	public static String ackName(String codeName) {
		return codeName.startsWith("CODE_ACTIVITE") ? "OK_CODE_ACTIVITE" : "OK";
	}

    /**
     * Yields 8 when the panel-entry key is present and true, otherwise 0; a present key holding
     * null would throw on unboxing.
     */
    private int panelStateFlag(Map<String, Object> params) {
        int panelState = 0;
        if (params.containsKey("ETAT_ENTREE_PANNEAU")) {
        	Boolean state = (Boolean) params.get("ETAT_ENTREE_PANNEAU");
        	if (state.booleanValue())
        		panelState = 8;
        }
        return panelState;
    }

	/**
	 * A mode other than TEMPS_REEL or DIFFERE, or a missing mode, leaves the result null.
	 */
	public char[] encode(Map<String, Object> params) {
		char[] result = null;
        SaveMode typeMessage = (SaveMode) params.get("DF_PARAM_TYPE_ENVOI");
        
        if (typeMessage == SaveMode.TEMPS_REEL)             
            result = encodeRealTime(params);
        else if (typeMessage == SaveMode.DIFFERE)
            result = encodeDeferred(params);
		return result;
	}
}
