/*
 * Holds one call's state, parties and status, and can also serve as a directory entry carrying a
 * contact name and number. A call object gets a directory map from ids to entry objects. Its
 * resolve methods look the caller, called or intervenant id up there and return that entry's name.
 * They fall back to the raw id when the map is absent or lacks the key. Entries built with the
 * name-and-number constructor have no directory, so resolving on them just returns ids.
 */
package app.telephony;

import java.util.Map;

public class CallObject {

	public static int DEFAULT_CALL_STATE = 0;
	public static int CALL_STATE_RINGING = 1;
	public static int CALL_STATE_ACTIVE = 2;
	
	/**
	 * setSpeakerText in CallWindowFragment compares against these two values.
	 */
	public static String SPEAKER_NONE = "-1";
	public static String SPEAKER_PTT = "-2";
	
	public static int DEFAULT_COMM_TYPE = 0;
	public static int COMM_TYPE_SIMPLEX = 1;
	public static int COMM_TYPE_DUPLEX = 2;
	
	public static int DEFAULT_COMM_SENS = 0;
	public static int COMM_SENS_A = 1;
	public static int COMM_SENS_B = 1;
	public static int COMM_SENS_C = 2;
	
	public static int DEFAULT_STATUS = 0;
	/** Ack status CallHandler.handleAck logs as "ok". */
	public static int STATUS_OK = 2;
	
	
	private String callerId;
	private String calledId;
	private int callState = DEFAULT_CALL_STATE;
	private String intervenantId = "";
	private String groupName = "";
	
	/**
	 * These start at -1 rather than the DEFAULT_ constants of 0, so a value never set can be told
	 * apart from an explicit default.
	 */
	private int commType = -1;
	private int commSens = -1;
	
	private int statusCode = DEFAULT_STATUS ;
	private String statusText = "";

	private int instanceId;
	/** Directory entry: name and number of a contact (instanceId is its uid). */
	private String name;
	private String number;
	
	/**
	 * Keyed by the same string ids stored in callerId, calledId and intervenantId; may be null.
	 */
	private Map<String, CallObject> directory;
	
	public CallObject(int instanceId, Map<String, CallObject> directory){
		super();
		this.instanceId = instanceId;
		this.directory = directory;
	}
	
	public CallObject(int instanceId, String name, String number){
		// The cast selects the directory constructor over this one, so the entry ends with no
		// directory and resolve calls on it return ids unchanged.
		this(instanceId, (Map<String, CallObject>) null);
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	/**
	 * Example: intervenantId "12" with a directory entry "12" named Desk returns Desk; an id
	 * missing from the map returns "12" itself.
	 */
	public String resolveIntervenantName(){
		if (directory!= null && directory.containsKey(intervenantId)){
			return directory.get(intervenantId).getName();
		}
		return intervenantId;
	}
	
	public String resolveCalledName(){
		if (directory!= null && directory.containsKey(calledId)){
			return directory.get(calledId).getName();
		}
		return calledId;
	}

	public String resolveCallerName(){
		if (directory!= null && directory.containsKey(callerId)){
			return directory.get(callerId).getName();
		}
		return callerId;
	}

	public int getCallState() {
		return callState;
	}

	public String getCalledId() {
		return calledId;
	}

	public String getCallerId() {
		return callerId;
	}
	
	public int getCommSens() {
		return commSens;
	}
	public int getCommType() {
		return commType;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public String getIntervenantId() {
		return intervenantId;
	}

	
	public void setStatus(int statusCode, String statusText) {
		this.statusCode = statusCode;
		// Null text is stored as an empty string so getStatusText never returns null.
		this.statusText = statusText == null ? "" : statusText;
	}

	public void setCallState(int callState) {
		this.callState = callState;
	}

	public void setCalledId(String calledId) {
		this.calledId = calledId;
	}
	
	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public void setCommSens(int commSens) {
		this.commSens = commSens;
	}

	public void setCommType(int commType) {
		this.commType = commType;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setIntervenantId(String intervenantId) {
		this.intervenantId = intervenantId;
	}

	@Override
	public String toString() {
		// Status, name and number are left out; only the call fields appear.
		return "CallObject{instanceId=" + instanceId + ", callState="
				+ callState + ", callerId='" + callerId + "', calledId='"
				+ calledId + "', intervenantId='" + intervenantId + "', groupeName='"
				+ groupName + "', comm_type=" + commType + ", comm_sens="
				+ commSens + "}";
	}
	
		
}
