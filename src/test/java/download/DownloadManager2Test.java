/*
 * Checks that a download whose first HTTP request fails is retried. A local file server stub
 * serves one file but fails its next request. The test then follows the callbacks of
 * DownloadManager2 through start, error, a second start and finish. Callbacks push strings into a
 * blocking queue so the test thread can wait for each one with a timeout. The manager and the
 * server are closed in the finally block whatever the outcome.
 */
package download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpFileServerStub;

@RunWith(RobolectricTestRunner.class)
public class DownloadManager2Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void failedDownloadIsQueuedAgainAndRetried() throws Exception {
        File remote = folder.newFolder("remote");
        Files.write(new File(remote, "doc.pdf").toPath(), new byte[] {1, 2, 3});
        HttpFileServerStub server = new HttpFileServerStub(remote);
        // Only the first request fails, so the count of 2 checked below means one failed attempt
        // plus one retry.
        server.failNext(1);
        // A poll that times out returns null, which makes the matching assertEquals fail instead
        // of hanging the test.
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        DownloadManager2 downloads = new DownloadManager2(RuntimeEnvironment.getApplication(), 9);
        File target = new File(folder.getRoot(), "doc.pdf");
        try {
            // The tag "doc" comes back in every callback, which is what the queued strings are
            // compared on.
            downloads.enqueue(server.getUrl() + "/doc.pdf", target.getPath(), null, "doc", 0, new TransferCallback() {
                @Override public void onError(Object tag, String error) { events.add("error " + tag); }
                @Override public void onFinish(Object tag) { events.add("finish " + tag); }
                // Progress is not queued, so the queue holds only the four ordered events checked
                // below.
                @Override public void onProgress(Object tag, int percent) { }
                @Override public void onStart(Object tag) { events.add("start " + tag); }
            });
            assertEquals("start doc", events.poll(5, TimeUnit.SECONDS));
            assertEquals("error doc", events.poll(5, TimeUnit.SECONDS));
            // The second attempt waits 10 s after the first failure.
            assertEquals("start doc", events.poll(15, TimeUnit.SECONDS));
            assertEquals("finish doc", events.poll(5, TimeUnit.SECONDS));
            assertEquals(2, server.getRequestCount());
            // The file exists only if the retry wrote it to the target path.
            assertTrue(target.isFile());
        } finally {
            downloads.close();
            server.stop();
        }
    }
}
