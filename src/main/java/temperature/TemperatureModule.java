/*
 * Runs a TemperatureReader over a Bluetooth link and turns its callbacks into module events and an
 * ongoing notification. Connection actions go to setConnected, alive messages go to
 * setDialogueActive, and data maps are coloured through the thresholds in bornes before
 * EVT_GTEMP_NEW_DATA is published. connecte and dialoguePresent together decide the notification's
 * icon and title. loadBorders can run on a separate thread after a config change, so it and
 * fillTemperature synchronize on this module.
 */
package temperature;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.NotificationCompat;

import app.calc.SupervisionService;
import app.config.AppConfig;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.callback.ObjectListener;
import app.module.Module;
import app.log.LogListener.LogLevel;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.text.CommonUtils;

import fr.evvolia.king.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import dalvitec.VAct_Temperature;

public class TemperatureModule extends Module implements ObjectListener {

	private SupervisionService calcul;

	private TemperatureReader reader;

	private TemperatureData lastData;

	/**
	 * For each TEMP_* index, maps an upper bound to the colour used for values up to that bound.
	 */
	private Map<Integer, TreeMap<Double, Integer>> bornes = new TreeMap<Integer, TreeMap<Double,Integer>>();

	private boolean dialoguePresent;

	private boolean connecte;

	@Override
	public void onObjectUpdated(Object parent, Map<String, Object> donnees) {
		if (donnees.get("DATA_ID").equals("DATA_ID_TEMPERATURE")) {
			TemperatureReader.TemperatureValues temperatureValues = (TemperatureReader.TemperatureValues) donnees.get("TEMPERATURE_VALUE");
			// A new object per frame keeps already published TemperatureData instances unchanged.
			lastData = new TemperatureData();

			//Recherche de la bonne borne
			fillTemperature(TemperatureData.TEMP_SOL, temperatureValues.getTempSol(), lastData);
			fillTemperature(TemperatureData.TEMP_AIR, temperatureValues.getTempAir(), lastData);
			fillTemperature(TemperatureData.TEMP_HUM_AIR, temperatureValues.getHumAir(), lastData);
			fillTemperature(TemperatureData.TEMP_PTROSEE, temperatureValues.getPtRosee(), lastData);

			notifyEvent("EVT_GTEMP_NEW_DATA", "EVT_GTEMP_NEW_DATA_PARAM_DATA", lastData);

		}
	}

	private void setDialogueActive(boolean isDialogueActive) {
		dialoguePresent = isDialogueActive ;
		// Losing the dialogue drops the last reading, so getLastData returns null until a new
		// frame is coloured.
		if (!dialoguePresent) {
			lastData = null;
		}
		updateNotification();
		notifyEvent("EVT_GTEMP_DIALOGUE_STATE_CHANGE", "EVT_GTEMP_DIALOGUE_STATE_CHANGE_PARAM_STATE", dialoguePresent);
	}

	private void setConnected(boolean connected) {
		calcul.onModuleConnectionChanged("TEMPERATURE", connected);
		notifyEvent("GTEMP_BT_CONNEXION_STATE_CHANGE", "PARAM_EVT_GTEMP_CONNEXION_STATE_CHANGE_VALUE", connected?"CONNECTED":"DISCONNECTED");
		this.connecte = connected;
		updateNotification();
	}


	public TemperatureData getLastData() {
		return lastData;
	}

	private void stopReader() {
		if (reader!=null) {
			reader.stop();
		}
	}


	// Chaque paramètre liste "couleur,borne,couleur,borne,...,couleur"
	private synchronized void loadBorders()
	{
		// For a parameter "c1,0,c2,10,c3", the map becomes {0.0→c1, 10.0→c2, Double.MAX_VALUE→c3};
		// an empty parameter yields a single entry at Double.MAX_VALUE.
		bornes.clear();
		for (int i = 0; i < 4; i++)
		{
			TreeMap<Double, Integer> colorLevels = new TreeMap<Double, Integer>();
			String[] couleurs;
			String parametre="";
			 switch(i)
             {
                case TemperatureData.TEMP_SOL :
                	parametre="PARAM_CONFIG_TEMPERATURE_BORNE_TEMPSOL";
                    break;
                case TemperatureData.TEMP_AIR:
                	parametre="PARAM_CONFIG_TEMPERATURE_BORNE_TEMPAIR";
                    break;
                case TemperatureData.TEMP_HUM_AIR:
                	parametre="PARAM_CONFIG_TEMPERATURE_BORNE_TAUXHUM";
                    break;
                case TemperatureData.TEMP_PTROSEE:
                	parametre="PARAM_CONFIG_TEMPERATURE_BORNE_PTROSEE";
                    break;
             }
			couleurs= ConfigStore.getString(parametre, "").split(",");
			for (int j=0;j<couleurs.length;j++) {
				int color=CommonUtils.parseColorOrDefault(couleurs[j], VAct_Temperature.NO_COLOR);
				// A colour with no bound after it, such as the last item, becomes the catch-all
				// for every value above the previous bound.
				double value = Double.MAX_VALUE;
				if (couleurs.length>j+1) {
					value = CommonUtils.parseDoubleOrDefault(couleurs[j+1], 0.0);
					// Skips the bound just consumed, so j next points at a colour; a list ending
					// on a bound leaves values above it with no entry.
					j++;
				}
				colorLevels.put(value, color);
			}
			bornes.put(i, colorLevels);
		}
	}

