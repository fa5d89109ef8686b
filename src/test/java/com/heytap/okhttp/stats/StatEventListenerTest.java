package com.heytap.okhttp.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.heytap.common.Logger;
import com.heytap.common.NetworkEvent;
import com.heytap.nearx.okhttp3.EventListenerBridge;
import com.heytap.nearx.tap.CallAttributes;
import com.heytap.nearx.tap.RequestTracker;
import com.heytap.nearx.taphttp.core.HeyCenter;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.heytap.nearx.taphttp.statitics.bean.CallStat;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs real OkHttp calls through StatEventListener and checks the CallStat, RequestTracker and the
 * maps handed to the reporter.
 */
@RunWith(RobolectricTestRunner.class)
public class StatEventListenerTest {
    private final HeyCenter center = new HeyCenter(RuntimeEnvironment.getApplication(), new Logger());
    private final List<Map<String, String>> reported = new ArrayList<>();
    private final HttpStatHelper helper = new HttpStatHelper(RuntimeEnvironment.getApplication(),
            (context, appCode, category, eventId, map) -> reported.add(map));
    private final OkHttpClient client = new OkHttpClient.Builder()
            .eventListenerFactory(EventListenerBridge.factory(() -> new StatEventListener(null, center.getEventDispatcher(), helper)))
            .build();
    private HttpServer server;

    @After
    public void stop() {
        // Null when the test started no server.
        if (server != null) server.stop(0);
    }

    private Call get(String url) {
        return client.newCall(new Request.Builder().url(url).build());
    }

    @Test
    public void aCallAnswered200FillsItsStatisticsAndTheTracker() throws IOException {
        // Port 0 picks a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            // The content length 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write("ok".getBytes());
            }
        });
        server.start();
        Call call = get("http://127.0.0.1:" + server.getAddress().getPort() + "/ok");
        try (Response response = call.execute()) {
            assertEquals("ok", response.body().string());
        }

        com.heytap.nearx.okhttp3.Call fork = com.heytap.nearx.okhttp3.Call.of(call);
        CallStat stat = CallAttributes.INSTANCE.getCallStat(fork);
        assertEquals("127.0.0.1/ok", stat.getHost() + stat.getPath());
        assertEquals("127.0.0.1", stat.getCommonStat().getTargetIp());
        assertEquals("HTTP_1_1", stat.getCommonStat().getProtocol());
        assertEquals(200, stat.getCommonStat().getStatusCode());
        assertTrue(stat.getCommonStat().isSuccess() && stat.getHttpStat().getBodySuccess());
        // Every phase is recorded exactly once; even the TLS list holds one entry on plain HTTP.
        for (List<Long> times : Arrays.asList(stat.getHttpStat().getDnsTimes(), stat.getHttpStat().getConnectTimes(),
                stat.getHttpStat().getTlsTimes(), stat.getHttpStat().getRequestTimes(), stat.getHttpStat().getResponseHeaderTimes())) {
            assertEquals(1, times.size());
        }
        assertEquals("127.0.0.1", RequestTracker.getInstance().targetIp(fork.request()));
        assertEquals(Integer.valueOf(200), RequestTracker.getInstance().responseCode(fork.request()));
        assertEquals(1, reported.size());
        assertEquals("200", reported.get(0).get("code"));
    }

    @Test
    public void aRefusedConnectionEndsInFailureStatisticsAndConnectionFailed() throws IOException {
        List<Object> failed = new ArrayList<>();
        center.registerEvent((event, call, args) -> {
            if (event == NetworkEvent.CONNECTION_FAILED) failed.add(args[0]);
        });
        int port;
        // Binding a free port and closing it leaves nothing listening there, so the connect is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Call call = get("http://127.0.0.1:" + port + "/");
        try {
            // The call is expected to throw IOException; only the statistics it leaves behind are
            // checked.
            call.execute().close();
        } catch (IOException expected) {
        }

        CallStat stat = CallAttributes.INSTANCE.getCallStat(com.heytap.nearx.okhttp3.Call.of(call));
        // CONNECTION_FAILED carries the failed socket address as its first argument.
        assertEquals(Arrays.asList(new InetSocketAddress("127.0.0.1", port)), failed);
        assertEquals(Arrays.asList("127.0.0.1"), stat.getCommonStat().getIpList());
        // With no response the protocol stays "HTTP" rather than "HTTP_1_1".
        assertEquals("HTTP", stat.getCommonStat().getProtocol());
        assertTrue(stat.getCommonStat().getErrors().get(0).startsWith("connect 127.0.0.1"));
        assertFalse(stat.getCommonStat().isSuccess() || stat.getHttpStat().getBodySuccess());
        // A failed call is still reported exactly once.
        assertEquals(1, reported.size());
    }
}
