package com.appcleaner.applock.msg_style;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.brilavan.ad.common.ADSourceParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.oppo.adapter.OppoAdapter;
import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.pay.oppo.agents.OppoAgent;
import com.brilavan.pay.oppo.agents.OppoApplicationAgent;
import com.heytap.common.Logger;
import com.heytap.common.NetworkEvent;
import com.heytap.common.api.DeviceInfo;
import com.heytap.httpdns.HttpDnsDao;
import com.heytap.httpdns.HttpDnsManager;
import com.heytap.httpdns.allnet.AllnetDnsConfig;
import com.heytap.httpdns.env.DnsConfig;
import com.heytap.httpdns.env.DnsEnvironment;
import com.heytap.ipswitcher.IpSwitcher;
import com.heytap.ipswitcher.IpSwitcherApi;
import com.heytap.nearx.cloudconfig.CloudConfigCtrl;
import com.heytap.nearx.cloudconfig.manager.CloudConfigManager;
import com.heytap.nearx.okhttp3.EventListenerBridge;
import com.heytap.nearx.taphttp.core.HeyCenter;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.heytap.nearx.taphttp.statitics.StatisticCallback;
import com.heytap.okhttp.stats.StatEventListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.httpdns.IpInfo;
import unnamed.LoginSwitch;

/** The app's launcher: sets the channel layers going as the app's frameworks do at launch. */
public class LauncherActivity extends Activity {
    private static final String TAG = "Launcher";
    private CloudConfigCtrl cloudConfigCtrl;
    private HeyCenter heyCenter;
    private HttpDnsDao httpDnsDao;
    private HttpDnsManager httpDnsManager;
    private OppoAdapter adAdapter;
    private IpSwitcher ipSwitcher;
    private OkHttpClient okHttpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CoreManager gets the application and this activity before any other layer is started.
        CoreManager.getInstance().init(getApplication(), this);
        // Must run before startHttpDns: startIpSwitcher hands cloudConfigCtrl to the switcher,
        // which would otherwise get null.
        startCloudConfig();
        startHttpDns();
        startPay();
        startAds();
        Log.i(TAG, "started " + getPackageName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        PayManager.getInstance().onResume(this);
        // adAdapter is set only by startAds; the check keeps onResume from failing when it has not
        // run.
        if (adAdapter != null) adAdapter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PayManager.getInstance().onPause(this);
    }

    private void startPay() {
        PayManagerImpl.getInstance().setContext(this);
        OppoAgent agent = new OppoAgent();
        boolean inited = agent.init(this);
        CoreManager.getInstance().onMMCResult(0);
        Log.i(TAG, "pay agent " + agent.getPayType() + " inited " + inited + ", store SDK up " + OppoApplicationAgent.sOpInit
                + ", login switch " + LoginSwitch.loginOpen() + ", second pay " + PayManagerImpl.getInstance().getSecondPay());
    }

    public CloudConfigCtrl getCloudConfigCtrl() {
        return cloudConfigCtrl;
    }

    /**
     * The controller's URL comes from the manifest; it is "" when the entry is missing.
     */
    private void startCloudConfig() {
        // Installs the cloud-config crash catcher, with the SDK version CheckUpdateClient sends.
        CloudConfigManager.Companion.init(getApplicationContext(), "2.3.3");
        String url = setting("cloudconfig_url");
        cloudConfigCtrl = new CloudConfigCtrl(this, url);
        cloudConfigCtrl.checkUpdate();
        Log.i(TAG, "cloud config: crash catcher set (version " + CloudConfigManager.Companion.getInstance().getVersion()
                + "), controller on " + url + ", update requested");
    }

