package com.heytap.nearx.cloudconfig

import android.content.Context
import com.heytap.common.Logger
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.api.ConfigService
import com.heytap.nearx.cloudconfig.api.ConfigUrlProvider
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.IFileService
import com.heytap.nearx.cloudconfig.api.StateListener
import com.heytap.nearx.cloudconfig.bean.ConfigDetail
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.condition.MatchConditions
import com.heytap.nearx.cloudconfig.convert.ConfigCallAdapter
import com.heytap.nearx.cloudconfig.convert.ConfigFileProvider
import com.heytap.nearx.cloudconfig.convert.ConfigManifestProvider
import com.heytap.nearx.cloudconfig.convert.ConfigStateDispatcher
import com.heytap.nearx.cloudconfig.convert.ConfigUrl
import com.heytap.nearx.cloudconfig.convert.CountryCodeParamHandler
import com.heytap.nearx.cloudconfig.convert.DynamicAreaHostAdapter
import com.heytap.nearx.cloudconfig.convert.EntityConverter
import com.heytap.nearx.cloudconfig.convert.EntityDbProvider
import com.heytap.nearx.cloudconfig.device.util.ContextUtil
import com.heytap.nearx.cloudconfig.proxy.ProxyManager
import com.heytap.nearx.cloudconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.cloudconfig.service.RuntimeService
import com.heytap.nearx.cloudconfig.storage.CheckUpdateClient
import com.heytap.nearx.cloudconfig.storage.CheckUpdateRequest
import com.heytap.nearx.cloudconfig.storage.ConfigCallback
import com.heytap.nearx.cloudconfig.storage.ConfigUpdater
import com.heytap.nearx.cloudconfig.storage.DownloadSession
import com.heytap.nearx.cloudconfig.storage.LocalConfigStore
import com.heytap.nearx.cloudconfig.storage.UpdateLogic
import com.heytap.nearx.cloudconfig.util.CloudLogger
import com.heytap.nearx.net.HttpClient
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Both aliases name this class, so code written against either name compiles against it.
 */
typealias CloudConfigController = CloudConfigCtrl

typealias ConfigRetrofit = CloudConfigCtrl

