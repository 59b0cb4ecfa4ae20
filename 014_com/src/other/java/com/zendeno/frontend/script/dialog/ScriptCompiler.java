/*
 * Compiles script source for a target method into a class in a shared temporary directory, under a
 * progress dialog. A cache keyed by target and source lets identical text for the same method
 * reuse the class name from an earlier compile. compile must return true before getClassName names
 * the class for the current source. On failure it shows the errors in a dialog and returns false.
 */
package com.zendeno.frontend.script.dialog;

import com.welneria.editor.code.sources.SourceList;
import com.app.ide.script.CompileException;
import com.welneria.framework.gui.MessageDetailsDialog;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.io.FileUtil;
import com.zendeno.core.snapshot.LoadInfo;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.settings.SessionProvider;
import com.zendeno.classpath.ClassFileCollector;
import com.zendeno.classpath.MethodDescriptor2;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ScriptCompiler {
    /**
     * Shared by all instances and created on the first compile.
     */
    private static File scriptDir;

    public static File getScriptDir() {
        return scriptDir;
    }

    /**
     * Synchronized so that only one directory is ever created. The shutdown hook deletes it
     * recursively when the JVM exits.
     */
    private static synchronized void ensureScriptDir() throws IOException {
        if (scriptDir == null) {
            scriptDir = FileUtil.createTempDirectory("script", ".classes");

            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    FileUtil.deleteRecursively(scriptDir);
                }
            });
        }
    }

    /**
     * Static and only incremented, so class names stay distinct across instances.
     */
    public static int scriptCounter = 0;

    private MethodDescriptor2 target;

    private SessionFrame frontend;
    private String className;

    private SessionProvider context;

    /**
     * Pairs the target with the source, so the same text aimed at another method compiles
     * separately.
     */
    private static class CacheKey {
        private MethodDescriptor2 target;
        private String source;

        private CacheKey(MethodDescriptor2 target, String source) {
            this.target = target;
            this.source = source;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (!source.equals(cacheKey.source)) return false;
            if (!target.equals(cacheKey.target)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = target.hashCode();
            result = 31 * result + source.hashCode();
            return result;
        }
    }

    public static Map<CacheKey, String> compiledCache = new HashMap<CacheKey, String>();

    public static final String viewScriptName = "ViewScript";

    public ScriptCompiler(SessionConfigHolder csh, SessionFrame frontend) {
        this(null, csh, frontend);
    }

    public ScriptCompiler(MethodDescriptor2 target, SessionConfigHolder csh, SessionFrame frontend) {
        this.target = target;
        this.frontend = frontend;
        this.context = new SessionProvider(csh);
    }

    public void setTarget(MethodDescriptor2 target) {
        this.target = target;
    }

    public boolean compile(final String source, Window parent) {
        // On a cache hit className is set to the earlier name, and no dialog or compile runs.
        CacheKey key = new CacheKey(target, source);
        className = compiledCache.get(key);
        if (className != null) return true;

        try {
            // The task sets className as a side effect and returns null.
            ProgressDialogs.runWithProgress(() -> {
                ensureScriptDir();

                ClassFileCollector cedc = new ClassFileCollector(context, scriptDir);

                cedc.addProbeFile(context.getProbeFile());

                // The counter only grows, so every compilation gets a fresh class name, e.g.
                // "__ZendeNo_ViewScript_3" for the third one.
                className = "__ZendeNo_" + viewScriptName + "_" + (++scriptCounter);

                LoadInfo currentLoad = frontend.getController().getCurrentLoad();
                // Sources come from the currently loaded snapshot's name when one is loaded, and
                // from the session context otherwise.
                SourceList sourceList = currentLoad != null ? SourceList.fromName(currentLoad.getName()) :
                        context.getSource();
                cedc.compile(source, className, target, sourceList);
                return null;
            }, "Compiling script ...", parent);

            // The name is cached only after runWithProgress returns without an exception.
            compiledCache.put(key, className);

            return true;
        } catch (CompileException e) {
            MessageDetailsDialog scd = new MessageDetailsDialog(parent);
            scd.setMessage("The script did not compile successfully, the error messages are:");
            scd.setTitle("Script Compilation Error");
            scd.setDetails(e.getMessage());
            scd.setVisible(true);
            scd.dispose();
        } catch (Throwable t) {
            MessageDetailsDialog.handleException(t);
        }
        return false;
    }

    /**
     * Null until a compile has set it.
     */
    public String getClassName() {
        return className;
    }

    public String getAgentPackage() {
        return "com.zendeno.agent";
    }

    public SessionProvider getContext() {
        return context;
    }
}
