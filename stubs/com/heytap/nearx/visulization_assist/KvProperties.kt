// Stand-in for the key/value properties of the visualisation SDK (com.heytap.nearx.visulization_assist).
package com.heytap.nearx.visulization_assist

class KvProperties
