// Stand-in for the IDE's factory of process proxies, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaCommandLine;

public class ProcessProxyFactory {
    private static final ProcessProxyFactory INSTANCE = new ProcessProxyFactory();

    public static ProcessProxyFactory getInstance() {
        return INSTANCE;
    }

    /** The host adds its proxy agent to the command line; without the host there is no proxy. */
    public ProcessProxy createCommandLineProxy(JavaCommandLine javaCmdLine) throws ExecutionException {
        return null;
    }
}
