// Stand-in for the IDE's class loader of a plug-in, which only the IntelliJ IDEA host supplies.
package com.intellij.ide.plugins.cl;

import com.intellij.openapi.extensions.PluginId;

public class PluginClassLoader extends ClassLoader {
    private final PluginId pluginId;

    public PluginClassLoader(ClassLoader parent, PluginId pluginId) {
        super(parent);
        this.pluginId = pluginId;
    }

    public PluginId getPluginId() {
        return pluginId;
    }
}
