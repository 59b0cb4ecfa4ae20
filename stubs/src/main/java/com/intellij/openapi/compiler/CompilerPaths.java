// Stand-in for the IDE's compiler output locations, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.compiler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

public class CompilerPaths {
    public static VirtualFile getModuleOutputDirectory(Module module, boolean forTests) {
        return null;
    }
}
