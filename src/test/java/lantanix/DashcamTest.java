/*
 * Installs the "dashcam" modules with settings in a temporary folder and a 30 s dashcam duration.
 * Through the UsbCameras stub it checks that camera 0 starts keeping 30 s and drops to 0 once the
 * "calculvideo" module is released.
 */
package lantanix;

import static org.junit.Assert.assertEquals;

import app.cache2.Config;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.module.Module;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import services.ServiceLocator;
import stubs.devices.UsbCameras;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dashcam: "calculvideo" in capture mode 3 (V4L2 USB camera), as MainService loads it for "dashcam". */
@RunWith(RobolectricTestRunner.class)
public class DashcamTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // ServiceLocator is a shared singleton, so the modules are shut down after each test to
        // keep them out of the next one.
        AppModules.shutdown();
    }

    @Test
    public void dashcamRecordsTheConfiguredDurationUntilTheModuleIsStopped() throws Exception {
        // Both configuration sources point into the temporary folder, so every run starts from
        // empty settings files.
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        ConfigStore.setValue("activite_id", "3");
        ConfigStore.setValue("video_front_cam_id", "0");
        ConfigStore.setValue("video_dashcam_dur", "30");
        // The allowed names are set before install, which is the call that creates the modules.
        AppConfig.setAllowedNames(new String[] {"dashcam"});
        AppModules.install();
        Module video = ServiceLocator.getInstance().getModule("calculvideo");

        // Recording starts asynchronously, so this polls up to 100 times at 100 ms (10 s in all)
        // while the stub still reports 0 kept seconds.
        for (int i = 0; i < 100 && UsbCameras.keptSeconds(0) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(30, UsbCameras.keptSeconds(0));

        // Released as MainService releases its modules: the recording stops.
        ServiceLocator.getInstance().release(video);
        // This check comes right after release with no wait, so release must stop the recording
        // before it returns.
        assertEquals(0, UsbCameras.keptSeconds(0));
    }
}