/** The cloud-config controller: stores configs, checks the server for new ones, serves them. */
class CloudConfigCtrl @JvmOverloads constructor(
    context: Context,
    private val configUrlProvider: ConfigUrlProvider,
    private val productId: String = "cloudconfig",
    private val env: CloudEnv = CloudEnv.RELEASE,
    @get:JvmName("loggerProperty") val logger: Logger = Logger(),
    private val httpClient: HttpClient = HttpClient(),
    private val region: String = "",
    rootDir: String = "",
    isDebug: Boolean = false
) : ConfigCallback {

    constructor(context: Context, configUrl: String) : this(context, ConfigUrl(configUrl))

    /**
     * Keeps the application context so that this long-lived controller does not hold an Activity.
     */
    private val context: Context = context.applicationContext ?: context

    private val matchConditions = MatchConditions.of(this.context, region)

    /**
     * Properties are initialized top to bottom: matchConditions has to come before store and
     * updater, and store before dispatcher.
     */
    internal val store = LocalConfigStore(this.context, env, productId, rootDir, matchConditions.toString(), logger, isDebug)

    internal val dispatcher = ConfigStateDispatcher(this, store, logger)

    internal val proxyManager = ProxyManager(this)

    private val retryPolicy = DefaultRetryPolicy()

    /**
     * DynamicAreaHostAdapter comes first; entityAdapter asks these factories before the
     * entity-adapter factories.
     */
    private val adapterFactories = CopyOnWriteArrayList<CallAdapter.Factory>(listOf(DynamicAreaHostAdapter.adapterFactory))

    private val entityAdapterFactories = CopyOnWriteArrayList<EntityAdapter.Factory>(listOf(ConfigCallAdapter.getFactory()))

    /**
     * Tried in order, and the first non-null converter wins.
     */
    private val converterFactories = listOf(EntityConverter.CONVERTER_FACTORY, EntityConverter.DEFAULT_FACTORY)

    private val providers = ConcurrentHashMap<String, EntityProvider<*>>()

    /** Config ids registered with a service, with the number given (the config type when 1..3). */
    private val registered = ConcurrentHashMap<String, Int>()

    /**
     * Becomes true only at the end of init, after stored configs are loaded and their providers
     * built.
     */
    private val initialized = AtomicBoolean(false)

    private val loadedOnce = AtomicBoolean(false)

    /**
     * The only classes getService can return; any other class gives null.
     */
    private val services: Map<Class<*>, Any> = mapOf(
        HttpClient::class.java to httpClient,
        ConfigService::class.java to object : ConfigService {
            override fun checkUpdateUrl(): String = configUrlProvider.getConfigUrl()
        },
        RuntimeService::class.java to object : RuntimeService {}
    )

    private val updateLogic = object : UpdateLogic {
        override fun newDownloadSession(item: ConfigItem) = DownloadSession(item)

        override fun recordStat(context: Context, categoryId: String, eventId: String, map: Map<String, String>) =
            recordCustomEvent(context, categoryId, eventId, map)

        override fun handleException(msg: String, e: Throwable) = onError(msg, e)
    }

    /**
     * The signature key is the test key only in a test environment.
     */
    private val updater = ConfigUpdater(
        store, logger, dispatcher, httpClient,
        object : com.heytap.nearx.cloudconfig.api.AreaHost {
            override fun host(): String? = configUrlProvider.getConfigUrl()
        },
        retryPolicy,
        CheckUpdateRequest(CheckUpdateClient(httpClient, logger, productId, matchConditions)),
        if (env.isTest()) TestEnv.cloudConfigSignatureKey() else "",
        updateLogic
    )

    /**
     * Runs after every property above is initialized; the dispatcher gets the stored configs
     * before any provider is built, because newEntityProvider reads their traces.
     */
    init {
        CloudLogger.setLogger(logger)
        retryPolicy.init(this, this.context, emptyMap())
        configUrlProvider.onAttach(this)
        proxyManager.addAnnotationParser(CountryCodeParamHandler.getFactory())
        val local = store.getLocalConfigs()
        dispatcher.onCacheConfigLoaded(local.toMutableList())
        // Stored configs get their providers at start, using the type recorded with them.
        local.forEach { newEntityProvider(it.configId, it.version) }
        initialized.set(true)
        logger.i("CloudConfig", "local configs: $local, check-update url: ${configUrlProvider.getConfigUrl()}")
    }

    // ---- entry points ----

    /** Asks the server for new versions of [ids] (by default every config known here); runs in the background. */
    @JvmOverloads
    fun checkUpdate(ids: List<String> = (dispatcher.configIdList + registered.keys).distinct()): Boolean =
        updater.requestUpdate(context, ids)

    /** The service [service] reading its registered config ([configId] overrides it). */
    @JvmOverloads
    fun <T : Any> create(service: Class<T>, configId: String? = null): T = proxyManager.createService(service, configId)

    /** Ties [service] to the config [configId]; [version] is the config type when it is 1..3. */
    fun registerService(service: Class<*>, configId: String, version: Int) {
        // putIfAbsent keeps the first number registered for an id, but proxyManager still receives
        // every registration.
        registered.putIfAbsent(configId, version)
        proxyManager.registerService(service, configId, version)
    }

    fun addStateListener(stateListener: StateListener) = dispatcher.addStateListener(stateListener)

    fun fileService(): IFileService = proxyManager.api

    // ---- what the library's parts ask of the controller ----

    fun logger(): Logger = logger

    fun getLogger(): Logger? = logger

    fun regionCode(): String = region

    fun appContext(): Context = context

    val isNetworkAvailable: Boolean
        get() = ContextUtil.getNetWorkType(context) != "UNKNOWN"

    fun isInitialized(): Boolean = initialized.get()

    fun hasLoadedOnce(): Boolean = loadedOnce.get()

    fun configTrace(code: String): ConfigTrace = dispatcher[code]

    fun entityAdapter(returnType: Type, annotations: Array<Annotation>): EntityAdapter<*, *> {
        // kotlin.Annotation is java.lang.annotation.Annotation on the JVM, so this cast holds.
        @Suppress("UNCHECKED_CAST")
        val javaAnnotations = annotations as Array<java.lang.annotation.Annotation>
        // Call-adapter factories are asked first, and only a result that is an EntityAdapter is
        // taken; with no match at all this throws.
        for (factory in adapterFactories) {
            val adapter = factory.get(returnType, javaAnnotations, this)
            if (adapter is EntityAdapter<*, *>) return adapter
        }
        for (factory in entityAdapterFactories) {
            factory.create(returnType, annotations, this)?.let { return it }
        }
        throw IllegalArgumentException("no entity adapter for $returnType")
    }

    fun <T> entityConverter(inType: Class<T>, outType: Type, annotations: Array<Annotation>?): Converter<T, Any>? =
        converterFactories.firstNotNullOfOrNull { it.createConverter<T, Any>(this, inType, outType) }

    /** The provider of [configCode]'s entities for config [type] (0: the traced type). */
    fun newEntityProvider(configCode: String, type: Int): EntityProvider<*> {
        // A cached provider is returned whatever type is asked for.
        providers[configCode]?.let { return it }
        val trace = configTrace(configCode)
        // A type of 0 falls back to the version in the config's trace.
        val known = if (type != 0) type else trace.version
        // Example: type 0, trace version 5 and registered 2 give the file provider; with no known
        // type anywhere the database provider is used.
        val kind = if (known in 1..3) known else registered[configCode]?.takeIf { it in 1..3 } ?: 1
        val provider: EntityProvider<*> = when (kind) {
            2 -> ConfigFileProvider(trace)
            3 -> ConfigManifestProvider(trace)
            else -> EntityDbProvider(context, trace)
        }
        // Cached only when the type is known to be 1..3; otherwise every call builds and attaches
        // a new provider.
        if (known in 1..3) {
            // When another thread cached a provider first, that one is returned and this one is
            // never attached.
            providers.putIfAbsent(configCode, provider)?.let { return it }
        }
        proxyManager.api.attachProvider(provider)
        return provider
    }

    // ---- the second front end's controller ----

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(clazz: Class<T>): T? = services[clazz] as T?

    fun onError(msg: String, e: Throwable) {
        logger.e("CloudConfig", msg, e)
    }

    fun isTestEnv(): Boolean = env.isTest()

    fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        logger.i("CloudConfigStat", "[$categoryId/$eventId] $map")
    }

    fun reportConfigStatus(beginCode: Int, configId: String, endCode: Int) {
        logger.i("CloudConfigStat", "config $configId: $beginCode -> $endCode")
    }

    // ---- the dispatcher's callback ----

    override fun onConfigNewVersion(configId: String, version: Int, configVersion: Int) {
        logger.d("CloudConfig", "new version of $configId: $configVersion (type $version)")
    }

    override fun onConfigUpdated(detail: ConfigDetail) {
        // Set on an update or on an error, so it marks that a first attempt finished, not that it
        // succeeded.
        loadedOnce.set(true)
        // Builds the provider from the delivered type when none is cached yet.
        newEntityProvider(detail.configId, detail.version)
            .onConfigChanged(detail.configId, detail.configVersion, configTrace(detail.configId).configPath)
    }

    override fun onError(e: Throwable) {
        loadedOnce.set(true)
        // When the message is null, toString is used instead.
        retryPolicy.onRequestFailed(e.message ?: e.toString())
    }
}
