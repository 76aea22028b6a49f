/*
 * Keeps a table of loop definitions grouped by their getNumAuto value and publishes it as a
 * GCPT_BOUCLES_CPT event. onStart registers with the gestion_Radio module and seeds two groups.
 * Each GT_NEW_SDS event then passes its message to decodeSdsFrame, which splits the decoded
 * payload into nine-character records and merges each one through addOrUpdateLoop. onTick
 * periodically rewrites two seeded entries and republishes. Every notification passes the live map
 * itself, so listeners see later in-place changes.
 */
package app.torlania;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.calc.BluetoothModule;
import app.calc.TetraRadioDevice;
import app.module.Module;
import app.log.LogListener;
import app.text.CommonUtils;
import app.tracker.BitFieldDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gestion des trames SDS entrantes : reconstruit et publie la table de boucles.
 */
public class SdsFrameHandler extends Module {
  /**
   * The TreeMap keeps groups in ascending key order, and each list is kept sorted either at
   * seeding or by addOrUpdateLoop.
   */
  private final Map<Integer, List<BoucleDecoder.BoucleDef>> loopEntries = new TreeMap<>();
  /**
   * The first tick refresh falls due after the 10000 offset; each refresh then sets the next
   * deadline 2000 ahead.
   */
  private long deadline = app.text.CommonUtils.currentTimeMillisPlus(10000);
  /**
   * Starts at 2 so that the first refresh flips it to 0; after that it alternates 1, 0, 1.
   */
  private int toggleState = 2;
  /**
   * Assigned in onStart and used by onStop to unregister, so onStop relies on onStart having run.
   */
  private BluetoothModule gestionRadio;

  /**
   * Insère ou met à jour une boucle selon son identifiant.
   * @return vrai si boucle existante mise à jour
   */
  private boolean addOrUpdateLoop(BoucleDecoder.BoucleDef boucle) {
    // A missing group gets a fresh list, which the put below stores; for an existing group the put
    // just writes back the same list.
    List<BoucleDecoder.BoucleDef> loops = loopEntries.get(boucle.getNumAuto());
    if (loops == null) {
      loops = new ArrayList<>();
    }
    boolean updated = false;
    for (BoucleDecoder.BoucleDef entry : loops) {
      // Matching is by getBoucleId within the group only. The first match is overwritten in place
      // by copyFrom, so references held elsewhere see the new values, and the argument object is
      // not stored.
      if (entry.getBoucleId() == boucle.getBoucleId()) {
        entry.copyFrom(boucle);
        updated = true;
        break;
      }
    }
    if (!updated) {
      loops.add(boucle);
    }
    // Sorting after either branch keeps the group in BoucleDef's natural order.
    Collections.sort(loops);
    loopEntries.put(boucle.getNumAuto(), loops);
    return updated;
  }

  /**
   * Décode une trame SDS et met à jour la liste des boucles connues.
   */
  private void decodeSdsFrame(TetraRadioDevice.SdsMessage sdsMessage) {
    try {
      // Frames whose getMinLength is 8 or less are ignored without logging.
      if (sdsMessage.getMinLength() > 8) {
        BitFieldDecoder encrypted = new BitFieldDecoder(sdsMessage.getPayload());
        char[] data = app.text.CommonUtils.hexToChars(encrypted.getDecodedText());
        // data[0] must be the character '0' and data[2] the char value 1, which is also passed to
        // BoucleDecoder.decode. data[1] minus one must be a multiple of 9.
        char lengthChar = data[1];
        if (data[0] == '0' && data[2] == 1 && (lengthChar - 1) % 9 == 0) {
          // For example, a lengthChar value of 19 passes (18 % 9 == 0) and gives count 2.
          int count = (lengthChar - 1) / 9;
          // Records start after index 3: the first spans indices 4 to 12 and the next 13 to 21,
          // each advance being 9.
          int offset = 3;
          int okCount = 0;
          int updateCount = 0;
          int errorCount = 0;
          for (int i = 0; i < count; i++) {
            // chaque boucle occupe 9 caractères à partir de offset + 1
            BoucleDecoder.BoucleDef boucle = app.torlania.BoucleDecoder.decode(data[2], Arrays.copyOfRange(data, offset + 1, offset + 10));
            // A null from the decoder counts as an error, and the loop moves on to the next
            // record.
            if (boucle != null) {
              if (addOrUpdateLoop(boucle)) {
                updateCount++;
              } else {
                okCount++;
              }
            } else {
              errorCount++;
            }
            offset += 9;
          }
          // Listeners are notified only when something was added or updated; the debug summary is
          // logged either way once the header is accepted.
          if (okCount != 0 || updateCount != 0) {
            notifyEvent("GCPT_BOUCLES_CPT", "GCPT_BOUCLES_CPT_PARAM_LIST", loopEntries);
          }
          GlobalLogger.logWithCode(LogListener.LogLevel.debug, "SDS Boucles_Cpt reçu : " + okCount + " ajouts, " + updateCount + " maj et " + errorCount + " erreurs", this.logCode);
        }
      }

    } catch (Exception e) {
      // Any exception, such as a frame shorter than its announced count, is caught here and logged
      // at debug with the raw payload. Records merged before the exception stay in the table
      // without a notification.
      GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Erreur a l'interprétation de la trame SDS (" + sdsMessage.getPayload() + ")", this.logCode);
    }
  }

