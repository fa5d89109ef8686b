package com.heytap.nearx.cloudconfig.convert

/**
 * These are aliases only; each name is the same type as its target.
 */
internal typealias CoreEntityProvider = EntityDbProvider

typealias FileEntityProvider = ConfigFileProvider

typealias FileHandleProvider = ConfigManifestProvider
