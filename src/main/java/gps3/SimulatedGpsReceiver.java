/*
 * Replays GPS fixes from a tab-separated text file as if they came from a live receiver. configure
 * loads the file into the fixes list, then connect starts a ReplayThread that cycles through that
 * list, waits between fixes for the gap between their recorded timestamps, and sends each fix to
 * every listener as an Android Location. configure must run before connect, because the thread
 * reads the list size once at start and ends at once if the list is empty. handleEvent switches
 * the replay on and off and reports the matching GPS-valid state to listeners.
 */
package gps3;

import android.content.Context;
import android.location.Location;

import app.cache2.GlobalLogger;
import app.cache2.ResultStatusCodec;
import app.callback.ObjectListener;
import app.log.LogListener;
import app.text.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.connection.AbstractConnection;

/*
* Fichier de simulation : une trame par ligne, champs séparés par des TABs.
* Colonne 0 : date et heure au format dd/MM/yyyy HH:mm:ss
* Colonne 1 : latitude
* Colonne 2 : longitude
* Colonne 5 : vitesse en km/h
* Colonne 6 : cap en degrés
*/
public class SimulatedGpsReceiver extends AbstractConnection {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private Context context;
    private boolean active=false;
    private boolean nmeaFrame = true;
    private ReplayThread replayThread;
    private int lastHeading = -1;
    private int lastSpeed = -1;

    /**
     * Filled only by loadSimulationFile and read by the replay thread; it holds only points that
     * passed isValid.
     */
    List<TrackPoint> fixes = new ArrayList<TrackPoint>();
    
    public SimulatedGpsReceiver() {
    	super();
    }

    public SimulatedGpsReceiver(int i) {
        super(i);
    }

	private boolean gpsValid = true;
	