    /**
     * DeviceInfo, StatisticCallback and HttpStatHelper are registered before startIpSwitcher,
     * which reads HttpStatHelper back from heyCenter.
     */
    private void startHttpDns() {
        Logger logger = new Logger();
        heyCenter = new HeyCenter(getApplicationContext(), logger);
        String appId = setting("ad_app_id");
        heyCenter.regComponent(DeviceInfo.class, new DeviceInfo(getApplicationContext(), appId));
        StatisticCallback statistics = (context, appCode, category, eventId, map) ->
                Log.i("Statistics", "event " + appCode + "/" + category + "/" + eventId + " " + map);
        heyCenter.regComponent(StatisticCallback.class, statistics);
        heyCenter.regComponent(HttpStatHelper.class, new HttpStatHelper(getApplicationContext(), statistics, logger));
        String server = setting("httpdns_server");
        String version;
        try {
            // versionName may be null; both null and a missing package end up as "" in DnsConfig.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        DnsConfig dnsConfig = new DnsConfig(true, true, Collections.<String>emptyList(), appId,
                version == null ? "" : version, "CN");
        httpDnsDao = HttpDnsDao.DaoProvider.getInstance(getApplicationContext(), logger, "", "");
        // The IP switcher's interceptor goes before HTTP DNS's, so it also reorders HTTP DNS answers.
        startIpSwitcher();
        // Created after startIpSwitcher, whose event handler reads this field only when an event
        // fires; an event before this line would find it null.
        httpDnsManager = new HttpDnsManager(heyCenter, new DnsEnvironment("CN", server), dnsConfig,
                new AllnetDnsConfig(), httpDnsDao, getSharedPreferences("httpdns", MODE_PRIVATE), null, null);
        httpDnsManager.refreshDns(false, false);
        Log.i(TAG, "http dns started with server " + server);
    }

    public HeyCenter getHeyCenter() {
        return heyCenter;
    }

    public HttpDnsDao getHttpDnsDao() {
        return httpDnsDao;
    }

    public HttpDnsManager getHttpDnsManager() {
        return httpDnsManager;
    }

    private void startAds() {
        adAdapter = new OppoAdapter();
        SDKManager.getInstance().init(getApplication(), adAdapter);
        adAdapter.init(this);
        String appId = setting("ad_app_id");
        adAdapter.loadAdSource(new ADSourceParam(appId));
        Log.i(TAG, "ads: adapter " + adAdapter.getName() + " started, ad SDK app id " + appId);
    }

    public OppoAdapter getAdAdapter() {
        return adAdapter;
    }

    /**
     * Needs cloudConfigCtrl and heyCenter already set, and runs before httpDnsManager exists.
     */
    private void startIpSwitcher() {
        ipSwitcher = (IpSwitcher) IpSwitcherApi.Factory.create();
        ipSwitcher.init(cloudConfigCtrl, heyCenter, getPackageName());
        ipSwitcher.registerInterceptors(heyCenter);
        HttpStatHelper statHelper = heyCenter.getComponent(HttpStatHelper.class);
        okHttpClient = new OkHttpClient.Builder()
                .dns(host -> {
                    List<InetAddress> addresses = new ArrayList<>();
                    for (IpInfo info : heyCenter.lookup(host, null).getIpList()) {
                        for (InetAddress address : info.getInetAddressList()) addresses.add(InetAddress.getByAddress(host, address.getAddress()));
                    }
                    return addresses;
                })
                .addNetworkInterceptor(chain -> {
                    String url = chain.request().url().toString();
                    Request.Builder request = chain.request().newBuilder();
                    for (Map.Entry<String, String> header : heyCenter.requestHeaders(url).entrySet()) request.header(header.getKey(), header.getValue());
                    Response response = chain.proceed(request.build());
                    heyCenter.handleResponseHeaders(url, response::header);
                    return response;
                })
                .eventListenerFactory(EventListenerBridge.factory(
                        () -> new StatEventListener(null, heyCenter.getEventDispatcher(), statHelper)))
                .build();
        // The lookups above carry no port (HTTP DNS answers them as port 80), so neither do the marks.
        heyCenter.registerEvent((event, call, args) -> {
            // args[0] must be an InetSocketAddress; getAddress() is null for an unresolved one,
            // which would throw below.
            if (event == NetworkEvent.CONNECTION_END || event == NetworkEvent.CONNECTION_FAILED) {
                InetSocketAddress address = (InetSocketAddress) args[0];
                boolean ok = event == NetworkEvent.CONNECTION_END;
                // On success the error text is ""; on failure it is args[2] as text, and "null"
                // when that is null.
                httpDnsManager.markIpResult(address.getHostString(), null, address.getAddress().getHostAddress(), ok, ok ? "" : String.valueOf(args[2]));
            }
        });
        Log.i(TAG, "ip switcher: strategy config requested, lookup interceptor and OkHttp statistics set");
    }

    public IpSwitcher getIpSwitcher() {
        return ipSwitcher;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** A setting from the manifest's meta-data, or "" when it is missing. */
    String setting(String name) {
        try {
            // metaData is null when the manifest has no meta-data at all; the check below handles
            // that.
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A numeric value (such as the ad app id) is stored as a number: read it as text.
            Object value = meta == null ? null : meta.get(name);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
