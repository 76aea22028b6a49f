/*
 * Runs the web-server module on a free loopback port with a known radio number and a temporary
 * update folder, then talks plain HTTP to it. It checks that /name returns the radio number, that
 * the home page holds the update form, and that a multipart upload to /uploadMaj is saved under
 * its file name in the update folder with the same bytes. Port, radio number and folder are set
 * before install so the module reads them when it is created.
 */
package app.calc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import app.cache2.Config;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.factory.AppModules;
import app.radio.RadioKeyMapper;
import app.settings.Ui;
import services.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServerModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    /**
     * Reads the whole response body as UTF-8; the try block closes the stream once it is read.
     */
    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    @Test
    public void nameGivesTheRadioNumberAndUploadGoesToTheUpdateFolder() throws Exception {
        int port;
        // Binding to port 0 makes the system pick a free port. The socket is closed right away so
        // the module can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Config.setSource(new Ui(new File(folder.getRoot(), "appli.properties.xml").getPath(), null), RadioKeyMapper.getInstance());
        ConfigStore.initialize(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "params.xml").getPath(), new String[0]);
        // Written to ConfigStore before install, so the server reads this port and radio number
        // when it starts.
        ConfigStore.setValue("port_http", String.valueOf(port));
        ConfigStore.setValue("numradio", "2107");
        // The trailing '/' is harmless for the check at the end, because new File(dir, name) joins
        // the path with or without it.
        AppConfig.updateDirectory = folder.newFolder("maj").getPath() + "/";
        AppModules.install();
        // The module is fetched once, so that it exists before any request is sent.
        ServiceLocator.getInstance().getModule("gestionserveurweb");

        HttpURLConnection name = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/name").openConnection();
        // The reply is a fixed word followed by the numradio value set above.
        assertEquals("King 2107", read(name));
        // The home page holds the update form that posts majFile to /uploadMaj.
        HttpURLConnection home = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        assertEquals("text/html", home.getContentType());
        String page = read(home);
        // The page is passed as the message, so a failure prints the HTML that was actually
        // served.
        assertTrue(page, page.contains("action=\"/uploadMaj\"") && page.contains("name=\"majFile\""));

        // Arbitrary bytes; only a byte-for-byte match with the saved file is checked.
        byte[] archive = {'P', 'K', 3, 4, 0, 1, 2};
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/uploadMaj").openConnection();
        upload.setDoOutput(true);
        upload.setRequestMethod("POST");
        // The body below is written by hand: an opening boundary line "--xyz", the part headers, a
        // blank line, the raw bytes, then the closing "--xyz--". The field name majFile matches
        // the form, and the filename gives the saved file its name.
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(("--xyz\r\nContent-Disposition: form-data; name=\"majFile\"; filename=\"table_pr.zip\"\r\n"
                    + "Content-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
            out.write(archive);
            out.write("\r\n--xyz--\r\n".getBytes("UTF-8"));
        }
        // getResponseCode sends the request and waits for the reply, so the file check below runs
        // after the upload has been handled.
        assertEquals(200, upload.getResponseCode());
        assertArrayEquals(archive, Files.readAllBytes(new File(AppConfig.updateDirectory, "table_pr.zip").toPath()));
    }
}
