package com.zendeno.viewfilter.method;

import com.welneria.editor.source.ScriptCompileException;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.classpath.ScriptEntry;
import com.zendeno.settings.PathListSupport;
import com.zendeno.settings.SessionProvider;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.jdom2.Element;

/**
 * Holds the entry, exit and exception-exit scripts for one intercepted method.
 */
public class MethodScripts extends PathListSupport {

    private ScriptEntry enterScript = new ScriptEntry("enterScript", "RunScriptEnter", "On method entry");
    private ScriptEntry exitScript = new ScriptEntry("exitScript", "RunScriptExit", "On method exit");
    private ScriptEntry exceptionScript = new ScriptEntry("exceptionScript", "RunScriptExceptionExit",
            "On exception exit");

    public MethodScripts() {
    }

    /**
     * Registers the listener on all three scripts as well, so edits to any script reach the same
     * listener.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
        enterScript.addPropertyChangeListener(listener);
        exitScript.addPropertyChangeListener(listener);
        exceptionScript.addPropertyChangeListener(listener);
    }

    /**
     * Removes the listener from each script without the property name, so it is detached from them
     * for all properties.
     */
    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        super.removePropertyChangeListener(propertyName, listener);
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

    /**
     * All three scripts read from the same element, so each one must keep apart its own data by
     * its own name.
     */
    @Override
    public void readXml(Element element) {
        super.readXml(element);
        enterScript.readXml(element);
        exitScript.readXml(element);
        exceptionScript.readXml(element);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        enterScript.writeXml(element);
        exitScript.writeXml(element);
        exceptionScript.writeXml(element);
    }

    /**
     * Builds script descriptors from the method signature, then writes each script in its own
     * named section, in the order Enter, Exit, Exception Exit. A null signature gives
     * MethodScriptSet.EMPTY, whose descriptors are all null.
     */
    public void generate(final String signature, final ConfigWriter cw)
            throws IOException, ScriptCompileException {
        final SessionProvider sessionProvider = cw.getSessionProvider();
        final MethodScriptSet scriptSet = MethodScriptSet.create(signature, cw.getClassPath(),
                sessionProvider, sessionProvider);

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
