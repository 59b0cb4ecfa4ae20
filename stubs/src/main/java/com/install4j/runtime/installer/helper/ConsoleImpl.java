// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.ConsoleImpl (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper;

/**
 * The console under its older package name: a plain text console on standard input and output.
 */
public class ConsoleImpl extends com.install4j.runtime.installer.helper.console.ConsoleImpl {

    private static ConsoleImpl instance;

    protected ConsoleImpl() {
    }

    public static synchronized ConsoleImpl getInstance() {
        if (instance == null) {
            instance = new ConsoleImpl();
        }
        return instance;
    }
}
