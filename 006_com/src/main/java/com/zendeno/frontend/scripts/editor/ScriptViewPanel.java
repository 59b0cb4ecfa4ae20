/*
 * Script field backed by a ScriptCompiler, used to compile view scripts for a method. The
 * compiler's SessionWrapper serves as scope, class scope and session alike. compileScript compiles
 * the panel's current text and reports errors with the enclosing window as owner.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.ProbeProvider;
import com.zendeno.session.SessionProvider;
import com.zendeno.session.SessionWrapper;
import com.zendeno.script.ScriptMethod;

import java.awt.Window;

import javax.swing.SwingUtilities;

public class ScriptViewPanel extends ScriptFieldPanel {
    private ScriptCompiler scriptHolder;

    public ScriptViewPanel(SessionProvider provider, FrontendFrame frontend) {
        this(null, provider, frontend);
    }

    public ScriptViewPanel(ScriptMethod selection, SessionProvider provider,
                           FrontendFrame frontend) {
        // The compiler must exist before build and load, since the getters used by the editor
        // dialog go through it.
        scriptHolder = new ScriptCompiler(selection, provider, frontend);
        build();
        load(null, selection);
    }

    /**
     * load(null, ...) keeps the current text while switching the panel's method; the compiler's
     * selection is updated too because it is part of its cache key.
     */
    public void setSelection(ScriptMethod selection) {
        load(null, selection);
        scriptHolder.setSelection(selection);
    }

    @Override
    public SettingsHolder getScope() {
        return getSessionWrapper();
    }

    @Override
    public EnumSetting getClassScope() {
        return getSessionWrapper();
    }

    @Override
    public ProbeProvider getSession() {
        return getSessionWrapper();
    }

    private SessionWrapper getSessionWrapper() {
        return scriptHolder.getScope();
    }

    public boolean compileScript() {
        // Returns false when compilation fails; after success the class name is read through
        // getScriptHolder().getClassName().
        return scriptHolder.compile(getText(),
            (Window) SwingUtilities.getAncestorOfClass(Window.class, this));
    }

    public ScriptCompiler getScriptHolder() {
        return scriptHolder;
    }
}
