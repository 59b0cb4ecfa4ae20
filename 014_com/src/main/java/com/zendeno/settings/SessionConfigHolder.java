/*
 * Supplies a SessionConfig on demand; SessionProvider asks it on every call.
 */
package com.zendeno.settings;

public interface SessionConfigHolder {
    SessionConfig getSessionConf();
}
