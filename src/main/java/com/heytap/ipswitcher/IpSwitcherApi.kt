/*
 * Public contract for the IP switcher: create() returns an IpSwitcher, which callers then set up
 * with init and registerInterceptors. IpRouter supplies weights and host strategies and records
 * failed IPs.
 */
package com.heytap.ipswitcher

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter

public interface IpSwitcherApi {

    public companion object Factory {

        public fun create(): IpSwitcherApi {
            return IpSwitcher()
        }
    }

    public fun init(cloudConfigCtrl: CloudConfigCtrl, heytapCenter: HeyCenter, productId: String)

    public fun registerInterceptors(heytapCenter: HeyCenter)

    public interface IpRouter {
        public fun getWeight(ip: String): Int
        public fun getStrategy(hostName: String, forceLoad: Boolean): String
        public fun markFailed(ip: String)
    }

}
