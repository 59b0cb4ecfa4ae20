/*
 * Compiles a script's source into a generated class under a temporary directory and remembers the
 * generated class name for later lookup. compile first checks the static cache, keyed by method
 * and exact source text. Only on a miss does it compile, inside a wait dialog, the classpath
 * settings file and then the script itself. The temp directory, counter and cache are static, so
 * every manager in the process shares them, and the directory is deleted when the JVM exits.
 * Callers set the method, call compile, and read getScriptName after it returns true.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.codegen.CodegenException;
import com.welneria.b.b.settings.JavaVersion;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.WaitDialogs;
import com.zendeno.classpath.ScriptClassCompiler;
import com.zendeno.classpath.ScriptMethod;
import com.zendeno.core.snapshot.LoadInfo;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionSettings;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ViewScriptManager {
    /**
     * Created lazily by initClassesDir on the first real compile and null until then.
     */
    private static File classesDir;

    public static final String viewScriptName = "ViewScript";

    /**
     * Incremented before use, so the first generated name ends in 1.
     */
    public static int scriptCounter = 0;

    //maps a script method and its code to the name of the generated class.
    //This is an optimization to avoid compiling scripts every time.
    public static Map<CacheKey, String> compiledScripts = new HashMap<CacheKey, String>();

    private ScriptMethod method;
    private FrontendContext context;

    private String scriptName;
    private SessionSettings classpath;

    public static File getClassesDir() {
        return classesDir;
    }

    /**
     * Synchronized so two first compiles cannot both create a directory; the shutdown hook is
     * registered only together with the creation.
     */
    private static synchronized void initClassesDir() throws IOException {
        if (classesDir == null) {
            classesDir = FileUtils.createTempDirectory("script", ".classes");

            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    FileUtils.deleteDirectory(classesDir);
                }
            });
        }
    }

    public ViewScriptManager(ConfigSource config, FrontendContext frontendContext) {
        this(null, config, frontendContext);
    }

    public ViewScriptManager(ScriptMethod method, ConfigSource config, FrontendContext frontendContext) {
        this.method = method;
        this.context = frontendContext;
        // Each manager builds its own SessionSettings from the config, and its settings file is
        // compiled before every new script.
        this.classpath = new SessionSettings(config);
    }

    public void setMethod(ScriptMethod method) {
        this.method = method;
    }

    public boolean compile(final String source, final Window window) {
        // The key compares the method and the full source text, so any edit, even whitespace,
        // misses the cache and yields a new class name.
        CacheKey cacheKey = new CacheKey(method, source);

        scriptName = compiledScripts.get(cacheKey);
        // On a hit, scriptName now holds the earlier generated name, and no dialog or compiler is
        // touched.
        if (scriptName != null) {
            return true;
        }

        try {
            WaitDialogs.runWaiting(() -> {
                initClassesDir();

                final ScriptClassCompiler compiler = new ScriptClassCompiler(classpath, classesDir);
                compiler.compileFile(classpath.getSettingsFile());
                // For example, with scriptCounter at 2 this gives "__ZendeNo_ViewScript_3".
                scriptName = "__ZendeNo_ViewScript_" + (++scriptCounter);

                final LoadInfo loadInfo = context.getSession().getLoadInfo();

                // The Java version of the loaded session wins; the classpath default is used only
                // when the session has no load info.
                final JavaVersion version = loadInfo != null ? JavaVersion.parse(loadInfo.getJavaVersion()) : classpath.getDefaultJavaVersion();
                compiler.compileScriptWithVersion(source, scriptName, method, version);
                return null;
            }, FrontendMessages.getMessage("compiling.script.label"), window);

            // Reached only when the wait dialog returns normally, so a failed compile is never
            // cached.
            compiledScripts.put(cacheKey, scriptName);
            return true;
        } catch (CodegenException e) {
            // Compiler errors get a dialog with the compiler message as its note. Any other
            // Throwable goes to the generic error display, and both paths end by returning false.
            ErrorDialog errorDialog = new ErrorDialog(window);
            errorDialog.setMessage(FrontendMessages.getMessage("script.compilation.errors.messages.label"));
            errorDialog.setTitle(FrontendMessages.getMessage("script.compilation.error.title"));
            errorDialog.setNote(e.getMessage());
            errorDialog.setVisible(true);
            errorDialog.dispose();
        } catch (Throwable t) {
            ErrorDialog.showError(t);
        }

        return false;
    }

    public String getScriptName() {
        return scriptName;
    }

    public SessionSettings getClasspath() {
        return classpath;
    }

    /**
     * Identity for the cache: two keys are equal only when both the method and the source text are
     * equal, and the hash combines the two.
     */
    private static class CacheKey {
        private ScriptMethod method;
        private String signature;

        private CacheKey(ScriptMethod method, String signature) {
            this.method = method;
            this.signature = signature;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (!signature.equals(cacheKey.signature)) return false;
            if (!method.equals(cacheKey.method)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = method.hashCode();
            result = 31 * result + (signature.hashCode());
            return result;
        }
    }
}
