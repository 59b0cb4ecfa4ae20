// Stand-in for the installer runtime's com.install4j.runtime.alert.WindowsAlert (not the real product): only the members this project calls.
package com.install4j.runtime.alert;

/**
 * The alert on Windows; here it is the same Swing dialog as everywhere.
 */
public class WindowsAlert<T> extends Alert<T> {

    public WindowsAlert() {
    }
}
