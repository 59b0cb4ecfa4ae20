/*
 * Asks for an HPROF snapshot path and whether to save live objects only; callers read
 * getDialogTitle and isLiveObjectsOnly afterwards. Components are created in createButtons, laid
 * out in createContent and wired in addListeners. The browse button fills the field from a
 * save-file chooser and is shown only for local sessions.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ValidatingPanel;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.actions.SaveSnapshotAction;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SaveSnapshotDialog extends OkCancelDialog {
	private static final String HELP_KEY = "zendeno.sessions.saving";
	private FrontendFrame frame;
	private JTextField fileField;
	private JButton browseButton;
	private JCheckBox liveObjectsCheckBox;
	private WrappingTextLabel infoLabel;

	public SaveSnapshotDialog(FrontendFrame frame) {
		super(frame.getWindowHandle());
		this.frame = frame;
		buildDialog();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == browseButton) {
			chooseSnapshotFile();
		} else {
			super.actionPerformed(event);
		}
	}

	/**
	 * Returns the trimmed file field text, not a window title; an empty string means no file was
	 * given.
	 */
	public String getDialogTitle() {
		return fileField.getText().trim();
	}

	public boolean isLiveObjectsOnly() {
		return liveObjectsCheckBox.isSelected();
	}

	@Override
	protected String getHelpKey() {
		return HELP_KEY;
	}

	@Override
	protected String getDialogTitle2() {
		return "Save an HPROF snapshot";
	}

	@Override
	protected JComponent createContent() {
		// Columns hold the label, the growing field and the browse button with no gap before it;
		// hidemode 2 gives a hidden button zero size and no gaps, so the field takes its place.
		JPanel panel = new ValidatingPanel(new MigLayout("insets 0", "[][grow]0[]", "[]para[]para[]"));
		SwingUtils.setTitledBorder(panel, "Parameters");
		panel.add(new JLabel("Snapshot file:"));
		panel.add(fileField, "growx");
		panel.add(browseButton, "hidemode 2, wrap");
		infoLabel = new WrappingTextLabel("The snapshot file will be given an .hprof extension and will be saved on the computer where the profiled JVM is running. The path will be interpreted as relative to the current directory of the profiled JVM.");
		panel.add(infoLabel, "spanx, growx, wrap");
		panel.add(liveObjectsCheckBox, "spanx");
		return panel;
	}

	@Override
	protected int getContentWidth() {
		return 500;
	}

	@Override
	protected int getContentHeight() {
		return -1;
	}

	/**
	 * The fields are created here because createContent and addListeners both use them, so they
	 * must exist before those run.
	 */
	@Override
	protected void createButtons() {
		super.createButtons();
		fileField = new JTextField();
		browseButton = FileDialogs.createBrowseButton();
		// Live objects only is selected by default.
		liveObjectsCheckBox = new JCheckBox("Save live objects only", true);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		browseButton.addActionListener(this);
	}

	private void chooseSnapshotFile() {
		File file = SaveSnapshotAction.chooseSaveFile(frame, FileChooserUtils.HPROF);
		// A cancelled chooser returns null and leaves the field unchanged.
		if (file != null) {
			fileField.setText(file.getPath());
		}
	}

	@Override
	protected void cancel() {
		// Closing through cancel is refused while the trimmed path is empty: focus returns to the
		// field and a message asks for a name.
		if (getDialogTitle().length() == 0) {
			fileField.requestFocus();
			FrontendUtil.showMessage(this, "Please enter a snapshot file name.", 2);
		} else {
			super.cancel();
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// browsing for a file only makes sense when the profiled JVM runs locally
			browseButton.setVisible(frame.getSessionControl().isLocal());
		}
		super.setVisible(visible);
	}
}
