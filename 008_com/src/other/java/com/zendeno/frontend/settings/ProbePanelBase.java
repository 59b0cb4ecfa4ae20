/*
 * Base for tab pages of a probe settings dialog that supply filter names and accept a class path.
 * Both are routed to the currently active panel when it is a session settings dialog, and
 * otherwise to the dialog's settings. isSubmittable uses allowsSubmitByDefault for a connected
 * session and the subclass's checkSubmittable in every other case.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.model.NameListSource;
import com.sylanex.widgets.EditorAction;
import com.welneria.framework.gui.BaseDialog;
import com.sylanex.widgets.TabPage;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

abstract public class ProbePanelBase extends TabPage implements NameListSource {
	/**
	 * Measured once at class load from the look and feel in effect at that moment.
	 */
	protected static final int RADIO_BUTTON_WIDTH = new JRadioButton("").getPreferredSize().width;
	protected static final int CHECK_BOX_WIDTH = new JCheckBox().getPreferredSize().width;

	private ProbeSettingsPanelBase parentDialog;

	public ProbePanelBase(ProbeSettingsPanelBase parentDialog) {
		super(parentDialog);
		this.parentDialog = parentDialog;
	}

	/**
	 * Leaves parentDialog null, so getNames, setClassPath, getParentWindow and isSubmittable need
	 * the other constructor.
	 */
	public ProbePanelBase(EditorAction editorAction) {
		super(editorAction);
	}

	public ProbeSettingsPanelBase getParentDialog() {
		return parentDialog;
	}

	@Override
	public List<String> getNames() {
		BaseDialog activePanel = parentDialog.getActivePanel();
		if (activePanel instanceof SessionSettingsDialog)
			return ((SessionSettingsDialog) activePanel).getFilterNames();
		// When no session settings dialog is active, names come from the session given to the
		// parent's setSession.
		return parentDialog.getSettings2().getNames();
	}

	public void setClassPath(List<String> fileNames) {
		BaseDialog activePanel = parentDialog.getActivePanel();
		// Ignored when the active panel is of any other kind.
		if (activePanel instanceof SessionSettingsDialog)
			((SessionSettingsDialog) activePanel).setFilterNames(fileNames);
	}

	public BaseDialog getParentWindow() {
		return getParentDialog().getActivePanel();
	}

	@Override
	final public boolean isSubmittable() {
		BaseWindow model = parentDialog.getModel();
		// Only a MainWindow model whose session controller is connected bypasses checkSubmittable.
		if (model instanceof MainWindow && ((MainWindow) model).getSessionController().isConnected()) {
			return allowsSubmitByDefault();
		}
		return checkSubmittable();
	}

	// needs to be overridden by implementing subclasses
	abstract protected boolean checkSubmittable();
	
	// decides about submission while the session is connected
	protected boolean allowsSubmitByDefault() {
		return true;
	}
}
