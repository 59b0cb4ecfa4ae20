// Stand-in for the IDE's plug-in descriptor, which only the IntelliJ IDEA host supplies.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public interface IdeaPluginDescriptor {
    PluginId getPluginId();

    String getVersion();
}
