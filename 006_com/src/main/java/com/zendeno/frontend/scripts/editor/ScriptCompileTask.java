/*
 * Background task run by ScriptCompiler.compile under a wait dialog; it compiles the script text
 * into a freshly named class in the shared temporary directory. The result is passed back only
 * through holder.className, which compile then caches, so call returns null.
 */
package com.zendeno.frontend.scripts.editor;

import com.zendeno.core.comm.response.LoadInfo;

import java.util.concurrent.Callable;

class ScriptCompileTask implements Callable {
    final ScriptCompiler holder;

    final String scriptName;

    ScriptCompileTask(ScriptCompiler holder, String scriptName) {
        this.holder = holder;
        this.scriptName = scriptName;
    }

    @Override
    public Object call() throws Exception {
        // create temporary directory to hold compiled script class
        ScriptCompiler.ensureTempDir();

        com.zendeno.script.ScriptCompiler compiler;
        compiler = new com.zendeno.script.ScriptCompiler(
            holder.scope, ScriptCompiler.tempDir
        );
        // Compiled output is also copied to the Java home of the session scope.
        compiler.copyOutputTo(holder.scope.getJavaHome());

        // Pre-increment gives each compilation a new class name, e.g. __ZendeNo_ViewScript_1,
        // then __ZendeNo_ViewScript_2.
        holder.className = "__ZendeNo_" + ScriptCompiler.VIEW_SCRIPT + "_" + ++ScriptCompiler.counter;
        LoadInfo loadInfo = holder.frontend.getSessionControl().getLoadInfo();

        // The snapshot name comes from the current load info, falling back to the scope's own name
        // when nothing is loaded.
        String snapshotName;
        if (loadInfo != null) {
            snapshotName = loadInfo.getName();
        }
        else {
            snapshotName = holder.scope.getName();
        }

        compiler.compileSource(scriptName, snapshotName, holder.selection,
                holder.className);

        return null;
    }
}
