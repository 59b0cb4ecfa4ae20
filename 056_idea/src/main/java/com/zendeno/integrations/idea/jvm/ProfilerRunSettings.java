/*
 * Keeps the JVM home chosen for a profiling run and, when it is blank, fills it from the first
 * sorted project module that has an SDK, returning it wrapped in a JvmInstall.
 */
package com.zendeno.integrations.idea.jvm;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ModuleRootManager;
import com.zendeno.integrations.idea.runner.ProfilingRunData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProfilerRunSettings extends ProfilingRunData<JvmInstall> {

    /**
     * Stored home path; null or empty means none is chosen yet.
     */
    public String JVM;

    @Override
    @NotNull
    public JvmInstall getState(Sdk sdk) {
        // The sdk argument is ignored. A home that is found is written back to JVM, so later calls
        // skip the search, while a null result leaves it blank and is passed on.
        if (JVM == null || JVM.length() == 0 ) {
            JVM = findJavaHome();
        }
        return new JvmInstall(JVM);
    }

    // Home path of the first module SDK in the current project, if any
    @Nullable
    private String findJavaHome() {
        DataContext ctx = DataManager.getInstance().getDataContext();
        Project project = PlatformDataKeys.PROJECT.getData(ctx);
        for (Module m : ModuleManager.getInstance(project).getSortedModules()) {
            Sdk sdk = ModuleRootManager.getInstance(m).getSdk();
            if (sdk != null) return sdk.getHomePath();
        }
        return null;
    }
}
