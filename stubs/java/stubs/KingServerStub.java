/*
 * Stand-in for the King server (the server that commands the vehicles), run on loopback for tests.
 * It speaks the app's TCP framing (2-byte length, 5-byte chunk header, JSON text in ISO-8859-1),
 * records every message the app sends, and sends a message (a server command, an update notice)
 * when a test tells it to.
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class KingServerStub implements Closeable {
    private final ServerSocket server;
    private final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private volatile int connections;
    private int sn;

    public KingServerStub() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "KingServerStub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** How many times the app has connected. */
    public int getConnectionCount() {
        return connections;
    }

    /** The next message of this MessageID that the app sends, or null after the timeout. */
    public JSONObject await(String messageId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            JSONObject message = received.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (message == null || messageId.equalsIgnoreCase(message.optString("MessageID"))) {
                return message;
            }
        }
    }

    /** Sends a message to every connected app, with a serial number. */
    public synchronized void send(Map<String, Object> message) throws IOException {
        JSONObject json = new JSONObject(message);
        try {
            json.put("SN", String.valueOf(sn++));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        byte[] payload = json.toString().getBytes(StandardCharsets.ISO_8859_1);
        for (DataOutputStream out : clients) {
            synchronized (out) {
                out.writeShort(payload.length + 5);
                out.write(new byte[] {0, 1, 0, 1, 0});
                out.write(payload);
                out.flush();
            }
        }
    }

    /** Called for each message received; the registration stand-in answers here. */
    protected void onMessage(JSONObject message) throws IOException {
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections++;
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                clients.add(out);
                Thread reader = new Thread(() -> readLoop(socket, out), "KingServerStub-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket socket, DataOutputStream out) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                String text = new String(frame, 5, frame.length - 5, StandardCharsets.ISO_8859_1);
                JSONObject message = new JSONObject(text);
                received.add(message);
                onMessage(message);
            }
        } catch (IOException | org.json.JSONException e) {
            clients.remove(out);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (DataOutputStream out : clients) {
            out.close();
        }
    }
}
