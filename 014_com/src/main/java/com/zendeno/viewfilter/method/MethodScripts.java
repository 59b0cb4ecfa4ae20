/*
 * Holds three configurable script entries, for method entry, normal exit and exception exit, and
 * turns them into generated script sections. Listener registration and settings persistence are
 * forwarded to all three entries as well as the base class, keeping them in step. generate
 * resolves the signature into matching descriptors through MethodScriptSet and writes each entry
 * inside its own named section of the config writer.
 */
package com.zendeno.viewfilter.method;

import com.app.ide.script.CompileException;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.classpath.ScriptEntry;
import com.zendeno.settings.PathListSupport;
import com.zendeno.settings.SessionProvider;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.jdom2.Element;

public class MethodScripts extends PathListSupport {

    private ScriptEntry enterScript = new ScriptEntry("enterScript", "RunScriptEnter", "On method entry");
    private ScriptEntry exitScript = new ScriptEntry("exitScript", "RunScriptExit", "On method exit");
    private ScriptEntry exceptionScript = new ScriptEntry("exceptionScript", "RunScriptExceptionExit",
            "On exception exit");

    public MethodScripts() {
    }

    /**
     * The same listener goes to the base and each entry, so removal goes through the matching
     * override below.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
        enterScript.addPropertyChangeListener(listener);
        exitScript.addPropertyChangeListener(listener);
        exceptionScript.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyListener(String propertyName, PropertyChangeListener listener) {
        super.removePropertyListener(propertyName, listener);
        enterScript.removePropertyChangeListener(listener);
        exitScript.removePropertyChangeListener(listener);
        exceptionScript.removePropertyChangeListener(listener);
    }

    public ScriptEntry getEnterScript() {
        return enterScript;
    }

    public ScriptEntry getExitScript() {
        return exitScript;
    }

    public ScriptEntry getExceptionScript() {
        return exceptionScript;
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // Every entry reads from the same element as this object, in the order writeSettings uses.
        enterScript.readSettings(element);
        exitScript.readSettings(element);
        exceptionScript.readSettings(element);
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        enterScript.writeSettings(element);
        exitScript.writeSettings(element);
        exceptionScript.writeSettings(element);
    }

    /**
     * The session provider serves as both the JDK override holder and the JDK installation store
     * during resolution.
     */
    public void generate(final String signature, final ConfigWriter cw)
            throws IOException, CompileException {
        final SessionProvider sessionProvider = cw.getSessionProvider();
        final MethodScriptSet scriptSet = MethodScriptSet.create(signature, cw.getClassPathEntries(),
                sessionProvider, sessionProvider);

        // Sections open and close in pairs in a fixed Enter, Exit, Exception Exit order; an
        // unresolvable signature still writes all three, passing the null descriptors of
        // MethodScriptSet.EMPTY.
        cw.beginSection("Enter");
        enterScript.writeScript(scriptSet.getEnterScript(), cw);
        cw.endSection();

        cw.beginSection("Exit");
        exitScript.writeScript(scriptSet.getExitScript(), cw);
        cw.endSection();

        cw.beginSection("Exception Exit");
        exceptionScript.writeScript(scriptSet.getExceptionScript(), cw);
        cw.endSection();
    }

}
