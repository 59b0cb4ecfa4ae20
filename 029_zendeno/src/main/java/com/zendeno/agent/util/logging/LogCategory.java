package com.zendeno.agent.util.logging;

/**
 * The agent's log sub-systems. COMMON is always logged up to the debug level; the others only when
 * their mask bit is set in the sub-systems the native agent reports (see {@link MessageUtil#isLogged}).
 */
public enum LogCategory {
    COMMON,
    PROBES,
    MBEAN;

    public int getMask() {
        return 1 << ordinal();
    }
}
