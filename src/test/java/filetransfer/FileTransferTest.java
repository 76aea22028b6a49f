/*
 * Uploads a three-byte file to a local HTTP stub server together with one form field, then checks
 * that the server recorded that field's value unchanged. The listener releases a latch only on
 * completion, so the test waits for that signal before reading what the server received.
 */
package filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HttpFileServerStub;
import transfer.TransferListener;

/** The multipart upload that sends a snapshot with its form fields. */
public class FileTransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpFileServerStub server;

    @After
    public void tearDown() {
        // Runs after each test so the stub server is stopped even when an assertion fails.
        server.stop();
    }

    @Test
    public void formFieldsArriveAsTheyWereGiven() throws Exception {
        server = new HttpFileServerStub(folder.newFolder("server"));
        File photo = folder.newFile("photo_2.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // Counted down once by onComplete; onError leaves it untouched, so a failed upload shows
        // up as a timeout.
        final CountDownLatch done = new CountDownLatch(1);
        FileTransfer transfer = new FileTransfer();
        transfer.setListener(new TransferListener() {
            public void onStart(int id) {}
            public boolean shouldProceed(int lengthBytes, String txdirectory, String fileName, String destinationUrl) { return true; }
            public void onProgress(int id, int percentDone) {}
            public void onComplete(int id, String localPath) { done.countDown(); }
            public void onError(int id, String txUrl, String fileId, String errors) {}
        });
        Map<String, String> params = new HashMap<>();
        // Accented letters, a space and a plus sign would be altered by a wrong form encoding,
        // since '+' decodes to a space.
        params.put("ID_CLIENT", "Société A+B");
        transfer.startTransfer(1, server.getUrl() + "/snapshots", photo.getPath(), params);

        // await returns false if ten seconds pass without onComplete, which fails the test.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("Société A+B", server.getFields().get("ID_CLIENT"));
    }
}
