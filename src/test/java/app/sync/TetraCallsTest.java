/*
 * Checks group selection and calls against a TetraRadio stub that holds two folders and three
 * talkgroups. start writes the settings, builds the stub and installs the modules. It then sets a
 * start listener that attaches each module and configures the TETRA device, registers a queuing
 * listener on the named modules, and waits for the radio's init event. await and awaitCommand poll
 * the event queue and the stub's command log against deadlines. awaitGroup skips group info events
 * until the wanted group is settled.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import app.cache2.ThreadRegistry;
import app.calc.TetraRadioDevice;
import app.cache2.ConfigAccessor;
import app.callback.ContentListener;
import app.factory.AppModules;
import app.telephony.CallHandler;
import app.telephony.CallObject;
import app.telephony.PhonyHandler;
import directory.Contact;
import directory.Folder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import services.ServiceLocator;
import stubs.BluetoothDeviceLink;
import stubs.RfcommChannelDevice;
import stubs.TetraRadio;

/**
 * Calls ("gestion_appel") on an MTM800E TETRA terminal over Bluetooth to the TETRA stand-in, with
 * the modules as ScreenFactory creates them for terminal_tetra MTM800E.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RfcommChannelDevice.class)
public class TetraCallsTest {

    static final String MAC = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A single queue and listener serve every module the test listens to, so events arrive in the
     * order the modules post them.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final ContentListener listener = (source, event, params) -> events.add(new Object[] {event, params});
    private TetraRadio radio;

    @After
    public void tearDown() {
        AppModules.shutdown();
        if (radio != null) radio.stop();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> await(String event) throws InterruptedException {
        // Waits up to 60 s in one-second polls. Events with other names are dropped but recorded
        // in the failure message.
        long end = System.currentTimeMillis() + 60000;
        StringBuilder seen = new StringBuilder();
        while (System.currentTimeMillis() < end) {
            Object[] e = events.poll(1, TimeUnit.SECONDS);
            if (e == null) continue;
            if (e[0].equals(event)) return (Map<String, Object>) e[1];
            seen.append(e[0]).append(' ');
        }
        throw new AssertionError("no " + event + " in " + seen + " " + radio.commands);
    }

    private void awaitCommand(String command) throws InterruptedException {
        // Up to 200 checks 50 ms apart (about 10 s), matching by prefix. The assert afterwards
        // fails with the whole command log.
        for (int i = 0; i < 200 && radio.commands.stream().noneMatch(c -> c.startsWith(command)); i++) Thread.sleep(50);
        assertTrue(command + " in " + radio.commands, radio.commands.stream().anyMatch(c -> c.startsWith(command)));
    }

    /**
     * The stand-in on its Bluetooth link (talkgroups: folders Nord and Sud, group 3001 selected),
     * the settings of an MTM800E terminal, and the named modules, as far as the radio's init.
     */
    private ServiceLocator start(String... names) throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("TETRA_MODULE_BT", MAC);
        settings.put("terminal_radio", ""); // a TETRA terminal
        settings.put("terminal_tetra", "MTM800E");
        settings.put("klaxon", "oui");
        AppModules.settings(folder.getRoot(), settings);
        // the settings as MainService resolves them for the modules
        ConfigAccessor.setProvider(new AppModules.Settings(settings));
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(MAC);
        radio = new TetraRadio(link.fromApp(), link.toApp(), true);
        // The first field of each group is its folder id: "Nord A" and "Nord B" are in folder 1
        // and "Sud A" in folder 2.
        radio.folders.add(new String[] {"1", "Nord"});
        radio.folders.add(new String[] {"2", "Sud"});
        radio.groups.add(new String[] {"1", "3001", "Nord A"});
        radio.groups.add(new String[] {"1", "3002", "Nord B"});
        radio.groups.add(new String[] {"2", "3101", "Sud A"});
        // 3001 is "Nord A", the group that awaitGroup first expects.
        radio.selectedGroup = "3001";

        ServiceLocator modules = AppModules.install();
        // as MainService's start listener does for terminal_tetra MTM800E (mode 2, infra call type 1)
        ThreadRegistry.setStartListener(m -> {
            m.attach(RuntimeEnvironment.getApplication());
            if (m instanceof TetraRadioDevice) {
                ((TetraRadioDevice) m).setMode(2);
                ((TetraRadioDevice) m).setCallType(1);
            }
        });
        // "gestion_Radio" is always listened to as well, so its events reach the queue whatever
        // names are given.
        for (String name : names) modules.getModule(name).addListener(listener);
        modules.getModule("gestion_Radio").addListener(listener);
        // the Bluetooth connection manager waits for the adapter's discovery to finish
        while (!radio.commands.contains("ATE0")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        await("EVT_GT_INIT_POSTE");
        return modules;
    }

    /** Waits for the group info naming this group as the radio's, with no change pending. */
    private void awaitGroup(String name) throws InterruptedException {
        Map<String, Object> info;
        // Skips group info while a change is still being asked, with no value, or naming another
        // group. It returns at the first match, and await's timeout ends the loop.
        do {
            info = await("GPH_GROUPE_INFO");
        } while (info.get("EVT_GPH_GROUPE_INFO_VALUE_ASK") != null || info.get("GPH_GROUPE_INFO_VALUE") == null
                || !name.equals(((Contact) info.get("GPH_GROUPE_INFO_VALUE")).getName()));
    }

    /**
     * Folders and groups ("gestion_jalnevia") read at the radio's initialisation, with the group
     * it has selected; a group of another folder chosen, which the radio confirms; a group call then
     * carries that group ("gestion_appel").
     */
    @Test
    @SuppressWarnings("unchecked")
    public void groupsReadAndGroupChangeConfirmed() throws Exception {
        ServiceLocator modules = start("gestion_jalnevia", "gestion_appel");
        PhonyHandler groups = (PhonyHandler) modules.getModule("gestion_jalnevia");
        // The radio's selected group 3001 is reported by name.
        awaitGroup("Nord A");

        groups.setMuted(false);
        List<Folder> folders = (List<Folder>) await("GPH_FOLDERS_LIST").get("GPH_FOLDERS_LIST_PARAM_VALUE");
        assertEquals("Nord Sud", folders.get(0).getName() + " " + folders.get(1).getName());
        // Choosing folder id 2 gives the group list of the south folder, where "Sud A" comes
        // first.
        groups.selectCall("2");
        List<Contact> south = (List<Contact>) await("GPH_GROUPS_LIST").get("GPH_GROUPS_LIST_PARAM_VALUE");
        assertEquals("Sud A", south.get(0).getName());

        groups.setCall(south.get(0));
        // "Sud A" is settled only after the radio has confirmed the change.
        awaitGroup("Sud A");
        // 3101 is the number of "Sud A".
        awaitCommand("AT+CTGS=1,3101");
        // An incoming call on group 3101; the call object reports that number as its group name.
        radio.report("+CTICN: 2,0,5678,3101,5678,0,0,0,1,0,1,,0");
        CallObject call = (CallObject) await("GAP_APPEL_ENTRANT").get("GPH_CALL_OBJECT");
        assertEquals("3101", call.getGroupName());
    }

    @Test
    public void incomingCallRingsWithKlaxonIsMissedAndOutgoingCallsAreDialled() throws Exception {
        ServiceLocator modules = start("gestion_appel", "gestion_io");
        CallHandler calls = (CallHandler) modules.getModule("gestion_appel");
        // The klaxon is switched on before the call comes in, so the ring drives it through
        // "gestion_io".
        calls.setKlaxonActive(true);

        // An individual call comes in: it rings and the klaxon pulses through the radio.
        radio.report("+CTICN: 1,0,5678,1234,5678,0,0,0,0,0,1,,0");
        CallObject call = (CallObject) await("GAP_APPEL_ENTRANT").get("GPH_CALL_OBJECT");
        // The caller's number comes from the third field of the +CTICN report.
        assertEquals("5678", call.getCallerId());
        assertEquals(CallObject.DEFAULT_COMM_TYPE, call.getCommType());
        // Matched by prefix only, since only the command's start is checked.
        awaitCommand("KLAXON_ON:");
        // Released before it was answered: a missed call in the timeline.
        radio.report("+CTCR: 1,1");
        // The count of missed calls is now 1.
        assertEquals(1, await("GAP_MAJ_APPEL_ABSENCE").get("GAP_MAJ_APPEL_ABSENCE_PARAM_LIST"));
        await("GAP_FIN_COM");
        // With no directory entry for 5678, the missed call's label is the bare number.
        assertEquals("5678", calls.getAbsenceCalls().get(0).getLabel());

        // Outgoing individual and group calls are dialled.
        calls.startIndividualCall("2001");
        // An individual call to 2001 is dialled as ATD2001.
        awaitCommand("ATD2001");
        calls.startAsg("3001");
        awaitCommand("ATD3001");
        // The group call also sent this +CTSDC setup command before dialling.
        assertTrue(radio.commands.contains("AT+CTSDC=0,0,0,0,0,0,0,1,0,0,0"));
    }
}
