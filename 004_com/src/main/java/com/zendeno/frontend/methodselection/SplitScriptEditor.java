/*
 * Detail editor for split-script entries. It fills the script editor's hooks from the owning
 * SplitScriptTableSelector and its settings panel: the JDK manager and JDK selection come from
 * that panel's host, and the class selection is built from SplitScript. The mode is SPLIT and the
 * header is a localised label.
 */
package com.zendeno.frontend.methodselection;

import com.welneria.compiler.jdk.selection.JdkManager;
import com.welneria.compiler.jdk.selection.JdkSelection;
import com.welneria.compiler.script.ClassSelection;
import com.welneria.compiler.script.ScriptMode;
import com.welneria.framework.gui.masterdetail.panels.MasterPanel;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.backend.entries.ScriptConfigBase;
import com.zendeno.backend.entries.SplitScriptEntry;
import com.zendeno.backend.jdk.JdkType;
import com.zendeno.backend.jre.JreConfigItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.SettingsPanel;

public class SplitScriptEditor extends EditableMethodPanel<SplitScriptEntry> {

	public SplitScriptEditor(SplitScriptTableSelector owner) {
		super(owner);
	}

	/**
	 * Return the split script selector associated with this panel.
	 * 
	 * @return the split script selector associated with this panel.
	 */
	protected SplitScriptTableSelector getOwner() {
		// The super call is needed: this class overrides getEditorOwner to call getOwner, so an
		// unqualified call would recurse without end.
		return (SplitScriptTableSelector) super.getEditorOwner();
	}

	private SettingsPanel getScriptsModel() {
		return getOwner().getScriptsOwner();
	}

	@Override
	protected JdkManager<JreConfigItem> createSourceSelector() {
		// The manager and the selection below both come from the same host of the owner's settings
		// panel.
		return getScriptsModel().getHost().getJdkManager();
	}

	@Override
	protected JdkSelection<JdkType> createSourceCallback() {
		return getScriptsModel().getHost().getJdkSelection();
	}

	@Override
	protected String getHeaderLabel() {
		return FrontendMessages.getMessage("split.script.header.label");
	}

	@Override
	protected ClassSelection createClassSelection() {
		// The script class selection is built from SplitScript.class.
		return new ScriptConfigBase.ScriptClassSelection(SplitScript.class);
	}

	@Override
	protected ScriptMode getSelectionMode() {
		return ScriptMode.SPLIT;
	}

	@Override
	protected TableMethodSelector getEditorOwner() {
		// Narrowed to the split-script owner, which getMasterPanel also returns.
		return getOwner();
	}

	@Override
	protected MasterPanel getMasterPanel() {
		return getOwner();
	}
}
