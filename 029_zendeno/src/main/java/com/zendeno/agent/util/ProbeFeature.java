package com.zendeno.agent.util;

/**
 * The library support an interception belongs to, for probes that intercept several protocol
 * versions of one library: the Netty HTTP probe's HTTP/1 decoder and encoder hooks and its HTTP/2
 * frame hooks. Interceptions without a feature belong to the probe as a whole.
 */
public enum ProbeFeature {
    NETTY_HTTP1,
    NETTY_HTTP2
}
