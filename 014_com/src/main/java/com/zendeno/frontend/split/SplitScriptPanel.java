/*
 * The split-by-script row panel: it feeds the shared script-row machinery with sources, a title, a
 * class filter and a mode that belong to split scripts. Its sources are taken from the split
 * methods panel that owns the table, reached through the table passed to the constructor.
 */
package com.zendeno.frontend.split;

import com.welneria.editor.java.providers.EnvironmentProvider;
import com.welneria.editor.java.providers.OptionProvider;
import com.welneria.editor.source.ClassFilter;
import com.welneria.editor.source.ClassReference;
import com.welneria.framework.gui.listedit.EditList;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.viewfilter.method.ScriptedMethodCollection;
import com.zendeno.viewfilter.method.SplitMethod;
import com.zendeno.frontend.session.SessionAwarePanel;

public class SplitScriptPanel extends MethodListPanelBase<SplitMethod> {
	public SplitScriptPanel (SplitScriptTable parent) {
		super(parent);
	}

	protected SplitScriptTable getScriptTable() {
		// The cast holds because the constructor accepts only a SplitScriptTable.
		return (SplitScriptTable) super.getConfigPanel();
	}

	private SessionAwarePanel getSplitOwner() {
		// Provides both value sources read by the two getters below.
		return getScriptTable().getSplitMethodsPanel();
	}

    protected EnvironmentProvider<JdkInstallation> getSplitValueType() {
        // The owner's filter source serves as the value type for the script picker.
        return getSplitOwner().getFilterSource();
    }

    protected OptionProvider<JdkOverrideMode> getSplitValueSource() {
        // The owner's probe source serves as the value source for the script picker.
        return getSplitOwner().getProbeSource();
    }

    protected String getTitle() {
        return "Split by return value of script:";
    }

    protected ClassFilter getScriptClassFilter() {
        // A new filter on each call, limiting script classes to the SplitScript template.
        return new ScriptedMethodCollection.ScriptTemplate(SplitScript.class);
    }

    protected ClassReference getSplitMode() {
        return ClassReference.SCRIPT;
    }

    /**
     * Overridden to return the typed table directly rather than casting the inherited list.
     */
    protected MethodConfigPanelBase getConfigPanel() {
        return getScriptTable();
    }

    protected EditList getList() {
        return getScriptTable();
    }
}
