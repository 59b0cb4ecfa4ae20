// Stand-in for the installer runtime's com.install4j.runtime.alert.MacosAlert (not the real product): only the members this project calls.
package com.install4j.runtime.alert;

/**
 * The alert on macOS; here it is the same Swing dialog as everywhere.
 */
public class MacosAlert<T> extends Alert<T> {

    public MacosAlert() {
    }
}
