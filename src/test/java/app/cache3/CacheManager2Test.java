/*
 * Checks that CacheManager2 downloads a file from an HTTP server once and serves later requests
 * from its cache directory. A temporary remote folder is served over HTTP, its URL becomes
 * cache_url, and the cache is initialised in a second temporary folder. A listener records
 * "path|tag" on each onStart, and the server's request count shows whether the network was used.
 * tearDown closes the singleton and stops the server so later tests start clean.
 */
package app.cache3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.cache2.Config;
import download.TransferListenerAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpFileServerStub;

@RunWith(RobolectricTestRunner.class)
public class CacheManager2Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpFileServerStub server;

    @After
    public void tearDown() {
        CacheManager2.closeInstance();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void fileIsDownloadedOnceThenServedFromTheCache() throws Exception {
        File remote = folder.newFolder("remote");
        byte[] content = "icone ama".getBytes("UTF-8");
        new File(remote, "icones").mkdir();
        Files.write(new File(remote, "icones/ama_12.png").toPath(), content);
        server = new HttpFileServerStub(remote);
        // The trailing slash lets the relative path icones/ama_12.png be appended directly to the
        // server URL.
        Config.setValue("cache_url", server.getUrl() + "/");
        File cacheDir = folder.newFolder("cache");
        CacheManager2.init(RuntimeEnvironment.getApplication(), cacheDir.getPath(), 9);

        final LinkedBlockingQueue<String> ready = new LinkedBlockingQueue<>();
        TransferListenerAdapter observer = new TransferListenerAdapter() {
            @Override
            public void onStart(String path, Object tag) {
                ready.add(path + "|" + tag);
            }
        };
        CacheManager2.getInstance().fetchFile("icones/ama_12.png", "first", 0, observer);
        File cached = new File(cacheDir, "icones/ama_12.png");
        // The first fetch completes asynchronously within 10 s, and onStart reports the cached
        // file's absolute path, not the requested relative path.
        assertEquals(cached.getAbsolutePath() + "|first", ready.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(content, Files.readAllBytes(cached.toPath()));
        assertEquals(1, server.getRequestCount());

        // The second request is answered from the cache, at once and without the server.
        CacheManager2.getInstance().fetchFile("icones/ama_12.png", "second", 0, observer);
        // poll() does not wait, so on a cache hit onStart must already have run before fetchFile
        // returns.
        assertEquals(cached.getAbsolutePath() + "|second", ready.poll());
        assertEquals(1, server.getRequestCount());
    }
}
