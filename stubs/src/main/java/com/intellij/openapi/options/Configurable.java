// Stand-in for the IDE's settings page, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
    String getDisplayName();

    String getHelpTopic();

    JComponent createComponent();

    boolean isModified();

    void apply() throws ConfigurationException;

    void reset();

    void disposeUIResources();

    /** Marks a settings page that scrolls its content itself. */
    interface NoScroll {
    }
}
