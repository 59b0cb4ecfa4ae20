package com.zendeno.frontend.scripteditor;

import com.common.script.editor.config.JdkRegistry;
import com.common.script.editor.config.JdkSelector;
import com.zendeno.model.SessionHost;
import com.zendeno.launch.JdkChoice;
import com.zendeno.model.script.ScriptConfig;
import com.zendeno.model.settings.ScriptSettings;

/**
 * Script text panel that just holds the script source, factory and session host it was given.
 */
public class ScriptEditorPanel<C extends ScriptConfig> extends ScriptTextPanel<C> {

    private JdkRegistry<ScriptSettings> scriptSource;
    private JdkSelector<JdkChoice> scriptFactory;
    private SessionHost settings;

    public ScriptEditorPanel(JdkRegistry<ScriptSettings> scriptSource, JdkSelector<JdkChoice> scriptFactory, SessionHost settings) {
        this(scriptSource, scriptFactory, settings, true);
    }

    /**
     * Subclasses pass false to delay initialize() until their own fields are set, as it calls
     * overridable layout and listener hooks.
     */
    protected ScriptEditorPanel(JdkRegistry<ScriptSettings> scriptSource, JdkSelector<JdkChoice> scriptFactory,
                                SessionHost settings, boolean initialize) {
        this.scriptSource = scriptSource;
        this.scriptFactory = scriptFactory;
        this.settings = settings;
        if (initialize) initialize();
    }

    @Override
    public JdkRegistry<ScriptSettings> getScriptSource() {
        return scriptSource;
    }

    @Override
    public JdkSelector<JdkChoice> getScriptFactory() {
        return scriptFactory;
    }

    @Override
    public SessionHost getSettings() {
        return settings;
    }
}
