package com.heytap.ipswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.heytap.common.Logger;
import com.heytap.common.NetworkEvent;
import com.heytap.common.bean.DnsResponse;
import com.heytap.common.event.CallInfo;
import com.heytap.ipswitcher.address.AddressSorter;
import com.heytap.ipswitcher.address.IpAddressSorter;
import com.heytap.nearx.cloudconfig.CloudConfigCtrl;
import com.heytap.nearx.taphttp.core.HeyCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import configserver.ConfigServer;
import kotlin.Unit;
import okhttp3.httpdns.IpInfo;

/**
 * Drives IpSwitcher through a HeyCenter whose lookup chain ends in a fixed four-entry answer, and
 * collects the "IPv6 StatHandler" log lines it emits.
 */
@RunWith(RobolectricTestRunner.class)
public class IpSwitcherTest {
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final HeyCenter center = new HeyCenter(RuntimeEnvironment.getApplication(), new Logger((level, tag, msg) -> {
        if (tag.equals("IPv6 StatHandler")) lines.add(msg);
        // Logger takes a Kotlin function type, so the Java lambda has to return Unit.INSTANCE.
        return Unit.INSTANCE;
    }));
    private final CallInfo call = new CallInfo() {};

    private IpSwitcher start(String configUrl) {
        IpSwitcher switcher = (IpSwitcher) IpSwitcherApi.Factory.create();
        switcher.registerInterceptors(center);
        // Stands for HTTP DNS: answers after the switcher's interceptor.
        center.addLookupInterceptors(chain -> new DnsResponse(Arrays.asList(
                ip("10.0.0.1", 0, "10.0.0.1"), ip("::1", 50, "::1"), ip("10.0.0.2", 50), ip("10.0.0.3", 10, "::2", "10.0.0.3"))));
        switcher.init(new CloudConfigCtrl(RuntimeEnvironment.getApplication(), configUrl), center, "product");
        return switcher;
    }

