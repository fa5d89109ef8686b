/*
 * Produces implementations of service interfaces. Subtypes of DirectService all receive one lazily
 * created FileService. Every other interface gets a JDK dynamic proxy, and its calls run through a
 * per-Method cache of ServiceMethod objects. The class also keeps a ConfigParser for each
 * registered class and a cache of (config id, version) pairs, which getServiceConfig fills on
 * first lookup and registerService can preset. Annotation parsers are tried in the order they were
 * added.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.CloudEnv
import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.api.DirectService
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.convert.FileService
import com.heytap.nearx.cloudconfig.util.StringHasher
import com.heytap.nearx.cloudconfig.handler.ParameterHandler
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 缓存服务方法、注解解析类与配置解析类，以便能快速生成代理类
 */
internal class ProxyManager(val cloudConfigCtrl: CloudConfigCtrl) : ConfigParser {

    /**
     * Written only inside the synchronized loadServiceMethod. Each Method gets one ServiceMethod,
     * which is reused by every proxy, because env is supplied at call time rather than stored.
     */
    private val methodCache = ConcurrentHashMap<Method, ServiceMethod<*>>()
    /**
     * The first parser whose isSupport accepts an annotation wins, so the order in which parsers
     * are added decides ties.
     */
    private val annotationParsers = CopyOnWriteArrayList<AnnotationParser>()

    /**
     * Built on first access, which happens when a DirectService is requested or api is read
     * directly.
     */
    val api: FileService by lazy {
        FileService(cloudConfigCtrl, cloudConfigCtrl.logger)
    }

    private val configParsers = ConcurrentHashMap<Class<*>, ConfigParser>()

    /**
     * Once a class has an entry, neither getServiceConfig nor registerService replaces it. A
     * registerService call made after the first lookup is therefore only logged.
     */
    private val configServiceCache = ConcurrentHashMap<Class<*>, Pair<String, Int>>()

    /**
     * 生成代理类的方法
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> createService(
        service: Class<T>,
        env: String? = null,
        releaseVersionStatus: Int = 1
    ): T {
        // Runs before either branch, so DirectService types are validated too.
        StringHasher.validateServiceInterface(service)
        // Any interface extending DirectService gets the same FileService instance cast to T. The
        // env argument is captured only by the proxy branch.
        return if (DirectService::class.java.isAssignableFrom(service)) {
            api as T
        } else {
            Proxy.newProxyInstance(
                service.classLoader,
                arrayOf<Class<*>>(service),
                object : InvocationHandler {
                    private val emptyArgs = emptyArray<Any>()

                    override fun invoke(
                        proxy: Any,
                        method: Method,
                        args: Array<Any>?
                    ): Any? {
                        // If the method is a method from Object then defer to normal invocation.
                        return if (method.declaringClass == Any::class.java) {
                            // Object methods such as toString, equals and hashCode run on this
                            // handler object, not on the proxy.
                            method.invoke(this, *(args ?: emptyArgs))
                        } else {
                            // Methods with no parameters receive null args, which is replaced by
                            // the shared empty array. The env captured from createService is
                            // forwarded on every call.
                            loadServiceMethod(method).invoke(env, args ?: emptyArgs)
                        }
                    }
                }) as T
        }
    }


    private fun loadServiceMethod(method: Method): ServiceMethod<*> {
        // The lock makes the lookup and the insert one step, so two threads cannot build two
        // ServiceMethods for the same Method. If create throws, nothing is cached and the next
        // call tries again.
        synchronized(this) {
            var result: ServiceMethod<*>? = methodCache[method]
            if (result == null) {
                result = ServiceMethod.create<Any>(cloudConfigCtrl, method)
                methodCache[method] = result
            }
            return result
        }
    }


    fun <H> getParameterHandler(
        method: Method,
        entityIndex: Int,
        type: Type,
        annotations: Array<Annotation>,
        annotation: Annotation
    ): ParameterHandler<H>? {
        // Returns null when no registered parser supports the annotation.
        return annotationParsers.firstOrNull {
            it.isSupport(annotation)
        }?.parseParamsHandler<H>(cloudConfigCtrl, method, entityIndex, type, annotations, annotation)
    }

    override fun getServiceConfig(service: Class<*>): Pair<String, Int> {
        return if (configServiceCache.containsKey(service)) {
            // No code in this class removes entries, so a key that passes containsKey still has a
            // value here.
            configServiceCache[service]!!
        } else {
            // Classes without a registered parser fall back to ConfigParser.Default.get(), and
            // that result is cached like any other.
            val pair =
                (configParsers[service] ?: ConfigParser.Default.get()).getServiceConfig(service)
            configServiceCache[service] = pair
            pair
        }

    }

    /**
     * 注册配置file解析类
     */
    fun registerParsers(
        configParser: ConfigParser?,
        apiEnv: CloudEnv,
        logger: Logger,
        vararg clazz: Class<*>
    ) {
        configParser?.let {
            clazz.forEach {
                // This only reports the problem. A class whose custom parser yields an empty
                // config code is still registered below.
                if (configParser.getServiceConfig(it).first.isNullOrEmpty()) {
                    StringHasher.reportError(
                        "custom configParser ${it.name} configCode must not be null or empty !!!",
                        apiEnv,
                        logger
                    )
                }
            }
        }
        // A class that already has a parser keeps it, so the first registration wins. A null
        // configParser registers the default parser.
        clazz.filterNot { configParsers.containsKey(it) }
            .forEach {
                configParsers[it] = configParser ?: ConfigParser.Default.get()
            }
    }

    /**
     * 注册注解返回实体解析类
     */
    fun addAnnotationParser(annotationParser: AnnotationParser) {
        // Duplicates, as judged by equals, are skipped so that no parser is consulted twice.
        if (!annotationParsers.contains(annotationParser)) {
            annotationParsers.add(annotationParser)
        }
    }

    /**
     * 用来注册服务类与configCode的关系
     */
    fun registerService(service: Class<*>, configId: String, version: Int) {
        // The first pair registered for a service is kept. Later calls only log the existing pair.
        if (!configServiceCache.containsKey(service)) {
            configServiceCache[service] = Pair(configId, version)
        } else {
            cloudConfigCtrl.logger.d(
                "ProxyManager",
                "you have already registered $service, ${configServiceCache[service]}"
            )
        }
    }

}
