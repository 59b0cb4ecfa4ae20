/*
 * Proxy view of one attachable VM entry, exposing its id and display name.
 */
package com.zendeno.attach.proxy.attach;

public interface AttachType {

    String id();

    String displayName();

}
