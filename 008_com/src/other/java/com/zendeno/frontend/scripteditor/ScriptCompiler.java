package com.zendeno.frontend.scripteditor;

import com.common.script.compiler.CompileException;
import com.common.ui.files.TempFiles;
import com.sylanex.widgets.BusyDialogRunner;
import com.sylanex.widgets.ErrorDialog;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.frontend.MainWindow;
import com.zendeno.model.EvalContext;
import com.zendeno.model.EvalHost;
import com.zendeno.model.script.ScriptBuilder;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Compiles a view script into a temporary class directory, caching the generated class name per
 * method selection and source.
 */
public class ScriptCompiler {

    private static File tempDir;

    public static final String VIEW_SCRIPT_NAME = "ViewScript";

    public static int counter = 0;
    /**
     * The cache is static and shared by all compilers, so identical source for the same selection
     * compiles only once per run.
     */
    public static Map<CacheKey, String> cache = new HashMap<CacheKey, String>();

    private com.zendeno.model.script.InstructionKind context;
    private MainWindow workspace;
    private EvalContext classSource;
    private String compiledName;

    public static File getTempDir() {
        return tempDir;
    }

    /**
     * Synchronized so concurrent first compiles create a single directory, which a shutdown hook
     * deletes when the JVM exits.
     */
    private static synchronized void ensureTempDir() throws IOException {
        if (tempDir == null)  {
            tempDir = TempFiles.createTempDir("script", ".classes");
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    TempFiles.deleteRecursively(tempDir);
                }
            });
        }
    }

    public ScriptCompiler(EvalHost context, MainWindow workspace) {
        this(null, context, workspace);
    }

    public ScriptCompiler(com.zendeno.model.script.InstructionKind context, EvalHost source, MainWindow workspace) {
        this.context = context;
        this.workspace = workspace;
        this.classSource = new EvalContext(source);
    }

    public void setContext(com.zendeno.model.script.InstructionKind context) {
        this.context = context;
    }

    public boolean compile(final String source, Window owner) {
        CacheKey key = new CacheKey(context, source);
        compiledName = cache.get(key);
        // A cache hit returns without compiling and sets compiledName from the cache.
        if (compiledName != null) return true;

        try {
            BusyDialogRunner.runWithWait(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    ensureTempDir();
                    ScriptBuilder scriptBuilder = new ScriptBuilder(classSource, tempDir);
                    scriptBuilder.setAgentPackage(classSource.getPackageName());
                    // Every compile gets a fresh class name from the static counter, e.g.
                    // "__ZendeNo_ViewScript_3", so earlier classes are never overwritten.
                    compiledName = "__ZendeNo_" + VIEW_SCRIPT_NAME + "_" + (++counter);
                    LoadInfo loadInfo = workspace.getCurrentSession().getLoadInfo();
                    // The connected session's version is preferred; the class source default
                    // applies when no load info exists.
                    String version = loadInfo != null ? loadInfo.getVersion() : classSource.getDefaultVersion();
                    scriptBuilder.compileScript(source, compiledName, context, version);
                    return null;
                }
            }, "Compiling script ...", owner);

            // Only reached after a successful compile; failures leave the cache unchanged, so the
            // next call retries.
            cache.put(key, compiledName);
            return true;
        } catch (CompileException e) {
            ErrorDialog dialog = ErrorDialog.create(owner);
            dialog.setMessageHeader("The script did not compile successfully, the error messages are:");
            dialog.setTitle("Script Compilation Error");
            dialog.setMessage(e.getMessage());
            dialog.setVisible(true);
            dialog.dispose();
            return false;
        } catch (Throwable t) {
            ErrorDialog.showUnexpected(t);
            return false;
        }
    }

    public String getCompiledName() {
        return compiledName;
    }

    public String getAgentPackage() {
        return "com.zendeno.agent";
    }

    public EvalContext getClassSource() {
        return classSource;
    }

    private static class CacheKey {
        private com.zendeno.model.script.InstructionKind context;
        private String name;

        private CacheKey (com.zendeno.model.script.InstructionKind context, String name) {
            this.context = context;
            this.name = name;
        }

        @Override
        public boolean equals (Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;
            if (!name.equals(cacheKey.name)) return false;
            // context is dereferenced here and in hashCode, so keys need a non-null method
            // selection.
            if (!context.equals(cacheKey.context)) return false;

            return true;
        }

        @Override
        public int hashCode () {
            int result = context.hashCode();
            result = 31 * result + name.hashCode();
            return result;
        }
    }

}
