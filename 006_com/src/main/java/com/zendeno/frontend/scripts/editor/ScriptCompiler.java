/*
 * Compiles view-script text into classes and remembers the resulting class name per selection and
 * text. compile first looks in a static cache shared by all instances. On a miss it runs a
 * ScriptCompileTask under a wait dialog, and that task writes className back into this object.
 * Compiled classes go into one lazily created temporary directory, which a shutdown hook deletes.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.io.FileUtils;
import com.welneria.scripting.ScriptException;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.SessionProvider;
import com.zendeno.session.SessionWrapper;
import com.zendeno.script.ScriptMethod;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class ScriptCompiler {
    static File tempDir;

    public static final String VIEW_SCRIPT = "ViewScript";

    public static int counter = 0;

    /**
     * Maps a ScriptCacheKey built from the selection and script text to the generated class name;
     * it is shared by all instances.
     */
    public static Map compiledScripts = new HashMap();

    public static File getTempDir() {
        return tempDir;
    }

    /**
     * Synchronized so concurrent first calls create only one directory and register only one
     * TempDirCleaner.
     */
    static synchronized void ensureTempDir() throws IOException {
        if (tempDir == null) {
            tempDir = FileUtils.createTempDirectory("script", ".classes");
            Runtime.getRuntime().addShutdownHook(new TempDirCleaner());
        }
    }

    /**
     * Set by the constructor or setSelection and part of the cache key, so changing it forces a
     * new compilation for the same text.
     */
    ScriptMethod selection;

    FrontendFrame frontend;

    SessionWrapper scope;

    String className;

    public ScriptCompiler(SessionProvider session, FrontendFrame frontend) {
        this(null, session, frontend);
    }

    public ScriptCompiler(ScriptMethod selection, SessionProvider session,
                          FrontendFrame frontend) {
        this.selection = selection;
        this.frontend = frontend;
        scope = new SessionWrapper(session);
    }

    public void setSelection(ScriptMethod selection) {
        this.selection = selection;
    }

    /**
     * Returns true when a class name is available, either cached or freshly compiled; on a cache
     * hit className is taken from the map and no compilation runs.
     */
    public boolean compile(String text, Window owner) {
        ScriptCacheKey key = new ScriptCacheKey(selection, text);

        className = (String) compiledScripts.get(key);
        if (className != null)     // cached
            return true;

        try {
            Callable compileTask = new ScriptCompileTask(this, text);
            WaitDialogs.runWaiting(compileTask, "Compiling script ...", owner);
            // Cached only after runWaiting returns without exception, so failed compilations are
            // retried on the next call.
            compiledScripts.put(key, className);

            return true;
        } catch (ScriptException e) {
            ErrorDialog errorDialog = ErrorDialog.createFor(owner);
            errorDialog.setMessage("The script did not compile successfully, the error messages are:");
            errorDialog.setTitle("Script Compilation Error");
            errorDialog.setStackTrace(e.getMessage());

            errorDialog.setVisible(true);
            errorDialog.dispose();

            return false;
        } catch (Throwable t) {
            ErrorDialog.showError(t);
        }

        return false;
    }

    public String getClassName() {
        return className;
    }

    public String getAgentPackage() {
        return "com.zendeno.agent";
    }

    public SessionWrapper getScope() {
        return scope;
    }
}
