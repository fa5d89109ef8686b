/*
 * Defines the callable form of one proxied interface method and the factory that builds it. create
 * rejects return types containing type variables or wildcards, and void returns, then builds
 * RequestParams and wraps them in an AdaptedServiceMethod. Because ProxyManager caches the result,
 * these checks run once for each Method.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.RequestParams
import com.heytap.nearx.cloudconfig.util.StringHasher
import java.io.IOException
import java.lang.reflect.Method
import java.lang.reflect.Type

/**
 * 代理接口方法的调用抽象
 */
abstract class ServiceMethod<T> {

    @Throws(IOException::class)
    abstract operator fun invoke(env: String?, args: Array<Any>): T?

    companion object {

        fun <T> create(cloudConfigCtrl: CloudConfigCtrl, method: Method): ServiceMethod<T> {
            val returnType: Type = method.genericReturnType
            if (StringHasher.hasUnresolvableType(returnType)) {
                throw IllegalArgumentException(
                    "Method "
                            + method
                            + " return type must not include a type variable or wildcard: "
                            + returnType
                )
            }
            // The identity check matches only primitive void. The boxed java.lang.Void is a
            // different Class object and is not rejected here.
            if (returnType === Void.TYPE) {
                throw IllegalArgumentException(
                    method.toString() + " : Service methods cannot return void."
                )
            }
            val requestParams = RequestParams.create<T>(cloudConfigCtrl, method)
            // The adapter's result type is fixed to Any, and only the return type T comes from the
            // caller.
            return AdaptedServiceMethod.create<Any, T>(cloudConfigCtrl, method, requestParams)
        }
    }
}