  @Override
  public void onEvent(Object source, String eventName, Map<String, Object> data) {
    if ("GT_NEW_SDS".equals(eventName)) {
      // Other event names are ignored. This cast sits outside any try, so a parameter that is not
      // an SdsMessage throws ClassCastException here.
      decodeSdsFrame((TetraRadioDevice.SdsMessage) data.get("GT_NEW_SDS_PARAM_SDS_INFO"));
    }
  }

  @Override
  protected void onTick() {
    // Each refresh updates loop 0 of group 7 with the toggled value and loop 3 with a second range
    // element of 400, then republishes.
    if (app.text.CommonUtils.isTimeoutElapsed(deadline)) {
      deadline = app.text.CommonUtils.currentTimeMillisPlus(2000);
      toggleState = (toggleState == 0) ? 1 : 0;
      addOrUpdateLoop(new BoucleDecoder.BoucleDef(0, 7, new Integer[]{348, 800}, 1, toggleState, 867, 98));
      addOrUpdateLoop(new BoucleDecoder.BoucleDef(3, 7, new Integer[]{348, 400}, 2, 0, 40, 130));
      notifyEvent("GCPT_BOUCLES_CPT", "GCPT_BOUCLES_CPT_PARAM_LIST", loopEntries);
    }
  }

  @Override
  protected void onCommand(Command command) {

  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<Integer, List<BoucleDecoder.BoucleDef>> getLoopEntries() {
    return loopEntries;
  }

  @Override
  protected void onStop() {
    gestionRadio.removeListener(this);
  }

  @Override
  protected boolean onStart() {
    // Sets log code 19 for this module's log calls, then seeds group 7 with loops 0 to 3 and group
    // 20 with loops 4 and 5, keyed by each entry's second constructor argument. The table is
    // published once before any frame arrives.
    this.logCode = 19;
    gestionRadio = (BluetoothModule) getModule("gestion_Radio");
    gestionRadio.addListener(this);
    List<BoucleDecoder.BoucleDef> boucles = new ArrayList<>();
    boucles.add(new BoucleDecoder.BoucleDef(0, 7, new Integer[]{348, 800}, 1, 0, 867, 98));
    boucles.add(new BoucleDecoder.BoucleDef(1, 7, new Integer[]{348, 700}, 1, 2, 1250, 72));
    boucles.add(new BoucleDecoder.BoucleDef(2, 7, new Integer[]{348, 200}, 1, 1, 1600, 50));
    boucles.add(new BoucleDecoder.BoucleDef(3, 7, new Integer[]{348, 0}, 2, 0, 40, 130));
    Collections.sort(boucles);
    loopEntries.put(7, boucles);
    List<BoucleDecoder.BoucleDef> boucles2 = new ArrayList<>();
    boucles2.add(new BoucleDecoder.BoucleDef(4, 20, new Integer[]{11, 400}, 1, 0, 1253, 98));
    boucles2.add(new BoucleDecoder.BoucleDef(5, 20, new Integer[]{12, 600}, 2, 2, 2465, 72));
    Collections.sort(boucles2);
    loopEntries.put(20, boucles2);
    notifyEvent("GCPT_BOUCLES_CPT", "GCPT_BOUCLES_CPT_PARAM_LIST", loopEntries);
    return true;
  }
}
