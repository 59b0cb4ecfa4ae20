/*
 * Script field panel that simply holds the scope, class scope and session given at construction
 * and returns them from the abstract getters. The build flag lets subclasses such as
 * CheckBoxScriptPanel set their own fields first and call build themselves.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.zendeno.session.ProbeProvider;

public class ScriptEditPanel extends ScriptFieldPanel {
    private SettingsHolder scope;
    private EnumSetting classScope;
    private ProbeProvider session;

    public ScriptEditPanel(SettingsHolder scope, EnumSetting classScope, ProbeProvider session) {
        this(scope, classScope, session, true);
    }

    protected ScriptEditPanel(SettingsHolder scope, EnumSetting classScope,
                              ProbeProvider session, boolean build) {
        this.scope = scope;
        this.classScope = classScope;
        this.session = session;

        // build calls createComponents, layoutComponents and addListeners, so it must run only
        // after every field those overrides use is set.
        if (build) {
            build();
        }
    }

    @Override
    public SettingsHolder getScope() {
        return scope;
    }

    @Override
    public EnumSetting getClassScope() {
        return classScope;
    }

    @Override
    public ProbeProvider getSession() {
        return session;
    }
}
