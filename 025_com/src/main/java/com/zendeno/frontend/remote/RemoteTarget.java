package com.zendeno.frontend.remote;

/**
 * A machine or container an attach session can connect to. Its id keys the settings saved per
 * target.
 */
public interface RemoteTarget {
    String getId();
}
