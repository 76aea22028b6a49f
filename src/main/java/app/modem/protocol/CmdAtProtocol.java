/*
 * Carries AT-command text over a DualModeConnection. init configures and connects it, then
 * registers a listener that cleans each received frame and forwards successful, non-empty ones
 * through notifyData, and finally reads the line-ending options. send appends the frame terminator
 * unless told not to, and logs each transmitted command.
 */
package app.modem.protocol;

import app.bluetooth.DualModeConnection;
import app.cache2.GlobalLogger;
import app.cache2.ResultStatusCodec;
import app.cache2.ResultStatusCodec.ResultStatus;
import app.callback.ObjectListener;
import app.connection.Connection;
import app.log.LogListener.LogLevel;

import java.util.Map;

public class CmdAtProtocol extends Connection {

	/**
	 * Replacement for the CRLFs left inside a received frame after the first one is dropped; it is
	 * empty by default, so the lines are joined.
	 */
	private String swap1;
	/**
	 * Terminator appended to outgoing commands; it is CRLF unless the fin_trame parameter
	 * overrides it.
	 */
	private String swap2;
	
	
	public CmdAtProtocol(int code){
		super(code);
		swap1="";
		swap2="\r\n";
	}
	
	@Override
	public void init(Map<String, Object> parameters) {
		try {
			connection = new DualModeConnection(connectionToken);
			connection.configure(parameters);
			connection.connect();
			connection.addListener(new ObjectListener() {

				@Override
				public void onObjectCreated(Object objectToken, Map<String, Object> parameters) {
					notifyState(parameters);
				}

				@Override
				public void onObjectUpdated(Object objectToken, Map<String, Object> parameters) {
					String swap = (String) parameters.get("data");
					// With the default empty swap1, "\r\nOK\r\n" becomes "OK\r\n", then "OK".
					swap = swap.replaceFirst("\r\n", "");
					swap = swap.replaceAll("\r\n", swap1);
					// Frames whose code_etat does not decode to ok are only logged and never
					// forwarded.
					String code = (String) parameters.get("code_etat");
					if (ResultStatusCodec.fromText(code).equals(ResultStatus.ok)) {
						// réponse vide : rien à transmettre
						if (!swap.equals("")) {
							GlobalLogger.logWithCode(LogLevel.debug,"R -> " + swap,
									connectionToken);
							parameters.put("data", swap);
							notifyData(parameters);
						}
					} else {
						GlobalLogger.logWithCode(LogLevel.debug,"R -> " + swap
								+ " trame erreur: " + code, connectionToken);
					}

				}
			});

			boolean rts = false;
			if (parameters.containsKey("rts")) {
				rts = (boolean) parameters.get("rts");
			}

			// The listener reads swap1 on every callback, so this value applies to frames that
			// arrive after this point.
			if (parameters.containsKey("crlf")) {
				swap1 = (String) parameters.get("crlf");
			}

			if (parameters.containsKey("fin_trame")) {
				swap2 = (String) parameters.get("fin_trame");
			}

			((DualModeConnection)connection).setAutoReconnect(rts);
		} catch (Exception e) {
			GlobalLogger.logError(LogLevel.erreur, 
					getClass().getName(), e, "Pb à l'init du protocole Cmd_AT");
		}

	}

	@Override
	public boolean send(Map<String, Object> parameters) {
		boolean result = false;
		String trame = (String) parameters.get("data");
		if (connection.isConnected()) {
			// The data is left unterminated only when SEND_WITHOUT_CRLF is present and true.
			if (  parameters.containsKey("SEND_WITHOUT_CRLF") && (boolean)parameters.get("SEND_WITHOUT_CRLF")  )  {
				parameters.put("data",trame);
			}
			else {
				parameters.put("data", trame + swap2);
			}
			result = connection.send(parameters);
			GlobalLogger.logWithCode(LogLevel.debug,"E -> " + trame + ((result)? "":" (nok)"),connectionToken);
		}
		return result;
	}

}
