// Stand-in for the IDE's module root settings, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;

import java.util.Map;
import java.util.WeakHashMap;

public class ModuleRootManager {
    private static final Map<Module, ModuleRootManager> MANAGERS = new WeakHashMap<>();
    private Sdk sdk;

    public static synchronized ModuleRootManager getInstance(Module module) {
        return MANAGERS.computeIfAbsent(module, m -> new ModuleRootManager());
    }

    public Sdk getSdk() {
        return sdk;
    }
}
