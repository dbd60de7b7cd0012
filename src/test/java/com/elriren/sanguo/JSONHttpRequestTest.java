/*
 * Tests JSONHttpRequest against LocalServer. The test class itself is the listener, recording each
 * callback as the request's user-data label plus its outcome. Callbacks must come in the order the
 * requests were made. A cancelled request must not reach the server, and a closed JSONHttpRequest
 * must produce neither callbacks nor requests. Callbacks are delivered through the main looper, so
 * tests wait with idleUntil. Each test closes the request object and stops the server afterwards.
 */
package com.elriren.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.elriren.sanguo.lib.JSONHttpRequest;
import com.elriren.sanguo.lib.JSONHttpRequestListener;
import com.elriren.sanguo.lib.JSONHttpRequestStub;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class JSONHttpRequestTest implements JSONHttpRequestListener {
    /**
     * Synchronized because the test thread reads the list while callbacks may add to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private LocalServer server;
    private JSONHttpRequest http;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.bodies.put("/obj", "{\"name\":\"张三\"}".getBytes("UTF-8"));
        server.bodies.put("/arr", "[1,2,3]".getBytes("UTF-8"));
        http = new JSONHttpRequest(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        http.close();
        server.server.stop(0);
    }

    @Override
    public void OnJSONRequestDone(JSONHttpRequestStub stub) {
        // A reply parses into either an object or an array, and whichever one is set is recorded.
        events.add(stub.mUserData + " done " + (stub.mJSONObject != null ? stub.mJSONObject : stub.mJSONArray));
    }

    @Override
    public void OnJSONRequestError(JSONHttpRequestStub stub, int httpErrorCode) {
        events.add(stub.mUserData + " error " + httpErrorCode);
    }

    @Override
    public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
        events.add(stub.mUserData + " cancel");
    }

    private void awaitEvents(int count) throws InterruptedException {
        LocalServer.idleUntil(() -> events.size() >= count);
    }

    @Test
    public void postAndGetGiveTheParsedReply() throws Exception {
        List<NameValuePair> params = Arrays.asList(new BasicNameValuePair("name", "张三"), new BasicNameValuePair("id", "7"));
        // Params make a POST with a URL-encoded form body, where 张三 becomes %E5%BC%A0%E4%B8%89;
        // null params make a GET with no body.
        http.request(server.url("/obj"), params, this, "post");
        http.request(server.url("/arr"), null, this, "get");
        awaitEvents(2);
        assertEquals(Arrays.asList("post done {\"name\":\"张三\"}", "get done [1,2,3]"), events);
        assertEquals(Arrays.asList("POST /obj name=%E5%BC%A0%E4%B8%89&id=7", "GET /arr "), server.asked);
    }

    @Test
    public void failuresGiveErrorCodesAndLaterRequestsStillWork() throws Exception {
        int closedPort;
        // The socket is bound to a free port and closed at once, so a connection to that port
        // should be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        http.request(server.url("/none"), null, this, "404");
        http.request(server.url("/arr"), null, this, "next");
        http.request("http://127.0.0.1:" + closedPort + "/", null, this, "unreachable");
        awaitEvents(3);
        // A 404 gives error code 0 and an unreachable host gives -1; the 404 must not stop the
        // request after it.
        assertEquals(Arrays.asList("404 error 0", "next done [1,2,3]", "unreachable error -1"), events);
    }

    @Test
    public void cancelledWaitingRequestNeverRuns() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // /slow holds its reply until the gate opens, keeping the first request busy so the second
        // one is still waiting when it is cancelled.
        server.server.createContext("/slow", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        http.request(server.url("/slow"), null, this, "slow");
        JSONHttpRequestStub waiting = http.request(server.url("/obj"), null, this, "waiting");
        http.cancel(waiting);
        // No looper idle happens before this check, so the cancel callback must run during the
        // cancel call itself.
        assertEquals(Arrays.asList("waiting cancel"), events);
        gate.countDown();
        awaitEvents(2);
        // The pause gives a stray callback or request for the cancelled stub time to appear before
        // the final checks.
        Thread.sleep(300);
        assertEquals(Arrays.asList("waiting cancel", "slow done {}"), events);
        assertFalse(server.asked.contains("GET /obj "));
    }

    @Test
    public void noRequestRunsAfterClose() throws Exception {
        // The sleeps and idle give any late request or callback time to show up, so empty lists
        // prove none happened.
        http.close();
        Thread.sleep(300);
        http.request(server.url("/obj"), null, this, "closed");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        assertTrue(server.asked.isEmpty());
    }

    @Test
    public void systemProxyIsUsedOffAConnectedWifiOnly() throws Exception {
        LocalServer proxy = new LocalServer();
        proxy.bodies.put("/proxied", "[1,2,3]".getBytes("UTF-8"));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setConnectionInfo(info);
        // Only the proxy server serves /proxied, so a successful reply for it proves the request
        // went through the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.server.getAddress().getPort()));
        try {
            // Wi-Fi is on but not connected: the request goes through the proxy.
            http.request(server.url("/proxied"), null, this, "mobile");
            awaitEvents(1);
            // On a connected Wi-Fi, with the proxy gone, the request goes straight to the server.
            proxy.server.stop(0);
            // The COMPLETED supplicant state marks the Wi-Fi as connected; with the proxy stopped,
            // a proxied request would fail.
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            http.request(server.url("/arr"), null, this, "wifi");
            awaitEvents(2);
        } finally {
            // Cleared in finally so the proxy properties cannot leak into other tests in the same
            // JVM.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals(Arrays.asList("mobile done [1,2,3]", "wifi done [1,2,3]"), events);
    }
}
