// Stand-in for the IDE's settings editor base class, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public abstract class SettingsEditor<Settings> {
    private JComponent component;

    protected abstract void resetEditorFrom(Settings settings);

    protected abstract void applyEditorTo(Settings settings) throws ConfigurationException;

    protected abstract JComponent createEditor();

    protected abstract void disposeEditor();

    public JComponent getComponent() {
        if (component == null) {
            component = createEditor();
        }
        return component;
    }
}
