// Stand-in for the jclasslib library's BrowserServices (not served): only the members this project calls.
package org.gjt.jclasslib.browser;

import javax.swing.Action;

import org.gjt.jclasslib.structures.ClassFile;

/**
 * What the host of a {@link BrowserComponent} gives it: the class file to show, the history
 * actions it enables and disables, and the handling of links. Hosts name the history actions
 * either getBackwardAction/getForwardAction or getActionBackward/getActionForward; either works.
 */
public interface BrowserServices {

    /** The class file the browser shows after its next {@link BrowserComponent#reset()}. */
    ClassFile getClassFile();

    /** Called when the browser gets the focus. */
    void activate();

    default Action getBackwardAction() {
        return getActionBackward();
    }

    default Action getForwardAction() {
        return getActionForward();
    }

    default Action getActionBackward() {
        return null;
    }

    default Action getActionForward() {
        return null;
    }

    /** Opens another class file; only called when {@link #canOpenClassFiles()} is true. */
    default void openClassFile(String className, org.gjt.jclasslib.browser.config.BrowserPath browserPath) {
    }

    /** The same, for hosts that take the older browser path class. */
    default void openClassFile(String className, org.gjt.jclasslib.browser.config.window.BrowserPath browserPath) {
        openClassFile(className, (org.gjt.jclasslib.browser.config.BrowserPath) browserPath);
    }

    boolean canOpenClassFiles();

    /** Shows a web page, for example the JVM specification's section on an instruction. */
    void showURL(String url);

    default boolean canSaveClassFiles() {
        return false;
    }

    /** Called when the shown class file was changed in the browser. */
    default void modified() {
    }
}
