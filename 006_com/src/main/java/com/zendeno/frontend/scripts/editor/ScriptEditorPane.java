/*
 * Javadoc-aware script editor configured by a settings scope and a class-settings enum. It
 * supplies the JDK panel and resolves Java options through the script compiler from the same
 * settings. It installs ScriptKeyMapSettings as its action set. It tracks the method being
 * scripted and clears its text when a different method is selected.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.editor.JavadocEditor;
import com.welneria.editor.JavadocProvider;
import com.welneria.jdk.settings.AbstractJdkPanel;
import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.JavaOptions;
import com.welneria.editor.settings.JreType;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.editor.keymap.EditorActionSet;
import com.zendeno.frontend.sessionsettings.JdkConfigPanel;
import com.zendeno.session.ConfigStore;
import com.zendeno.a.option.JdkSource;
import com.zendeno.script.ScriptMethod;
import com.zendeno.settings.JdkConfig;

import java.awt.Window;

public class ScriptEditorPane extends JavadocEditor {
    private static final String SETTINGS_KEY = "zendeno.scripts.editorSettings";

    private SettingsHolder scope;
    private EnumSetting classSettings;
    private ScriptMethod selection;

    public ScriptEditorPane(JavadocProvider javadocProvider, SettingsHolder scope, EnumSetting classSettings, Window owner, String settingsTarget) {
        super(javadocProvider, owner, ScriptSettingsProvider.getInstance(), settingsTarget);
        // Fields are assigned before setupEditor, so any overridden getter it reaches already
        // returns them.
        this.scope = scope;
        this.classSettings = classSettings;
        setupEditor();
    }

    @Override
    protected SettingsHolder getScope() {
        return scope;
    }

    @Override
    protected String getSettingsKey() {
        return SETTINGS_KEY;
    }

    @Override
    public AbstractJdkPanel createJdkPanel(Window window) {
        return new JdkConfigPanel(window, scope, classSettings, null);
    }

    protected ScriptKeyMapSettings initTokenMarkers() {
        return new ScriptKeyMapSettings(this);
    }


    public JdkConfig initInspection() {
        return com.zendeno.script.ScriptCompiler.resolveClass(classSettings, scope);
    }

    public ScriptMethod initMouseHandlers() {
        return selection;
    }

    @Override
    public boolean hasJdk() {
        // True when the class settings pick the JDK or when the startup default JRE mode is JDK.
        return classSettings.getValue() == JdkSource.JDK || ConfigStore.getInstance().getOptionsStore().getStartupSettings().getDefaultJdkMode() == JreType.JDK;
    }

    public void setSelection(ScriptMethod selection) {
        // No clearing on the first selection or when the same method is selected again, so
        // existing text survives; switching from one method to another, or to null, empties the
        // editor.
        if (this.selection != null && !this.selection.equals(selection)) {
            // clear the editor when another method is selected
            setCaretPosition(0);
            setText("");
        }
        this.selection = selection;
    }

    @Override
    public JavaOptions getJavaOptions() {
        return initInspection();
    }

    @Override
    protected boolean hasJavadoc(String className) {
        // Only classes under com/zendeno/, given as slash-separated names, get Javadoc.
        return className.startsWith("com/zendeno/");
    }

    @Override
    protected EditorActionSet createActionSet() {
        return initTokenMarkers();
    }
}
