// Stand-in for the IDE's application, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;

import javax.swing.SwingUtilities;

public class Application {
    public synchronized <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }
}
