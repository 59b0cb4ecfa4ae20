// Stand-in for the IDE's plug-in registry, which only the IntelliJ IDEA host supplies.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {
    private static final Map<PluginId, IdeaPluginDescriptor> PLUGINS = new ConcurrentHashMap<>();

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return id == null ? null : PLUGINS.get(id);
    }

    public static void register(IdeaPluginDescriptor descriptor) {
        PLUGINS.put(descriptor.getPluginId(), descriptor);
    }
}
