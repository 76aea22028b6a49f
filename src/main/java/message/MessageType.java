/*
 * Lists the message kinds, each with a numeric code, a readable label and a broadcast flag, which
 * is set only for NOTIF_GROUPE_RADIO and PRISE_SERVICE.
 */
package message;

public enum MessageType
{
    ACK(0x10,"Ack",false),

    // RADIO MESSAGES
    NOTIF_GROUPE_RADIO(0x32,"notification groupe radio",true),

    // VERSION Messages
    INSC_VERSION(0x40, "Inscription version",false),
    VERSION_CHANGE(0x41, "Notification des versions qui ont changées",false),
    DEMANDE_VERSION(0x42,"Demande de version",false),
    

    MAJ_TABLE(0x43, "Maj de table",false),
    
  	MAJ_CONFIG(0x50,  "Maj des parametres en radio",false),
  	ASK_CONFIG(0x51,"Demande de la valeur des parametres",false),
  	REP_ASK_CONFIG(0x52,"Reponse a la demande de la valeur des parametres",false),
  	
  	// ETAT MESSAGES
  	PRISE_SERVICE(0x60,"Mise à jour de l'etat de service",true),
  	;
	private final int code;
    private final String label;
    private final boolean broadcast;
    
    MessageType(int code, String label, boolean broadcast) {
		this.code = code;
        this.label = label;
        this.broadcast = broadcast;
	}

	public int getCode() {
        return code;
    }
	
	public boolean isBroadcast()
	{
	    return this.broadcast;
	}

    @Override
    public String toString()
    {
        // The hex is lower case with no prefix, so ACK prints as "Ack(10)" and MAJ_CONFIG ends in
        // "(50)".
        String codeStr = Integer.toHexString(code);
        return label + "(" + codeStr + ")";
    }
}
