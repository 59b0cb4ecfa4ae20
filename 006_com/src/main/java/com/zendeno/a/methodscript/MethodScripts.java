/*
 * Holds the three scripts run on method entry, on normal exit and on exception exit, and compiles
 * them against the hook shapes derived from a method signature. The three ScriptConfig objects
 * read from and write to the same element as this object. Listener registration is forwarded to
 * them, so a change inside any script reaches the listeners of this object. instrument passes the
 * context's resolver both as the import-name setting and as the settings holder.
 */
package com.zendeno.a.methodscript;

import com.welneria.scripting.ScriptException;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.session.SessionWrapper;
import com.zendeno.script.CompileContext;
import com.zendeno.script.ScriptConfig;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.jdom2.Element;

public class MethodScripts extends SessionConfigBase {
    private ScriptConfig enterScript = new ScriptConfig("enterScript", "RunScriptEnter", "On method entry");

    private ScriptConfig exitScript = new ScriptConfig("exitScript", "RunScriptExit", "On method exit");

    private ScriptConfig exceptionScript = new ScriptConfig("exceptionScript", "RunScriptExceptionExit", "On exception exit");

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
        // Each script gets the same listener, so edits made inside a script are reported to it as
        // well.
        this.enterScript.addPropertyChangeListener(listener);
        this.exitScript.addPropertyChangeListener(listener);
        this.exceptionScript.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        super.removePropertyChangeListener(propertyName, listener);
        this.enterScript.removePropertyChangeListener(listener);
        this.exitScript.removePropertyChangeListener(listener);
        this.exceptionScript.removePropertyChangeListener(listener);
    }

    public ScriptConfig getEnterScript() {
        return this.enterScript;
    }

    public ScriptConfig getExitScript() {
        return this.exitScript;
    }

    public ScriptConfig getExceptionScript() {
        return this.exceptionScript;
    }

    @Override
    public void readFrom(Element element) {
        super.readFrom(element);
        // All three scripts share this element; each is constructed with its own name, which keeps
        // their data apart.
        this.enterScript.readFrom(element);
        this.exitScript.readFrom(element);
        this.exceptionScript.readFrom(element);
    }

    @Override
    public void writeTo(Element element) {
        super.writeTo(element);
        this.enterScript.writeTo(element);
        this.exitScript.writeTo(element);
        this.exceptionScript.writeTo(element);
    }

    public void instrument(String signature, boolean includeInstance, CompileContext context) throws IOException, ScriptException {
        SessionWrapper session = context.getResolver();
        // If the signature is null or fails to parse, every hook is null, and each script is
        // compiled with a null method.
        HookSet hooks = HookSet.create(signature, includeInstance, context.getScripts(), session, session);
        // Each compile is bracketed by a push and a pop of an origin label, so the context carries
        // "Enter", "Exit" or "Exception Exit" while the matching script compiles.
        context.pushOrigin("Enter");
        this.enterScript.compile(hooks.getEntry(), context);
        context.popOrigin();
        context.pushOrigin("Exit");
        this.exitScript.compile(hooks.getExit(), context);
        context.popOrigin();
        context.pushOrigin("Exception Exit");
        this.exceptionScript.compile(hooks.getException(), context);
        context.popOrigin();
    }
}
