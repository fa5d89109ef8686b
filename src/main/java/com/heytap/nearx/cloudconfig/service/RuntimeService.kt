package com.heytap.nearx.cloudconfig.service

/** The controller's runtime (context, network state), as a service of its registry. */
interface RuntimeService