    /**
     * The list is cleared first, so a missing file leaves it empty and a read error leaves only
     * the lines read before the failure. Columns 3, 4 and any column past 6 are ignored; a line
     * with fewer than seven columns keeps heading -1 and is dropped.
     */
    private void loadSimulationFile(String fileName) {
    	BufferedReader reader = null;
		try {
	        fixes.clear();
            File fichier = new File(fileName);
            if (!fichier.exists()) return;
            reader = new BufferedReader(new FileReader(fichier));
            String ligne = reader.readLine();
            TrackPoint trackPoint;
	        while(ligne!=null) {
	        	trackPoint = new TrackPoint();
	        	String[] infos = ligne.split("\t");
	        	for (int i=0;i<infos.length;i++) {
	        		switch(i) {
	        		case 0:
	        			trackPoint.parseTimestamp(infos[i]);
                        break;
	        		case 1:
	        			trackPoint.parseLatitude(infos[i]);
                        break;
	        		case 2:
	        			trackPoint.parseLongitude(infos[i]);
                        break;
	        		case 5:
	        			trackPoint.parseSpeed(infos[i]);
                        break;
	        		case 6:
	        			trackPoint.parseHeading(infos[i]);
                        break;
	        		}
	        	}
	        	if (trackPoint.isValid())
	        		fixes.add(trackPoint);
	        	ligne = reader.readLine();
	        }
	        GlobalLogger.log(LogListener.LogLevel.debug, "Chargement du fichier de simulation GPS (" + fixes.size() + " enregistrements)");
		} catch (IOException e) {
			GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(),e, "Pb à la lecture de la table des data GPS");
		} finally {
		    if(reader!=null) {
                    try {
                            reader.close();
                    } catch (IOException e) {
                            GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e, "");
                    }
		    }
		}
	}
		
	@Override
	public boolean connect() {
        // Only a missing or finished thread is replaced, so calling connect again while a replay
        // runs does not start a second replay.
        if (replayThread == null || !replayThread.isAlive()) {
            replayThread = new ReplayThread();
            replayThread.start();
        }
        active = true;		
		return true;
	}
	
    /**
     * Each listener gets its own new map, so a listener that changes its map does not affect the
     * others.
     */
    private void dispatchLocation(Location location) {
        for(ObjectListener listener : getListeners()) {
        	HashMap<String, Object> map = new HashMap<String,Object>();
            map.put("PARAM_DATA_OBJ", location);
			map.put("code_etat", ResultStatusCodec.toText(ResultStatusCodec.ResultStatus.ok));
			listener.onObjectUpdated(this,map);
        }    	
    }

    /**
     * Stores the flag and announces it to every listener in a map tagged with the GPS
     * activation-state type.
     */
    private void setGpsValid(boolean gpsValid) {
        this.gpsValid = gpsValid;
   		for(ObjectListener listener : getListeners()) {
   			HashMap<String, Object> map = new HashMap<String,Object>();
            map.put("PARAM_TYPE", "PARAM_TYPE_GPS_ACTIVATION_STATE");
            map.put("PARAM_TYPE_GPS_ACTIVATION_STATE_GPS_VALIDE", gpsValid);
            listener.onObjectUpdated(this,map);
   		}		
	}

	@Override
	public void disconnect() {
		active = false;
        // The thread is only asked to stop; it leaves its loop at its next check, after at most
        // one 200 ms sleep.
        if (replayThread != null) {
            replayThread.requestStop();
        }
	}

	@Override
	public void configure(Map<String, Object> confParams) {
        // Only "oui", in any letter case, sets nmeaFrame; a missing value gives false.
        nmeaFrame = "oui".equalsIgnoreCase((String) confParams.get("TRAME_NMEA"));
        context = ((Context) confParams.get("CONTEXT"));
        loadSimulationFile((String)confParams.get("SIMUL_GPS_FICHIER_DATA"));
	}

	@Override
	public boolean isConnected() {
		return active;
	}

	@Override
	public boolean send(Map<String, Object> params) {
		return false;
	}

    public boolean isGpsValid() {
		return gpsValid;
	}

	
	@Override
	public void handleEvent(String action, Map<String, Object> params) {
		// Each ACTION_GPS_ACTIVATION flips the state: an active replay is stopped and reported
		// invalid, and an inactive one is started and reported valid. Other actions are ignored.
		if (action.equals("ACTION_GPS_ACTIVATION")) {
            if (this.active) {
                this.disconnect();
                setGpsValid(false);
            } else {
                try {
                    this.connect();
                    setGpsValid(true);
                } catch (Exception e) {
                    GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur,getClass().getName(),e,"Changement de l'activation du GPS",logCode);
                }
            }
        }
	}

	
	class ReplayThread extends Thread {
        /**
         * Set by requestStop from the caller's thread and polled by run.
         */
        boolean stopRequested = false;

		public void requestStop() {
            stopRequested = true;
        }

		public void run() {
        	setName("ThreadReceptionGps_Simul");
            int nbFixes = fixes.size();
            if (nbFixes > 0) {
                int index = 0;

            	TrackPoint curPoint;
    			long nextTime = 0;

    			// The loop wakes every 200 ms and dispatches only once the deadline in nextTime
    			// has passed, so actual gaps can exceed the recorded ones by about 200 ms.
    			while(!stopRequested) {
                    if (CommonUtils.isTimeoutElapsed(nextTime)) {
                        curPoint = fixes.get(index++);
                        // Attente jusqu'au point suivant selon l'écart entre les horodatages, puis reprise au début
                        if (index < nbFixes)
    	                    nextTime = CommonUtils.currentTimeMillisPlus(
    	                    		fixes.get(index).timestamp.getTime() - curPoint.timestamp.getTime());
    	                else {
                            // After the last fix the replay waits one second and wraps back to the
                            // first fix.
                            nextTime = CommonUtils.currentTimeMillisPlus(1000);
                            index = 0;
                        }
                        dispatchLocation(curPoint.toLocation());
                    }

                    try {
						Thread.sleep(200);
					} catch (InterruptedException e) {};
    			}
            }
    		GlobalLogger.logWithCode(LogListener.LogLevel.debug, "GPS Simulation -> sortie thread", logCode);
        }

    }

    private class TrackPoint {
        Date timestamp = null;
        double latitude = 0.0;
        double longitude = 0.0;
        int speed = -1;
        int heading = -1;

        /**
         * The Location carries the current clock time, not the recorded timestamp, which serves
         * only to pace the replay.
         */
        private Location toLocation() {
            Location location = new Location("simulo");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setSpeed(speed);
            location.setBearing(heading);
            location.setTime(System.currentTimeMillis());
            return location;
        }

        private void parseHeading(String s) {
         	heading = CommonUtils.parseIntOrDefault(s, -1);
        }

        /**
         * An unparsable date leaves timestamp null, so isValid rejects the line.
         */
        private void parseTimestamp(String s) {
        	try {
        		timestamp =  dateFormat.parse(s);
 			} catch (ParseException e) {
 				timestamp = null;
 			}            
        }

        /**
         * A value of 500.0 marks an unreadable coordinate, and isValid treats it as missing.
         */
        private void parseLatitude(String s) {
            latitude = CommonUtils.parseDoubleOrDefault(s, 500.0);
        }

        private void parseLongitude(String s) {
            longitude = CommonUtils.parseDoubleOrDefault(s, 500.0);
        }

        // Vitesse lue en km/h, convertie en m/s
        private void parseSpeed(String s) {
        	// For example, 50 km/h gives 50 / 3.6 = 13.89, rounded to 14 m/s. An unreadable speed
        	// stays -1, so isValid rejects the line.
        	int kmh = CommonUtils.parseIntOrDefault(s,-1);
        	speed = kmh < 0 ? -1 : (int) Math.round(kmh/3.6);
        }

        /**
         * A speed or heading of 0 passes; only the -1 defaults, the 500.0 markers and a null
         * timestamp reject a point.
         */
        public boolean isValid() {
            return timestamp!=null && latitude!=500.0 && longitude!=500.0 && speed>-1 && heading>-1;
        }

        public String toString() {
            return "latitude: " + latitude + " longitude: " + longitude + " vitesse: " + speed +" cap: " + heading;
        }
    }
}
