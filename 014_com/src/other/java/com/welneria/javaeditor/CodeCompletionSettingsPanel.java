/*
 * Presents a dialog for the editor's Environment settings: completion popup behaviour, how code
 * problems are shown, online Javadoc, and a JDK panel supplied by the editor context.
 * setVisible(true) reloads the JDK panel and copies the current Environment values into the
 * controls. initialize applies the JDK panel, writes the control values back and saves the
 * Environment. The delay controls are enabled only while auto-popup is ticked.
 */
package com.welneria.javaeditor;

import com.welneria.jdk.config.AbstractJdkPanel;
import com.welneria.editor.javacode.settings.ClassPathBuilder;
import com.welneria.editor.javacode.settings.Environment;
import com.welneria.editor.javacode.settings.JavaMode;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.ModifiedListener;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class CodeCompletionSettingsPanel<C extends ClassPathBuilder> extends AbstractDialog {

	private static final int DEFAULT_WIDTH = 600;

	/**
	 * Source of both the Environment and the JDK panel.
	 */
	private JavaCodeEditor<?, C> context;
	/**
	 * Optional; notified only when the JDK panel reports that it applied changes.
	 */
	private ModifiedListener modifiedListener;
	/**
	 * Also returned as the help key.
	 */
	private String title;
	private AbstractJdkPanel settingsHelper;
	private JCheckBox onlineDocCheckBox;
	private JCheckBox autoImportCheckBox;
	private JCheckBox autoPopupCheckBox;
	private JLabel delayLabel;
	private JSpinner delaySpinner;
	private JSpinner heightSpinner;
	private RadioButtonGroup<JavaMode> problemKindList;

	public CodeCompletionSettingsPanel(Window owner, JavaCodeEditor<?, C> context, ModifiedListener modifiedListener, String title) {
		super(owner);
		configure(context, modifiedListener, title);
	}

	/**
	 * Stores the arguments before initialize2 runs, so the overrides below that read context or
	 * title see them.
	 */
	private void configure(JavaCodeEditor<?, C> context, ModifiedListener modifiedListener, String title) {
		this.context = context;
		this.modifiedListener = modifiedListener;
		this.title = title;
		initialize2();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// addListeners routes only the auto-popup box here; every other action goes to the base
		// dialog.
		if (e.getSource() == autoPopupCheckBox) {
			updateDelayState();
		} else {
			super.actionPerformed(e);
		}
	}

	@Override
	protected String getHelpKey() {
		return title;
	}

	@Override
	protected String getDialogTitle() {
		return "Java Editor Settings";
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		autoImportCheckBox = new JCheckBox("Auto-import classes during code completion");
		autoPopupCheckBox = new JCheckBox("Auto-popup code completion after dot");
		delayLabel = new JLabel("Delay:");
		// Delay in milliseconds, 0 to 9999 in steps of 100; the popup height below runs from 0 to
		// 99 entries. The column counts size each text field to fit those values.
		delaySpinner = new JSpinner(new SpinnerNumberModel(0, 0, 9999, 100));
		((JSpinner.DefaultEditor) delaySpinner.getEditor()).getTextField().setColumns(4);
		heightSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		((JSpinner.DefaultEditor) heightSpinner.getEditor()).getTextField().setColumns(2);
		settingsHelper = context.createJdkPanel(this);
		problemKindList = new RadioButtonGroup<JavaMode>(JavaMode.values());
		onlineDocCheckBox = new JCheckBox("Use online documentation");
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		autoPopupCheckBox.addActionListener(this);
	}

	@Override
	protected JComponent computeSize() {
		// Stacks the four sections in one column that fills the available width.
		JPanel content = new JPanel(new MigLayout("insets 0", "[grow, fill]"));
		content.add(getLayoutConstraints(), "wrap");
		content.add(createProblemPanel(), "wrap");
		content.add(createJavadocPanel(), "wrap");
		content.add(settingsHelper, "wrap");
		return content;
	}

	private JPanel getLayoutConstraints() {
		JPanel constraintsPanel = new JPanel(new MigLayout("wrap, insets 0", "[][]", "[][]0[]para[]"));
		constraintsPanel.add(autoImportCheckBox, "spanx");
		constraintsPanel.add(autoPopupCheckBox, "spanx");
		constraintsPanel.add(delayLabel, "gapleft " + BUTTON_GAP);
		constraintsPanel.add(delaySpinner, "split");
		// The "ms" label is bound to the spinner's enabled state, so it greys out along with the
		// delay controls.
		constraintsPanel.add(SwingLafUtils.bindEnabled(new JLabel("ms"), delaySpinner), "wrap");
		constraintsPanel.add(new JLabel("Popup height:"));
		constraintsPanel.add(heightSpinner, "split");
		constraintsPanel.add(new JLabel("entries"), "wrap");
		SwingLafUtils.setTitledBorder(constraintsPanel, "Code Completion Popup Settings");
		return constraintsPanel;
	}

	private JPanel createProblemPanel() {
		JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[]"));
		problemKindList.addTo(panel);
		SwingLafUtils.setTitledBorder(panel, "Display Code Problems");
		return panel;
	}

	private JPanel createJavadocPanel() {
		JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
		panel.add(onlineDocCheckBox, "split 2");
		panel.add(new ComponentGroup(
				"When Internet Explorer is used as the default browser, warnings are displayed each time you show the "
						+ "Javadoc. By using the online documentation, these warnings are eliminated.",
				new JComponent[]{onlineDocCheckBox}));
		SwingLafUtils.setTitledBorder(panel, "Javadoc Settings");
		return panel;
	}

	@Override
	protected int getBaseWidth() {
		return DEFAULT_WIDTH;
	}

	@Override
	protected int getBaseHeight() {
		return -1;
	}

	@Override
	public void setVisible(boolean vsb) {
		// Values are loaded on every show, so the controls always start from the saved
		// Environment. setSelected fires no action event, so updateDelayState is called here to
		// match the loaded auto-popup value.
		if (vsb) {
			settingsHelper.reload();
			Environment environment = context.getEnvironment();
			autoImportCheckBox.setSelected(environment.isAutoImport());
			autoPopupCheckBox.setSelected(environment.isAutoPopup());
			delaySpinner.setValue(environment.getPopupDelay());
			heightSpinner.setValue(environment.getPopupHeight());
			problemKindList.setSelectedValue(environment.getProblemMode());
			onlineDocCheckBox.setSelected(environment.isOnlineDocumentation());
			updateDelayState();
		}
		super.setVisible(vsb);
	}

	@Override
	protected void initialize() {
		// The listener hears only about JDK panel changes; the Environment fields below are
		// written and saved either way.
		if (settingsHelper.applyChanges()) {
			if (modifiedListener != null) {
				modifiedListener.modified();
			}
		}
		Environment environment = context.getEnvironment();
		environment.setAutoImport(autoImportCheckBox.isSelected());
		environment.setAutoPopup(autoPopupCheckBox.isSelected());
		// A SpinnerNumberModel built from int values yields Integer values, which makes these
		// casts hold.
		environment.setPopupDelay(((Integer) delaySpinner.getValue()).intValue());
		environment.setPopupHeight(((Integer) heightSpinner.getValue()).intValue());
		environment.setProblemMode(problemKindList.getSelectedValue());
		environment.setOnlineDocumentation(onlineDocCheckBox.isSelected());
		// Persists all values before the base class finishes.
		context.getEnvironment().save();
		super.initialize();
	}

	private void updateDelayState() {
		boolean auto = autoPopupCheckBox.isSelected();
		delayLabel.setEnabled(auto);
		delaySpinner.setEnabled(auto);
	}

}
