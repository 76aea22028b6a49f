package app.calc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.cache2.ConfigAccessor;
import app.cache2.Database;
import app.callback.ContentListener;
import app.config3.ConfigStore;
import app.config3.Parameter;
import app.factory.AppModules;
import app.module.Module;
import app.radio.RadioKeyMapper;
import app.service.ShiftService;
import app.settings.Ui;
import app.text.CommonUtils;
import message.MessageType;
import protocol.Frame;
import protocol.FrameProtocol;
import protocol.FrameSink;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import services.ServiceLocator;
import stubs.BluetoothDeviceLink;
import stubs.RfcommChannelDevice;
import stubs.TetraRadio;

/**
 * Data frames of "gestiondata" (FrameProtocol) by SDS over the TETRA
 * stand-in, to and from the data server ISSI: the duty state of "gestionpriseservice" out, a
 * configuration update for "gestionmajradio" in. The test plays the server with a FrameProtocol
 * of its own, as FrameProtocolTest does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.text", shadows = RfcommChannelDevice.class)
public class RadioDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TetraRadio radio;

    /** The data server: what it delivers and what it sends. */
    private final List<short[]> delivered = new ArrayList<>();
    private final List<short[]> serverSent = new ArrayList<>();
    /**
     * Its sink only records: frames the server transmits land in serverSent for the test to hand
     * to the radio, and payloads it receives land in delivered.
     */
    private final FrameProtocol server = new FrameProtocol(32, 80, 96, new FrameSink() {
        @Override public void transmit(String address, short[] frame) { serverSent.add(frame); }
        @Override public void onFrame(String sender, MessageType type, short[] data) { delivered.add(data); }
    });

    @Before
    public void setUp() throws Exception {
        // The timing settings, configuration and database are in place before
        // TetraRadioTest.install, so the modules start with them. The radio stub is attached last,
        // on TetraRadioTest.MAC.
        TetraRadioTest.newDevice();
        TetraRadioTest.Settings settings = new TetraRadioTest.Settings();
        settings.values.put("TEMPO_SEND_ALIVE_MS", "30000");
        // Both delays are long compared with the 61 s clock jump in the first test; 200000 ms is
        // over three times that jump.
        settings.values.put("TEMPO_PERTE_CONNEXION_MS", "200000");
        ConfigAccessor.setProvider(settings);
        app.cache2.Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // ISSI 34 is what frame() expects before the colon and what receiveSds uses as the sender.
        ConfigStore.setValue("data_issi_serveur", "34");
        ConfigStore.setValue("param_priservice_tempo_stationnement", "0");
        Database.open(RuntimeEnvironment.getApplication(), "Wayking", 13, null);
        TetraRadioTest.install(1);
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(TetraRadioTest.MAC);
        radio = new TetraRadio(link.fromApp(), link.toApp(), false);
    }

    @After
    public void tearDown() {
        AppModules.shutdown();
        radio.stop();
        Database.close();
    }

    /**
     * Each round sleeps 100 ms, advances the shadow clock by as much and ends any pending
     * discovery. After 30 s of real time it fails, listing the SDS sent so far.
     */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " " + radio.sentSds);
            }
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            TetraRadioTest.endDiscovery();
        }
    }

    /** The data frame of the n-th SDS to the data server, without the SDS header. */
    private short[] frame(int n) {
        String sds = radio.sentSds.get(n);
        assertEquals("34:", sds.substring(0, 3));
        // Skips the 3 characters of "34:" and 8 more of header, then reads pairs of hex digits.
        // For example, a remainder "0A01" gives {10, 1}. An odd final digit is dropped by the
        // integer division.
        String hex = sds.substring(3 + 8);
        short[] data = new short[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = Short.parseShort(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    @Test
    public void dutyStateFrameIsResentUntilAcknowledgedThenTheNextGoes() throws Exception {
        ShiftService shift = (ShiftService) ServiceLocator.getInstance().getModule("gestionpriseservice");
        // the current state (off duty), on the data router's CALCUL_INIT
        await("state frame", () -> radio.sentSds.size() >= 1);
        // The switch to on duty is requested while the first frame is still unacknowledged, so
        // after 1.5 s that frame is still the only one sent.
        shift.sendSwitchCommand();
        Thread.sleep(1500);
        assertEquals(1, radio.sentSds.size());

        // no ack: the same frame goes again once the 60 s wait runs out
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // The 61 s jump passes the 60 s wait in one step; await then gives the resend time to
        // appear.
        await("resent frame", () -> radio.sentSds.size() >= 2);
        assertArrayEquals(frame(0), frame(1));

        // the server delivers it and acks it by SDS: the on-duty frame follows
        server.receive(new Frame("2001", frame(1)));
        // process hands the frame to the sink, so delivered gets its payload and serverSent gets
        // the server's ack. A first value of 0 is the off-duty state here; 1 is the on-duty state
        // below.
        server.process();
        assertEquals(0, delivered.get(0)[0]);
        // The server's ack goes back as an SDS from 34, with its frame in hex after a fixed
        // prefix.
        radio.receiveSds("34", "82000501" + CommonUtils.shortsToHex(serverSent.get(0)));
        await("on-duty frame", () -> radio.sentSds.size() >= 3);
        server.receive(new Frame("2001", frame(2)));
        server.process();
        assertEquals(1, delivered.get(1)[0]);
    }

    /** Configuration by radio: a MAJ_CONFIG frame of the server reaches "gestionmajradio". */
    @Test
    @SuppressWarnings("unchecked")
    public void configurationFrameOfTheServerUpdatesItsParameter() throws Exception {
        Module updates = ServiceLocator.getInstance().getModule("gestionmajradio");
        BlockingQueue<Map<String, Object>> changes = new LinkedBlockingQueue<>();
        updates.addListener((ContentListener) (source, event, params) -> {
            if ("EVT_GMR_CONFIGS_CHANGE".equals(event)) changes.add(params);
        });
        // Waits until the radio has received "AT", so the link is up before the server's frame is
        // delivered.
        await("radio link", () -> radio.commands.contains("AT"));
        // forced, number (2), parameter 2, one byte: 50
        server.setSendEnabled(true);
        // With sending enabled, process transmits the queued frame, which becomes serverSent entry
        // 0.
        server.enqueue("2001", MessageType.MAJ_CONFIG, new short[] {0xA0, 0x02, 0x01, 0x32});
        server.process();
        radio.receiveSds("34", "82000501" + CommonUtils.shortsToHex(serverSent.get(0)));
        Map<String, Object> change = null;
        // Polls for up to 10 s of real time, advancing the shadow clock by 100 ms on each round.
        for (long end = System.currentTimeMillis() + 10000; change == null && System.currentTimeMillis() < end; ) {
            change = changes.poll(100, TimeUnit.MILLISECONDS);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        // The parameter list travels in the event params; its first entry is the parameter carried
        // by the frame.
        Parameter parameter = ((List<Parameter>) change.get("EVT_GMR_CONFIGS_CHANGE_PARAM_LIST")).get(0);
        assertEquals("seuil_vitesse_intermediaire_extinction_feux", parameter.getKey());
        assertEquals("50", parameter.getValue());
        assertEquals(true, parameter.getForced());
    }
}
