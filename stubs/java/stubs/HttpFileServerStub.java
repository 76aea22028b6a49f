/*
 * Stand-in for the HTTP file server (update archives, cache files, photo uploads), run on loopback
 * for tests. GET /name or GET /?file=name serves that file of its folder; a POST stores each
 * uploaded file under uploads/ and keeps the form fields. failNext(n) answers the next n requests
 * with an HTTP 500.
 */
package stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpFileServerStub extends NanoHTTPD {
    private final File folder;
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<String, String> fields = new ConcurrentHashMap<>();

    public HttpFileServerStub(File folder) throws IOException {
        super("127.0.0.1", 0);
        this.folder = folder;
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public void failNext(int count) {
        failures.set(count);
    }

    public int getRequestCount() {
        return requests.get();
    }

    /** Form fields of the uploads received so far. */
    public Map<String, String> getFields() {
        return fields;
    }

    @Override
    public Response serve(IHTTPSession session) {
        requests.incrementAndGet();
        if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "failure");
        }
        try {
            if (session.getMethod() == Method.POST) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                File uploads = new File(folder, "uploads");
                uploads.mkdirs();
                for (Map.Entry<String, List<String>> p : session.getParameters().entrySet()) {
                    String value = p.getValue().get(0);
                    String saved = files.get(p.getKey());
                    if (saved == null) {
                        fields.put(p.getKey(), value);
                    } else if (value == null) {
                        // A text part sent with its own Content-Type arrives as a file.
                        fields.put(p.getKey(), new String(Files.readAllBytes(new File(saved).toPath()), "UTF-8"));
                    } else {
                        File target = new File(uploads, new File(value).getName());
                        Files.copy(new File(saved).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "OK");
            }
            List<String> name = session.getParameters().get("file");
            File file = new File(folder, name != null ? name.get(0) : session.getUri().substring(1));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(file), file.length());
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }
}