    private static IpInfo ip(String ip, int weight, String... addresses) throws RuntimeException {
        IpInfo info = new IpInfo();
        info.setHost("a.test");
        info.setIp(ip);
        info.setWeight(weight);
        try {
            List<InetAddress> list = new ArrayList<>();
            for (String a : addresses) list.add(InetAddress.getByName(a));
            if (!list.isEmpty()) info.setInetAddressList(new CopyOnWriteArrayList<>(list));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return info;
    }

    private static List<String> ips(DnsResponse response) {
        List<String> ips = new ArrayList<>();
        // Formats each entry as "ip@address". Java prints IPv6 in full, so ::1 shows as
        // "::1@0:0:0:0:0:0:0:1".
        for (IpInfo info : response.getIpList()) ips.add(info.getIp() + "@" + info.getInetAddress().getHostAddress());
        return ips;
    }

    @Test
    public void beforeAnyConfigTheDefaultsHoldAndAFailedConnectionLowersTheWeightOnce() {
        // The config URL here serves nothing, so only the defaults apply: strategy "default" and
        // weight 0.
        IpSwitcher switcher = start("http://127.0.0.1:9/checkUpdate");
        assertEquals("default", switcher.getStrategy("a.test"));
        assertEquals(0, switcher.getIpWeight("::1"));

        center.getEventDispatcher().dispatch(NetworkEvent.CONNECTION_START, call, new InetSocketAddress("::1", 443));
        center.getEventDispatcher().dispatch(NetworkEvent.CONNECTION_FAILED, call, new InetSocketAddress("::1", 443), "refused");

        // The weight is keyed by the full printed form, so "::1" must be looked up as
        // "0:0:0:0:0:0:0:1". One start/failed pair lowers it by 100 once.
        assertEquals(-100, switcher.getIpWeight("0:0:0:0:0:0:0:1"));
        // An unknown or empty address weighs 0.
        assertEquals(0, switcher.getIpWeight(""));
        // Exactly one stat line is expected for the failure: event 10002 with host and address.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("event 10002,value \\{host=.+, address=0:0:0:0:0:0:0:1}"));
    }

    @Test
    public void theLookupIsReorderedByWeightAndEntriesWithoutAddressesDropped() throws Exception {
        IpSwitcher switcher = start("http://127.0.0.1:9/checkUpdate");
        DnsResponse response = center.lookup("a.test", 443);
        assertEquals(100, response.getWeight());
        assertTrue(response.getSorter() instanceof IpAddressSorter);
        // weight 0 goes last; 10.0.0.2 has no address; IPv6 first within an entry
        List<String> order = ips(response);
        assertEquals("10.0.0.1@10.0.0.1", order.get(2));
        assertTrue(order.containsAll(Arrays.asList("::1@0:0:0:0:0:0:0:1", "10.0.0.3@0:0:0:0:0:0:0:2")));

        center.getEventDispatcher().dispatch(NetworkEvent.CONNECTION_FAILED, call, new InetSocketAddress("::1", 443));
        // ::1 now weighs 0 like 10.0.0.1: both keep the answer's order after the weighted one
        assertEquals(Arrays.asList("10.0.0.3@0:0:0:0:0:0:0:2", "10.0.0.1@10.0.0.1", "::1@0:0:0:0:0:0:0:1"),
                ips(center.lookup("a.test", 443)));
    }

    @Test
    public void theStrategyConfigChoosesTheAddressesAndWeights() throws Exception {
        File folder = Files.createTempDirectory("configs").toFile();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "ip_switch_strategy@1.db"), null);
        StringBuilder columns = new StringBuilder("data1 TEXT");
        for (int i = 2; i <= 20; i++) columns.append(", data").append(i).append(" TEXT");
        db.execSQL("CREATE TABLE CoreEntity (" + columns + ")");
        // A host row uses data1 = host and data2 = strategy. The weight rows below use data3 = ip
        // and data4 = weight.
        db.execSQL("INSERT INTO CoreEntity (data1, data2) VALUES (?, ?)", new Object[]{"a.test", "ipv6"});
        // 10.0.0.1 weighs 500; the others weigh 0, so the weighted pick is always 10.0.0.1
        for (Object[] row : new Object[][]{{"10.0.0.1", "500"}, {"::1", "-50"}, {"10.0.0.3", "-10"}}) {
            db.execSQL("INSERT INTO CoreEntity (data3, data4) VALUES (?, ?)", row);
        }
        db.close();
        try (ConfigServer server = new ConfigServer(folder)) {
            IpSwitcher switcher = start("http://127.0.0.1:" + server.getPort() + "/checkUpdate");
            // The config arrives asynchronously, so this polls every 100 ms for up to about 10 s.
            for (int i = 0; i < 100 && switcher.getStrategy("a.test").equals("default"); i++) Thread.sleep(100);
            assertEquals("ipv6", switcher.getStrategy("a.test"));
            // Once a config is loaded, a host without a row gets "" instead of "default".
            assertEquals("", switcher.getStrategy("b.test"));
            assertEquals(500, switcher.getIpWeight("10.0.0.1"));

            // ipv6 keeps only IPv6 addresses: the IPv4-only entry is dropped
            DnsResponse response = center.lookup("a.test", 443);
            assertEquals(100, response.getWeight());
            assertEquals(2, ips(response).size());
            assertTrue(ips(response).containsAll(Arrays.asList("::1@0:0:0:0:0:0:0:1", "10.0.0.3@0:0:0:0:0:0:0:2")));
            // no strategy for the host: a miss, every address kept
            DnsResponse miss = center.lookup("b.test", 443);
            assertEquals(120, miss.getWeight());
            assertEquals("10.0.0.1@10.0.0.1", ips(miss).get(0));
        }
    }

    @Test
    public void sortersPutIpv6FirstThenByBytesAndKeepOnlyTheirFamily() throws Exception {
        List<InetAddress> in = new ArrayList<>();
        for (String a : new String[]{"10.0.0.9", "::2", "10.0.0.10", "::1"}) in.add(InetAddress.getByName(a));
        List<InetAddress> copy = new ArrayList<>(in);
        assertEquals(Arrays.asList(in.get(3), in.get(1), in.get(0), in.get(2)), new IpAddressSorter().sortAddresses(in));
        // The sorter returns a new order and leaves its input list unchanged.
        assertEquals(copy, in);
        assertEquals(Arrays.asList(in.get(0), in.get(2)), AddressSorter.ResolverProvider.create("ipv4").sortAddresses(in));
        assertEquals(Arrays.asList(in.get(3), in.get(1)), AddressSorter.ResolverProvider.create("ipv6").sortAddresses(in));
        // An empty strategy name falls back to the sorter that keeps every family.
        assertTrue(AddressSorter.ResolverProvider.create("") instanceof IpAddressSorter);
    }
}
