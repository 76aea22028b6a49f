/*
 * Checks that IpProtocol carries maps between a server and a client on loopback, first over TCP
 * and then over UDP. Each test binds a server and then a client with cfg settings. Each endpoint's
 * listener pushes every received map onto its own blocking queue, and the test thread waits at
 * most 5 s on that queue. A reply from the server copies the id_client value that came with the
 * client's message. tearDown closes whichever endpoints the test stored in the fields.
 */
package ipprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.callback.ObjectListener;

import java.net.BindException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IpProtocol over ChunkedChannel: a TCP client and a TCP server on loopback, then UDP.
 */
@RunWith(RobolectricTestRunner.class)
public class IpProtocolLoopbackTest {

    /**
     * Set only by the TCP and UDP exchange tests; JUnit makes a new instance per test, so in the
     * port test both stay null and tearDown skips them.
     */
    private IpProtocol server;
    private IpProtocol client;

    @After
    public void tearDown() {
        if (client != null) client.close();
        if (server != null) server.close();
    }

    /**
     * Binding port 0 lets the system pick an unused port. The socket is closed before returning,
     * so the port is free for IpProtocol, which takes it as text.
     */
    private static String freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return String.valueOf(s.getLocalPort());
        }
    }

    /**
     * The listener is attached before init, so a map delivered as soon as init has opened the
     * endpoint already has somewhere to go.
     */
    private static IpProtocol open(int id, Map<String, Object> cfg, BlockingQueue<Map<String, Object>> received) {
        IpProtocol p = new IpProtocol(id);
        p.addListener(new ObjectListener() {
            @Override
            public void onObjectUpdated(Object source, Map<String, Object> params) {
                // The unbounded queue never blocks the delivering thread and hands each map to the
                // test thread waiting in poll.
                received.add(params);
            }
        });
        p.init(cfg);
        return p;
    }

    /**
     * Only transport and mode differ between the tests; the address is always loopback and the
     * port comes from freePort.
     */
    private static Map<String, Object> cfg(String transport, String mode, String port) {
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("TYPE_TRANSPORT", transport);
        cfg.put("TYPE_CONNEXION", mode);
        cfg.put("ip_adresse", "127.0.0.1");
        cfg.put("ip_port", port);
        return cfg;
    }

    @Test
    public void jsonGoesToTheTcpServerAndBackAndALargeOneArrivesWhole() throws Exception {
        String port = freePort();
        BlockingQueue<Map<String, Object>> atServer = new LinkedBlockingQueue<>();
        BlockingQueue<Map<String, Object>> atClient = new LinkedBlockingQueue<>();
        // The server is opened first, so the TCP client has a listening socket to connect to.
        server = open(1, cfg("TCP", "SERVEUR", port), atServer);
        client = open(2, cfg("TCP", "CLIENT", port), atClient);

        Map<String, Object> ping = new HashMap<>();
        ping.put("type", "ping");
        // Non-ASCII text shows that the characters survive encoding, sending and parsing
        // unchanged.
        ping.put("texte", "été");
        client.send(ping);
        Map<String, Object> got = atServer.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals("ping", got.get("type"));
        assertEquals("été", got.get("texte"));

        Map<String, Object> pong = new HashMap<>();
        pong.put("type", "pong");
        // Without the id_client that arrived with the ping, the test has nothing that ties the
        // pong to this client.
        pong.put("id_client", got.get("id_client"));
        server.send(pong);
        Map<String, Object> back = atClient.poll(5, TimeUnit.SECONDS);
        assertNotNull(back);
        assertEquals("pong", back.get("type"));

        // 40000 characters: three chunks of at most 16 KB
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 40000; i++) big.append((char) ('a' + i % 26));
        Map<String, Object> large = new HashMap<>();
        large.put("type", "gros");
        large.put("contenu", big.toString());
        client.send(large);
        // A single poll must return the full text, so the chunks must be joined, in order, into
        // one map before the listener is called.
        Map<String, Object> whole = atServer.poll(5, TimeUnit.SECONDS);
        assertNotNull(whole);
        assertEquals(big.toString(), whole.get("contenu"));
    }

    @Test
    public void aClosedTcpServerFreesItsPort() throws Exception {
        String port = freePort();
        // The endpoint is not stored in a field, so tearDown does not close it a second time.
        open(1, cfg("TCP", "SERVEUR", port), new LinkedBlockingQueue<>()).close();
        // Closed, the server frees the port once its listen thread has left accept().
        long deadline = System.currentTimeMillis() + 5000;
        // Retries the bind every 50 ms. Success returns at once; after 5 s the last BindException
        // is rethrown and fails the test.
        while (true) {
            try {
                new ServerSocket(Integer.parseInt(port)).close();
                return;
            } catch (BindException stillHeld) {
                if (System.currentTimeMillis() > deadline) throw stillHeld;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void udpDatagramReachesTheServerAndTheReplyComesBack() throws Exception {
        String port = freePort();
        BlockingQueue<Map<String, Object>> atServer = new LinkedBlockingQueue<>();
        BlockingQueue<Map<String, Object>> atClient = new LinkedBlockingQueue<>();
        server = open(1, cfg("UDP", "SERVEUR", port), atServer);
        client = open(2, cfg("UDP", "CLIENT", port), atClient);

        Map<String, Object> hello = new HashMap<>();
        hello.put("type", "bonjour");
        // The client speaks first; the server's reply reuses the id_client that arrived with this
        // datagram.
        client.send(hello);
        Map<String, Object> got = atServer.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals("bonjour", got.get("type"));

        Map<String, Object> reply = new HashMap<>();
        reply.put("type", "salut");
        reply.put("id_client", got.get("id_client"));
        server.send(reply);
        Map<String, Object> back = atClient.poll(5, TimeUnit.SECONDS);
        assertNotNull(back);
        assertEquals("salut", back.get("type"));
    }
}
