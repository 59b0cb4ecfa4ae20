// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.comm.ExecutionContext (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper.comm;

/**
 * With which privileges an action runs.
 */
public enum ExecutionContext {
    MAXIMUM
}
