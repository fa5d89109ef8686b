// Stand-in for the tracing SDK's Tracer (com.heytap.trace); the network code only passes it on.
package com.heytap.trace

class Tracer
