package zones;

import static org.junit.Assert.assertEquals;


import app.cache2.Database;
import app.callback.ContentListener;
import app.factory.AppModules;
import app.module.Module;
import app.torlania.TorlaniaPosition;
import services.ServiceLocator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZadListUpdaterTest {

    /** Stands for VAct_Zad: the lists it is sent. */
    static class ZadScreen implements ContentListener {
        final LinkedBlockingQueue<List<ZadInfo>> lists = new LinkedBlockingQueue<>();

        @Override public void onContentUpdate(Object source, String event, Map<String, Object> params) {
            if (event.equals("EVT_CZAD_NEW_LIST")) {
                lists.add((List<ZadInfo>) params.get("EVT_CZAD_ZAD_INFOS_LIST"));
            }
        }
    }

    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static TorlaniaPosition pk(int km, int m) {
        return new TorlaniaPosition("A7", 7, null, null, new Integer[] {km, m}, km, 1, "", false, 0, 0);
    }

    @After
    public void tearDown() {
        AppModules.shutdown();
        Database.close();
    }

    @Test
    public void zonesCoveringThePkAreListedAsThePositionMoves() throws Exception {
        Database.open(RuntimeEnvironment.getApplication(), "king_zad_test.db", 1, null);
        Database.execute("create table evvolia$locale_table_zad(num_auto INT, pr_debut_km INT, pr_debut_m INT, pr_fin_km INT, pr_fin_m INT, type VARCHAR(30), nom VARCHAR(100))");
        Database.execute("create table evvolia$locale_table_type_zad(type VARCHAR(30), description VARCHAR(100), couleur_fond INT, couleur_texte INT, PRIMARY KEY (type))");
        Database.execute("insert into evvolia$locale_table_type_zad values ('commune', 'Commune', -16776961, -1)");
        Database.execute("insert into evvolia$locale_table_type_zad values ('cei', 'CEI', -65536, -16777216)");
        Database.execute("insert into evvolia$locale_table_zad values (7, 10, 0, 20, 0, 'commune', 'Alixan')");
        Database.execute("insert into evvolia$locale_table_zad values (7, 15, 500, 30, 0, 'cei', 'Valence')");
        Database.execute("insert into evvolia$locale_table_zad values (8, 10, 0, 20, 0, 'commune', 'Autre autoroute')");

        AppModules.install();
        ZadListUpdater updater = (ZadListUpdater) ServiceLocator.getInstance().getModule("calculzad");
        Module pkModule = ServiceLocator.getInstance().getModule("gestionpk");
        Module synoptic = ServiceLocator.getInstance().getModule("gestionsynoptiqueauto");
        ZadScreen screen = new ZadScreen();
        updater.addListener(screen);

        // The synoptic's scrolled position stands for the vehicle's PK.
        updater.onEvent(synoptic, "GSYN_AC_SCROLL_MODE_CHANGE", params("GSYN_AC_SCROLL_MODE_CHANGE_PARAM_ACTIVATED", true));
        updater.onEvent(synoptic, "GSYN_AC_MAJ_PK_SCROLL", params("GSYN_AC_MAJ_PK_SCROLL_PARAM_POSITION", pk(12, 300)));
        // The screen becomes active: the list is sent at once.
        updater.onEvent(screen, "CHGT_ETAT", params("PARAMETRE_ACTIF", true));
        assertEquals(Collections.singletonList(new ZadInfo("Commune", "Alixan", -16776961, -1)), screen.lists.poll(5, TimeUnit.SECONDS));

        // The position moves: both zones cover PR 15+500 (a zone's start is included).
        updater.onEvent(synoptic, "GSYN_AC_MAJ_PK_SCROLL", params("GSYN_AC_MAJ_PK_SCROLL_PARAM_POSITION", pk(15, 500)));
        updater.onEvent(pkModule, "GPK_NEW_POSITION", params());
        assertEquals(Arrays.asList(new ZadInfo("Commune", "Alixan", -16776961, -1), new ZadInfo("CEI", "Valence", -65536, -16777216)),
                screen.lists.poll(5, TimeUnit.SECONDS));

        // A zone's end is excluded.
        updater.onEvent(synoptic, "GSYN_AC_MAJ_PK_SCROLL", params("GSYN_AC_MAJ_PK_SCROLL_PARAM_POSITION", pk(20, 0)));
        updater.onEvent(pkModule, "GPK_NEW_POSITION", params());
        assertEquals(Collections.singletonList(new ZadInfo("CEI", "Valence", -65536, -16777216)), screen.lists.poll(5, TimeUnit.SECONDS));
    }
}
