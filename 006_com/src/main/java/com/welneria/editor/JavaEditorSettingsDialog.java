package com.welneria.editor;

import com.welneria.editor.settings.EditorSettings;
import com.welneria.editor.settings.ProblemLevel;
import com.welneria.jdk.settings.AbstractJdkPanel;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.HelpPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Settings of a Java editor: the code completion popup, which code problems are shown, the
 * Javadoc source and the JDK. The controls are filled from the editor settings each time the
 * dialog opens and written back when it is accepted.
 */
public class JavaEditorSettingsDialog extends OkCancelDialog {
	private static final int CONTENT_WIDTH = 600;

	private JavadocEditor editor;
	private HelpPanel changeListener;
	private String helpKey;
	private AbstractJdkPanel jdkPanel;
	private JCheckBox autoPopupCheckBox;
	private JLabel delayLabel;
	private JSpinner delaySpinner;
	private JSpinner heightSpinner;
	private RadioButtonGroup<ProblemLevel> problemLevelGroup;
	private JCheckBox onlineDocCheckBox;

	/**
	 * @param owner the parent window, an application frame or dialog
	 * @param editor the editor whose settings are shown
	 * @param changeListener told when the JDK selection was changed, may be null
	 * @param helpKey the help topic of the dialog
	 */
	public static JavaEditorSettingsDialog create(Window owner, JavadocEditor editor, HelpPanel changeListener, String helpKey) {
		if (owner instanceof AppFrame) {
			return new JavaEditorSettingsDialog((AppFrame) owner, editor, changeListener, helpKey);
		} else {
			return new JavaEditorSettingsDialog((AppDialog) owner, editor, changeListener, helpKey);
		}
	}

	private JavaEditorSettingsDialog(AppFrame owner, JavadocEditor editor, HelpPanel changeListener, String helpKey) {
		super(owner);
		init(editor, changeListener, helpKey);
	}

	private JavaEditorSettingsDialog(AppDialog owner, JavadocEditor editor, HelpPanel changeListener, String helpKey) {
		super(owner);
		init(editor, changeListener, helpKey);
	}

	/**
	 * The fields are set before the dialog is built, since createButtons asks the editor for the
	 * JDK panel.
	 */
	private void init(JavadocEditor editor, HelpPanel changeListener, String helpKey) {
		this.editor = editor;
		this.changeListener = changeListener;
		this.helpKey = helpKey;
		buildDialog();
	}

	@Override
	protected String getHelpKey() {
		return helpKey;
	}

	@Override
	protected String getDialogTitle2() {
		return "Java Editor Settings";
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		autoPopupCheckBox = new JCheckBox("Auto-popup code completion after dot");
		delayLabel = new JLabel("Delay:");
		// The delay is a millisecond count, the height a number of entries.
		delaySpinner = new JSpinner(new SpinnerNumberModel(0, 0, 9999, 100));
		((JSpinner.DefaultEditor) delaySpinner.getEditor()).getTextField().setColumns(4);
		heightSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
		((JSpinner.DefaultEditor) heightSpinner.getEditor()).getTextField().setColumns(2);
		problemLevelGroup = new RadioButtonGroup<ProblemLevel>(ProblemLevel.values());
		onlineDocCheckBox = new JCheckBox("Use online documentation");
		jdkPanel = editor.createJdkPanel(this);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		autoPopupCheckBox.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The auto-popup box only switches the delay controls; all other events are the buttons.
		if (e.getSource() == autoPopupCheckBox) {
			updateDelayState();
		} else {
			super.actionPerformed(e);
		}
	}

	@Override
	protected JComponent createContent() {
		JPanel content = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));

		JPanel popupPanel = new JPanel(new MigLayout("wrap, insets 0", "[][]", "[]0[]para[]"));
		popupPanel.add(autoPopupCheckBox, "spanx");
		popupPanel.add(delayLabel, "gapleft " + buttonGap);
		popupPanel.add(delaySpinner, "split");
		popupPanel.add(new JLabel("ms"), "wrap");
		popupPanel.add(new JLabel("Popup height:"));
		popupPanel.add(heightSpinner, "split");
		popupPanel.add(new JLabel("entries"), "wrap");
		SwingUtils.setTitledBorder(popupPanel, "Code Completion Popup Settings");
		content.add(popupPanel);

		JPanel problemPanel = new JPanel(new MigLayout("wrap, insets 0", "[]"));
		problemLevelGroup.addAllTo(problemPanel);
		SwingUtils.setTitledBorder(problemPanel, "Display Code Problems");
		content.add(problemPanel);

		JPanel javadocPanel = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
		javadocPanel.add(onlineDocCheckBox);
		SwingUtils.setTitledBorder(javadocPanel, "Javadoc Settings");
		content.add(javadocPanel);

		content.add(jdkPanel);
		return content;
	}

	@Override
	protected int getContentWidth() {
		return CONTENT_WIDTH;
	}

	@Override
	protected int getContentHeight() {
		// The height is left to the layout.
		return -1;
	}

	/**
	 * Every time the dialog opens the controls are refilled from the settings, so edits left from
	 * a cancelled session are dropped.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			EditorSettings settings = editor.getDocumentSettings();
			jdkPanel.applyChanges();
			autoPopupCheckBox.setSelected(settings.isEnabled());
			delaySpinner.setValue(Integer.valueOf(settings.getTimeout()));
			heightSpinner.setValue(Integer.valueOf(Math.max(1, settings.getMaxErrors())));
			problemLevelGroup.setSelectedValue(settings.getLevel());
			onlineDocCheckBox.setSelected(settings.isStrict());
			updateDelayState();
		}
		super.setVisible(visible);
	}

	/**
	 * The OK path of this dialog family: the values go back into the settings, and the change
	 * listener is told only when the JDK panel stored another JDK.
	 */
	@Override
	protected void cancel() {
		if (!jdkPanel.validateSelection()) {
			return;
		}
		if (jdkPanel.updateIfChanged() && changeListener != null) {
			changeListener.onSelectionChanged();
		}
		EditorSettings settings = editor.getDocumentSettings();
		settings.setEnabled(autoPopupCheckBox.isSelected());
		settings.setTimeout(((Integer) delaySpinner.getValue()).intValue());
		settings.setMaxErrors(((Integer) heightSpinner.getValue()).intValue());
		settings.setLevel(problemLevelGroup.getSelectedValue());
		settings.setStrict(onlineDocCheckBox.isSelected());
		super.cancel();
	}

	private void updateDelayState() {
		boolean autoPopup = autoPopupCheckBox.isSelected();
		delayLabel.setEnabled(autoPopup);
		delaySpinner.setEnabled(autoPopup);
	}
}