	private void startReader() {
		Map<String, Object> params;
		reader = new TemperatureReader();
		reader.addListener(this);

		params = new HashMap<String, Object>();
		params.put("CONTEXT", context);
		params.put("MODULE_BLUETOOTH",ConfigStore.getString("PARAM_CONFIG_TEMPERATURE_MODULE_BT", ""));
		params.put("CONNECT_ORDER", 6);
		params.put("TIMEOUT_CONNECT", 30);
		reader.start(params, logCode);
	}

	/**
	 * Synchronized with loadBorders, so a reload from the config thread cannot clear bornes while
	 * a value is being coloured.
	 */
	private synchronized void fillTemperature(int typeTemp, double valueI, TemperatureData temperatureData) {
		Integer color = VAct_Temperature.NO_COLOR;
		TreeMap<Double, Integer> tmpCol;
		tmpCol = bornes.get(typeTemp);
		// ceilingEntry picks the smallest bound that is at or above the value; with the example
		// bounds, 5 maps to c2, exactly 0 maps to c1, and 50 maps to c3.
		Map.Entry<Double, Integer> borne = tmpCol.ceilingEntry(valueI);
		// When no bound is high enough, the value keeps NO_COLOR.
		if (borne!=null) {
			color = borne.getValue();
		}
		temperatureData.setEntry(typeTemp, valueI,  color);
	}

	private void updateNotification() {

		// Notification id 11 is used for both notify and cancel, so there is at most one such
		// notification.
		NotificationManager lNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (connecte) {
			NotificationCompat.Builder builder;
			if (dialoguePresent) {
				// While frames are arriving, the title says the accessory is connected; with the
				// link up but silent, it says the accessory was found.
				builder=AppConfig.createNotificationBuilder((ContextWrapper) context).setSmallIcon(R.drawable.icone_notification_temp_dialog).setContentTitle(context.getText(R.string.accessoire_connecte));
			} else {
				builder=AppConfig.createNotificationBuilder((ContextWrapper) context).setSmallIcon(R.drawable.icone_notification_temp_connect).setContentTitle(context.getText(R.string.accessoire_trouve));
			}
			// Ongoing and not auto-cancelled, so it stays until the link drops and cancel runs.
			builder.setWhen(0).setAutoCancel(false).setOngoing(true);


			lNotifyManager.notify(11, builder.build());
		} else {
			lNotifyManager.cancel(11);
		}
	}


	@Override
	public void onObjectCreated(final Object initiator, final Map<String, Object> donnees) {
		if ("init".equals(donnees.get("param_action"))) {
			// Rien à faire pour l'init
		} else if ("action_connexion".equals(donnees.get("param_action"))) {
			boolean connected = donnees.get("etat_connexion").toString().equals("etat_connected");
			if (connected) {
				GlobalLogger.logWithCode(LogLevel.info, "Connexion etablie", logCode);
			} else {
				GlobalLogger.logWithCode(LogLevel.info, "Connexion terminée", logCode);
			}
			setConnected(connected);
		} else if ("alive".equals(donnees.get("param_action"))) {
			// These maps come from TemperatureReader.sendAlive after reception starts or times
			// out.
			setDialogueActive((boolean) donnees.get("isAlive"));
		} else {
			GlobalLogger.logWithCode(LogLevel.debug, "onObjectCreated: " + donnees, logCode);
		}
	}

	@Override
	public void onEvent(Object arg0, String arg1, Map<String, Object> arg2) {

	}

	@Override
	protected void onTick() {
		// Frames queued by the reader's connection callback are parsed here, so data callbacks and
		// alive events run on the tick thread.
		reader.processPending();
	}

	@Override
	protected void onCommand(Command command) {
	}

	@Override
	protected void onStop() {
		stopReader();
	}

	@Override
	protected boolean onStart() {
		AppConfig.addChannel("gestiontemperature");
		logCode = 24;

		calcul = (SupervisionService) getModule("calcul_supervision");

		// "NC" is the default when no sensor name is configured, and it unregisters the
		// TEMPERATURE Bluetooth module.
		String tempModuleBtName = ConfigStore.getString("PARAM_CONFIG_TEMPERATURE_MODULE_BT", "NC");
		String tempModuleBtPin = ConfigStore.getString("PARAM_CONFIG_TEMPERATURE_MODULE_BT_PIN", null);

		if ("NC".equals(tempModuleBtName)) {
			calcul.removeBluetoothModule("TEMPERATURE");
		} else {
			calcul.addBluetoothModule("TEMPERATURE", true, tempModuleBtName, tempModuleBtPin);
		}


		ConfigStore.registerListener((ContextWrapper) context, new ConfigListener() {
			@Override
			public void onChanged(String key) {
				// Only a change to the TEMPSOL key triggers a reload, which then rebuilds all four
				// threshold maps after a 500 ms delay.
				if (key.equals("PARAM_CONFIG_TEMPERATURE_BORNE_TEMPSOL")) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							loadBorders();

						}
					}).start();
				}
			}
		});
		// The reader is started before the thresholds load, but frames are parsed only in onTick.
		startReader();

		loadBorders();
		return true;
	}
}
