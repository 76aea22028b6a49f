/*
 * Declares the command-sending contract of a device link: methods that format and send raw, named,
 * text, query or NMEA-sentence commands and return a short result, plus handler registration,
 * session lookup, and opening, closing and resetting the link.
 */
package device.protocol;

import java.util.Map;

/** Interface d'envoi de commandes */
public interface Transceiver {

	/** Types de trames NMEA */
	public enum SentenceType {
		/**
		 * The sentence kinds accepted by sendSentence.
		 */
		GGA,
		RMC,
		GTV;
	}

	/**
	 * TetraController.sendData calls this with zero retries and its send checker under
	 * "ack_callback"; other callers may pass null params.
	 */
	public short sendRaw(String sCmdRaw, short[] commandParams, boolean bInfPriority, int retriesCount, Map<String, Object> params);

	public short sendCommand(String sendCommand, Map<String, Object> params);

	public short sendText(String sendCommand, Map<String, Object> params);

	public short startGps(Map<String, Object> params);

	public short sendQuery(String reqName, Map<String, Object> params);

	public short sendSentence(SentenceType typeTrame, Map<String, Object> params);

	public short sendPairedCommand(String commandName, String mode, Map<String, Object> params);

	/**
	 * Registers a ResponseHandler under an integer key; its onResponse receives the reply fields
	 * split into String arrays.
	 */
	public void registerHandler(int commandParams, ResponseHandler responseHandler);

	public short sendCommandWithInt(String commandName, int commandParams, Map<String, Object> params);

	public short sendModeCommand(int commandName, Map<String, Object> params);

	public short sendNamed(String commandName, Map<String, Object> params);

	public short requestSerial(Map<String, Object> params);

	public short requestInfo(Map<String, Object> params);

	public short requestStatus(Map<String, Object> params);

	public short requestVersion(Map<String, Object> params);

	public short requestDiagnostics(Map<String, Object> params);

	public short requestPosition(Map<String, Object> params);

	public short requestConfig(Map<String, Object> params);

	public short setPeriod(int period, int period2, Map<String, Object> params);

	public short sendStatusRequest(Map<String, Object> params);

	/**
	 * Deprecated, so compiling a call to it produces a deprecation warning.
	 */
	@Deprecated
	public short sendLegacy(String roleName, String command, boolean excl, int retry, Map<String, Object> params);

	/**
	 * Looks up a parsed response by its data name.
	 */
	public ParsedResponse getSession(String sDataName);

	public void close();

	public void open();

	public void reset();

}
