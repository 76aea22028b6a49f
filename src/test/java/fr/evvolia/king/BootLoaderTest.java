/*
 * Drives BootLoader.onReceive directly with broadcast intents, then reads through Robolectric's
 * application shadow which activity or service it started. The first test shows that the boot
 * action opens LaunchActivity only once a start_on_boot file exists in the configuration
 * directory. The start action opens the same activity, and the service action starts MainService
 * alone with service_only set. The second test hands the update action a file that is not a
 * package. It checks that the file is copied into the update directory but that no update script
 * is written.
 */
package fr.evvolia.king;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void receive(Intent intent) {
        // A fresh receiver is built for every broadcast, so no receiver state carries over from
        // one intent to the next.
        new BootLoader().onReceive(app, intent);
    }

    @Test
    public void bootAndStartActionsOpenTheAppOrItsServiceAlone() throws Exception {
        receive(new Intent("android.intent.action.BOOT_COMPLETED"));
        // getNextStartedActivity pops the recorded start, so each later assertion sees only what
        // the latest broadcast started.
        assertNull("no start_on_boot file, no start", shadowOf(app).getNextStartedActivity());

        new File(AppConfig.confDirectory).mkdirs();
        // An empty file is enough to turn on the start at boot.
        new File(AppConfig.confDirectory + "start_on_boot").createNewFile();
        receive(new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals(LaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        receive(new Intent("fr.evvolia.king.START_KING_ACTION"));
        assertEquals(LaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        receive(new Intent("fr.evvolia.king.START_SERVICE_ACTION"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        // The extra is read with a default of false, so this passes only if the extra was set to
        // true.
        assertTrue(service.getBooleanExtra("service_only", false));
        // The service action starts no activity alongside the service.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anUpdateNotSignedLikeTheAppIsNotInstalled() throws Exception {
        // Sets the directory paths from the application, so it must run before updateTmpDirectory
        // is read.
        AppConfig.initDirectories(app);
        new File(AppConfig.updateTmpDirectory).mkdirs();
        File apk = new File(app.getFilesDir(), "king.apk_");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Plain text, so the file has no signature that could match the app's own.
            out.write("not an apk".getBytes());
        }
        receive(new Intent("fr.evvolia.king.MAJ_KING_ACTION").putExtra("fr.evvolia.king.MAJ_KING_EXTRAS_APKPATH", apk.getPath()));
        // The file is still copied under the name king.apk.
        assertTrue(new File(AppConfig.updateTmpDirectory + "king.apk").exists());
        // Without this script the update goes no further, which is how the test sees that the
        // unsigned file was refused.
        assertFalse(new File(AppConfig.updateTmpDirectory + "appupdate.sh").exists());
    }
}
