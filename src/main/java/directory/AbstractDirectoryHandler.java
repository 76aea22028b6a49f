/*
 * Base call handler that drives a radio terminal and can keep a directory of callable entries.
 * onStart reads the directory flag, fetches the gestion_Radio module and subscribes to it. onEvent
 * then reacts to that module's events, and the call start and end hooks forward to its terminal.
 * Subclasses fill the directory through addEntry and implement scheduleRefresh to reload it.
 */
package directory;

import app.calc.BluetoothModule;
import app.config3.ConfigStore;
import app.cache2.Command;
import app.log.LogListener.LogLevel;
import app.cache2.GlobalLogger;
import app.telephony.CallHandler;
import app.telephony.CallObject;

import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractDirectoryHandler extends CallHandler {

  protected BluetoothModule gestionRadio;
  /**
   * Keyed by formatted number and created in onStart only when the flag is set, so it stays null
   * otherwise and createCallMap then returns null.
   */
  private Map<String, CallObject> lstAnnuaire;
  private boolean annuaireEnabled = false;

  @Override
  protected void onCommand(Command msg) {
    super.onCommand(msg);
  }
  
  @Override
  protected boolean isSoundOutputAvailable() {
    return true;
  }

  @Override
  protected Map<String, CallObject> createCallMap() {
    return lstAnnuaire;
  }

  @Override
  protected void onAsgStart(String tgIssi) {
    gestionRadio.getTerminal().startGroupCall(tgIssi, null);
  }

  @Override
  protected void onIndividualCallStart(String miIssi) {
    gestionRadio.getTerminal().startIndividualCall(miIssi, null);
  }

  @Override
  protected void onAsgEnd() {
    gestionRadio.getTerminal().endGroupCall(null);
  }

  @Override
  protected void onIndividualCallEnd() {
    gestionRadio.getTerminal().endIndividualCall(null);
  }

  @Override
  protected String translateName(String name) {
    String translated;
    // The push-to-talk speaker resolves to the current group. Any other name is replaced by the
    // value of a parameter whose key ends with it, with the last match in iteration order winning:
    // name 1234 with key ALIAS_1234 gives that key's value. With no match the name is kept.
    if (name.equals(CallObject.SPEAKER_PTT)) {
      translated = currentGroup;
    } else {
      translated = name;
      for (Map.Entry<String, String> pair : parameters.entrySet()) {
        if (pair.getKey().endsWith(name)) {
          translated = pair.getValue();
        }
      }
    }
    return translated;
  }

  @Override
  public void onEvent(Object source, String evt, Map<String, Object> params) {

    // Events from other sources are ignored; an incoming call hands the caller number to
    // startAbsenceCall.
    if (source == gestionRadio) {
      if ("GT_NEW_SDS".equals(evt)) {
        // rien à faire
      } else if ("GT_AIG_ENTRANT".equals(evt)) {

        String miIssi = (String) params.get("GT_AIG_ENTRANT_PARAM_APPELANT");
        startAbsenceCall(miIssi);

      } else if ("EVT_CONNEXION_CHANGE".equals(evt)) {
        Boolean isAlive = (Boolean) params.get("isAlive");

      } else if ("EVT_GT_INIT_POSTE".equals(evt)) {
        // Once the station is initialised, info is requested and, with the directory enabled, a
        // reload is scheduled 10 000 ms later.
        gestionRadio.getTerminal().requestInfo();

        if (annuaireEnabled) {
          scheduleRefresh(10 * 1000);
        }

      }

    }
  }

  /**
   * Entries are kept only when the directory is enabled. A repeated formatted number replaces the
   * earlier entry, and the TreeMap keeps entries sorted by number.
   */
  protected void addEntry(int uid, String nom, String numFormate) {
    if (annuaireEnabled) {
      lstAnnuaire.put(numFormate, new CallObject(uid, nom, numFormate));
    }
  }

  /**
   * Reads the map size, so it must only run when the directory is enabled.
   */
  protected void logDirectoryLoaded() {
    GlobalLogger.logWithCode(LogLevel.info, "Annuaire chargé: " + lstAnnuaire.values().size() + " entrées", logCode);
  }

  protected abstract void scheduleRefresh(int delay);

  @Override
  protected void onStop() {
  }

  @Override
  protected boolean onStart() {
    boolean isStarted = super.onStart();
    annuaireEnabled = ConfigStore.getStoredBoolean("JALNEVIA_GESTION_ANNUAIRE", false);
    gestionRadio = (BluetoothModule) getModule("gestion_Radio");
    gestionRadio.addListener(this);
    gestionRadio.registerClient(this);

    // active l'annuaire
    if (annuaireEnabled) {
      lstAnnuaire = new TreeMap<String, CallObject>();
    }
    return isStarted;
  }

}
