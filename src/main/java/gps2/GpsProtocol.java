/*
 * Wraps a GPS link chosen by the MODE_FONCTIONNEMENT entry and adds checksummed framing on both
 * directions. Outgoing text is sent as "$payload*hh\r\n", where hh is an XOR checksum. Incoming
 * frames are split the same way, and only frames whose checksum matches are forwarded, with their
 * payload stripped, through notifyData. init must run first, because send, activateGps and
 * isGpsActive all use the connection it creates.
 */
package gps2;

import app.bluetooth.DualModeConnection;
import app.cache2.GlobalLogger;
import app.cache2.ResultStatusCodec;
import app.connection.Connection;
import app.gps.GpsReceiver;
import gps3.SimulatedGpsReceiver;
import app.log.LogListener.LogLevel;
import app.tags.NullTag;
import weltazo.NewlineTextLayer;

import java.util.Map;

public class GpsProtocol extends Connection {
	private final String lineTerminator="\r\n";

	public GpsProtocol(int ctx) {
		super(ctx);
	}

	/**
	 * XORs every byte of the platform-default encoding of s and returns the lowercase hex, padded
	 * to two digits; for example "AB" gives 0x41^0x42 = 0x03, which becomes "03".
	 */
	private static String checksumHex(String s) {
		byte[] bytes = s.getBytes();
		int checksum = 0;
		for (int i = 0; i < bytes.length; i++) {
			checksum ^= bytes[i];
		}
		String hexChecksum = Integer.toHexString(checksum);
		if (hexChecksum.length() < 2)
			hexChecksum="0"+hexChecksum;
		return hexChecksum;
	}

	private void resetGps() {
	}

	@Override
	public void init(Map<String, Object> donnees) {
		try {
			// A missing key or "GPS" selects GpsReceiver, "SIMULATION" selects
			// SimulatedGpsReceiver and "GPS_RS232" selects DualModeConnection; any other value
			// leaves this.connection as this method found it.
			if (donnees.containsKey("MODE_FONCTIONNEMENT") && !donnees.get("MODE_FONCTIONNEMENT").equals("GPS")) {
				if (donnees.get("MODE_FONCTIONNEMENT").equals("SIMULATION")) {
					this.connection = new SimulatedGpsReceiver(connectionToken);
				} else {
					if (donnees.get("MODE_FONCTIONNEMENT").equals("GPS_RS232")) {
						this.connection = new DualModeConnection(connectionToken);
						donnees.put("CONTEXT", donnees.get("CONTEXT"));
						// Puts NewlineTextLayer's class name into the same map that configure
						// receives just below.
						donnees.put("SERIAL_CLASS_NAME", NewlineTextLayer.class.getName());
					}
				}
			} else {
				this.connection = new GpsReceiver(this.connectionToken);
			}

			// The connection is configured, then connected, and only then given the listener, so
			// data from before this point is not seen by it.
			this.connection.configure(donnees);
			this.connection.connect();

			this.connection.addListener(new NullTag() {

				@Override
				public void onObjectCreated(Object parent, Map<String, Object> donnees) {

				}

				@Override
				public void onObjectUpdated(Object parent, Map<String, Object> donnees) {
					if (donnees.containsKey("data")) {

						try {
							if (ResultStatusCodec.fromText((String) donnees.get("code_etat")) == ResultStatusCodec.ResultStatus.ok) {
								String retour = (String) donnees.get("data");
								// For "$ABC*hh\r\n", data is "ABC", taken after the first '$', and
								// checksum is "hh", taken between '*' and CRLF; if CRLF is absent,
								// substring throws, and the catch below logs the frame.
								int pos = retour.indexOf("*");
								if (pos > -1) {
									String data = retour.substring(retour.indexOf("$") + 1, pos);
									String checksum = retour.substring(pos + 1, retour.indexOf(lineTerminator));
									// The comparison ignores case because checksumHex produces
									// lowercase while the peer may send uppercase.
									if (checksumHex(data).equalsIgnoreCase(checksum)) {
										// Replaces the raw frame with the bare payload in the same
										// map before passing it on.
										donnees.put("data", data);
										notifyData(donnees);
									} else {
										GlobalLogger.logWithCode(LogLevel.debug, "Checksum incorrect: " + retour, connectionToken);
									}
								} else {
									GlobalLogger.logWithCode(LogLevel.debug, "Trame incorrect: " + retour, connectionToken);
								}
							}
						} catch (Exception ex) {
							GlobalLogger.logErrorWithCode(LogLevel.debug, getClass().getName(), ex, "Checksum incorrect: " + donnees.get("data"), connectionToken);
						}

					} else if (donnees.containsKey("PARAM_DATA_OBJ")) {
						notifyData(donnees);
					} else if (donnees.containsKey("PARAM_TYPE")) {
						notifyData(donnees);
					}
				}
			});

			if (donnees.get("MODE_FONCTIONNEMENT").equals("GPS_RS232"))
				resetGps();

		} catch (Exception e) {
			GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "Pb à l'init du protocole GPS", connectionToken);
		}
	}

	@Override
	public boolean send(Map<String, Object> donnees) {
		String s = (String) donnees.get("data");
		// Rewrites the caller's map in place; sending "XYZ" puts "$XYZ*" + checksumHex("XYZ") +
		// "\r\n" under "data".
		donnees.put("data", "$" + s + "*" + checksumHex(s) + lineTerminator);

		return this.connection.send(donnees);
	}

	public void activateGps() {
		this.connection.handleEvent("ACTION_GPS_ACTIVATION", null);
	}

	/**
	 * Returns true for any connection that is neither a simulated nor a plain GpsReceiver, for
	 * example the RS232 link.
	 */
	public boolean isGpsActive() {
		if(connection instanceof SimulatedGpsReceiver) {
			return ((SimulatedGpsReceiver)connection).isGpsValid();
		}
		if(connection instanceof GpsReceiver) {
			return ((GpsReceiver)connection).getGpsActivated();
		}
		return true;
	}



}
