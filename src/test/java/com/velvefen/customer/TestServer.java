/*
 * JUnit rule that lets code under test reach the app's fixed hosts without a real network.
 * before() starts two MockWebServers, points the JVM's http and https proxy properties at them,
 * and makes the JVM and HttpsURLConnection trust a fresh root whose certificate covers the
 * wildcard host; after() restores the saved properties and socket factory. Both servers send
 * requests to one dispatch method, which records every request except CONNECT and answers from the
 * path map or with 404; request() and requested() read that record.
 */
package com.velvefen.customer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.rules.ExternalResource;

/**
 * Answers the app's own fixed addresses (*.merchant.example) from this machine: a plain proxy for
 * http and a tunnelling proxy with a test certificate for https. Answers are set by path.
 */
public class TestServer extends ExternalResource {
    /**
     * Set by index from the values array in before(), and restored from saved at the same index in
     * after().
     */
    private static final String[] PROPS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    /**
     * Concurrent, because server threads read answers while the test adds them.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Server threads add requests while request() iterates them, which a copy-on-write list allows
     * without locking.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    private final String[] saved = new String[PROPS.length];
    private SSLSocketFactory savedFactory;
    private File trustStore;

    public TestServer answer(String path, String body) {
        answers.put(path, new MockResponse().setBody(body));
        return this;
    }

    public TestServer answer(String path, MockResponse response) {
        answers.put(path, response);
        return this;
    }

    /** The first request made to this path, waiting up to 10 s for it. */
    public RecordedRequest request(String path) throws InterruptedException {
        // 500 polls, 20 ms apart.
        for (int i = 0; i < 500; i++) {
            for (RecordedRequest r : requests) {
                if (path(r).equals(path)) {
                    return r;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no request to " + path + " in " + requests);
    }

    /**
     * Does not wait, so it suits checks that a request was never made.
     */
    public boolean requested(String path) {
        return requests.stream().anyMatch(r -> path(r).equals(path));
    }

    private static String path(RecordedRequest r) {
        String target = r.getRequestLine().split(" ")[1];
        // An origin-form target gets a placeholder host only so HttpUrl can parse it; either form
        // yields the encoded path "/a", without the query.
        return HttpUrl.get(target.startsWith("/") ? "http://h" + target : target).encodedPath();
    }

    private MockResponse dispatch(RecordedRequest r) {
        // A CONNECT opens the tunnel, is not recorded, and the upgrade policy switches the same
        // socket to TLS once the reply is sent.
        if ("CONNECT".equals(r.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        requests.add(r);
        MockResponse answer = answers.get(path(r));
        // The same MockResponse is returned for every request to a path, so one answer serves
        // repeated requests.
        return answer != null ? answer : new MockResponse().setResponseCode(404);
    }

    @Override
    protected void before() throws Throwable {
        // A new root with path length 0 signs only end certificates, here the site certificate for
        // the wildcard host.
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate site = new HeldCertificate.Builder().signedBy(root).addSubjectAlternativeName("*.merchant.example").build();
        // Passing true makes the https server a tunnelling proxy: it expects CONNECT before
        // switching to TLS.
        https.useHttps(new HandshakeCertificates.Builder().heldCertificate(site, root.certificate()).build().sslSocketFactory(), true);
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return TestServer.this.dispatch(r);
            }
        });
        https.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return TestServer.this.dispatch(r);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        http.start();
        https.start();

        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store.
        store.load(null, null);
        store.setCertificateEntry("root", root.certificate());
        trustStore = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            // The store's password and type must match the trust-store properties set below.
            store.store(out, "secret".toCharArray());
        }
        for (int i = 0; i < PROPS.length; i++) {
            // Previous values are saved before any are overwritten; null marks a property that was
            // unset.
            saved[i] = System.getProperty(PROPS[i]);
        }
        String[] values = {http.getHostName(), String.valueOf(http.getPort()), https.getHostName(),
                String.valueOf(https.getPort()), trustStore.getPath(), "secret", "PKCS12"};
        for (int i = 0; i < PROPS.length; i++) {
            System.setProperty(PROPS[i], values[i]);
        }
        // Also trusts the root for HttpsURLConnection through its default socket factory; the old
        // factory is kept for after().
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(root.certificate()).build().sslSocketFactory());
    }

    @Override
    protected void after() {
        for (int i = 0; i < PROPS.length; i++) {
            if (saved[i] == null) {
                // Unset properties are cleared rather than set, because System.setProperty throws
                // on a null value.
                System.clearProperty(PROPS[i]);
            } else {
                System.setProperty(PROPS[i], saved[i]);
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        trustStore.delete();
        // Shutdown failures are ignored, so teardown finishes after the properties and factory are
        // already restored.
        try {
            http.shutdown();
            https.shutdown();
        } catch (Exception ignored) {
        }
    }
}
