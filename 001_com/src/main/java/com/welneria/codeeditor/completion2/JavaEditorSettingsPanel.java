/*
 * Dialog for the Java editor's tab size, code completion, formatting profile and problem display
 * settings. Each time the dialog is shown, it copies the current values from the editor's config
 * into the controls and snapshots the preview panel. Pressing OK validates the profile path and
 * notifies the listener if the preview changed. It then writes every control back to the config
 * and saves it. The canceled flag records whether the last showing ended through a successful OK.
 */
package com.welneria.codeeditor.completion2;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.jdk.JdkPanelBase;
import com.welneria.codeeditor.config.EditorContext2;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.ProblemsLevel;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.OkCancelBaseDialog;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.ModeSelector;
import com.welneria.framework.gui.PanelFactory;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TextColors;
import com.welneria.framework.util.ModificationListener;

import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Java editor profile, formatting and code completion settings panel.
 */
public class JavaEditorSettingsPanel<C extends EditorModel> extends OkCancelBaseDialog {
	/**
	 * Returned by getPreferredWidth as the dialog's width.
	 */
	private static final int POPUP_HEIGHT = 600;
	/**
	 * Extension filter passed to the profile file chooser, limiting it to XML files.
	 */
	private static final String[] XML_EXTENSIONS = new String[] { ".xml" };
	
	/**
	 * May be null; okPressed checks for that before notifying it.
	 */
	private ModificationListener settingsListener;
	private String profilePath;
	
	private JdkPanelBase previewPanel;

	private JSpinner tabSizeSpinner;
	private JCheckBox autoImportCheckBox;
	private JCheckBox insertStubsCheckBox;
	private JCheckBox suggestCheckBox;
	private JSpinner popupHeightSpinner;
	private JCheckBox eclipseProfileCheckBox;
	private JTextField profileField;
	private JButton browseButton;
	private JCheckBox blockFormatCheckBox;
	private ModeSelector<ProblemsLevel> problemsList;
	/**
	 * Set to true whenever the dialog is shown and cleared only at the end of a successful
	 * okPressed, so closing any other way leaves it true. It is false before the first showing.
	 */
	private boolean canceled;
	
	private BaseCodeEditor<?, C> completionEditor;
	
	/**
	 * Static, so every instance of the dialog starts the chooser in the folder of the last profile
	 * picked; null until a file is chosen.
	 */
	private static File lastProfileDir;

	public JavaEditorSettingsPanel(Window window, BaseCodeEditor<?, C> completionEditor, ModificationListener settingsListener, String profilePath) {
		super(window);
		setup(completionEditor, settingsListener, profilePath);
	}
	/**
	 * Stores the collaborators before calling initDialog, since setupComponents dereferences
	 * completionEditor to build the preview panel.
	 */
	private void setup(BaseCodeEditor<?, C> completionEditor, ModificationListener settingsListener, String profilePath) {
		this.completionEditor = completionEditor;
		this.settingsListener = settingsListener;
		this.profilePath = profilePath;
		initDialog();
	}
	protected String getHelpTopic() {
		return this.profilePath;
	}

	@Override
	protected String getDialogTitle() {
		return EditorMessages.getString("java.editor.settings.title");
	}

	@Override
	protected void setupComponents() {
		super.setupComponents();
		// The model bounds tab size to 0 through 16 in steps of 1; setVisible replaces the initial
		// 0 with the editor's tab size on each opening.
		tabSizeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 16, 1));
		autoImportCheckBox = new JCheckBox(EditorMessages.getString("auto.import.classes.checkbox"));
		insertStubsCheckBox = new JCheckBox(EditorMessages.getString("insert.stubs.checkbox"));
		suggestCheckBox = new JCheckBox(EditorMessages.getString("suggest.as.you.type.checkbox"));
		// Bounded to 0 through 99, at most two digits, which is why the spinner's text field is
		// set to two columns.
		popupHeightSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		((JSpinner.DefaultEditor) popupHeightSpinner.getEditor()).getTextField().setColumns(2);
		eclipseProfileCheckBox = new JCheckBox(EditorMessages.getString("use.eclipse.profile.label"));
		profileField = new JTextField();
		browseButton = FileDialogs.createBrowseButton();
		blockFormatCheckBox = new JCheckBox(EditorMessages.getString("format.block.on.closing.brace.checkbox"));
		// The preview panel comes from the editor, with this dialog passed in. It is saved when
		// the dialog opens and checked for changes in okPressed.
		this.previewPanel = this.completionEditor.createPanel(this);
		problemsList = new ModeSelector<ProblemsLevel>(ProblemsLevel.values());
		addListeners();
	}
	
	private void addListeners() {
		// Starts the chooser in the last used folder; a null result leaves both the field and the
		// remembered folder unchanged.
		this.browseButton.addActionListener(e -> {
			File f = FileDialogs.chooseFile(this, lastProfileDir, 
					EditorMessages.getString("choose.eclipse.profile.file.title"), XML_EXTENSIONS, EditorMessages.getString("xml.files.label"));
			if (f != null) {
				lastProfileDir = f.getParentFile();
				this.profileField.setText(f.getPath());
			}
		});
	}
	@Override
	protected JComponent createMainComponent() {
		// Lays out one growing column; each section wraps to its own row, with the preview panel
		// last.
		JPanel p = new JPanel(new MigLayout("insets 0", "[grow, fill]"));
		p.add(createTabPanel(), "wrap");
		p.add(createCompletionPanel(), "wrap");
		p.add(createFormattingPanel(), "wrap");
		p.add(PanelFactory.createTitledPanel(EditorMessages.getString("display.code.problems.title"), createProblemsPanel()), "wrap");
		p.add(previewPanel, "wrap");
		return p;
	}

	private JPanel createProblemsPanel() {
		JPanel p = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
		for (ProblemsLevel level : ProblemsLevel.values())
			problemsList.addTo(p, level, "|");
		return p;
	}

	private JPanel createTabPanel() {
		JPanel p = new JPanel(new MigLayout("wrap, insets 0", "[][grow]"));
		p.add(new JLabel(EditorMessages.getString("tab.size.label")));
		p.add(this.tabSizeSpinner);
		SwingUtils.setTitledBorder(p, EditorMessages.getString("editor.settings.title"));
		return p;
	}

	private JPanel createCompletionPanel() {
		// The row constraints put a paragraph gap before the fourth row, separating the popup
		// height row from the three checkboxes.
		JPanel p = new JPanel(new MigLayout("wrap, insets 0", "[][]", "[][][]para[]"));
		p.add(autoImportCheckBox, "spanx");
		p.add(insertStubsCheckBox, "spanx");
		p.add(suggestCheckBox, "spanx");		
		p.add(new JLabel(EditorMessages.getString("popup.height.label")));
		// split keeps the spinner and the entries label in one cell, and wrap ends the row after
		// the label.
		p.add(this.popupHeightSpinner, "split");
		p.add(new JLabel(EditorMessages.getString("entries.label")), "wrap");
		SwingUtils.setTitledBorder(p, EditorMessages.getString("code.completion.settings.title"));
		return p;
	}

	private JPanel createFormattingPanel() {
		JPanel p = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
		PanelFactory.addCheckBoxWithInfo(this.eclipseProfileCheckBox, p, EditorMessages.getHtml("eclipse.profile.info",
				"Reformatting is done according to the Eclipse default Java formatting style.\n" + 
				"<p>\n" + 
				"If you would like to use custom formatting settings, you can <b>export a single Eclipse profile</b>\n" + 
				"and specify the file below. Eclipse XML profile files are supported by Eclipse, IntelliJ IDEA\n" + 
				"and the RedHat Java plugin of VS Code.\n" + 
				"</p>\n" + 
				"<ul>\n" + 
				"<li>\n" + 
				"    In the Eclipse IDE under \"Preferences->Java Code Style Formatter\", edit the profile and\n" + 
				"    click on \"Export\" next to the profile name.\n" + 
				"</li>\n" + 
				"<li>\n" + 
				"    In the IntelliJ IDEA settings under \"Editor->Code Style\", open the action menu next to the\n" + 
				"    scheme and choose \"Export->Export Eclipse XML File\".\n" + 
				"</li>\n" + 
				"<li>\n" + 
				"    In VS Code, if you use the RedHat Java plugin, the Eclipse XML file is the way formatting\n" + 
				"    settings are configured, and you can use the same one as specified in the plugin settings.\n" + 
				"</li>\n" + 
				"</ul>\n" + 
				"<p>\n" + 
				"Note that if the file contains multiple profiles, the first one will be used.\n" + 
				"</p>\n"));
		// The profile path field and browse button form one row, tied to the Eclipse checkbox
		// through bindToggleEnabled and indented by INDENT_GAP beneath it.
		p.add(SwingUtils.bindToggleEnabled(FileDialogs.createComponentRow(this.profileField, this.browseButton), this.eclipseProfileCheckBox),
				"growx, gapleft " + TextColors.INDENT_GAP);
		p.add(this.blockFormatCheckBox);
		SwingUtils.setTitledBorder(p, EditorMessages.getString("formatting.settings.title"));
		return p;
	}

	@Override
	protected int getPreferredWidth() {
		return POPUP_HEIGHT;
	}

	@Override
	protected int getPreferredHeight() {
		return -1;
	}

	@Override
	public void setVisible(boolean b) {
		// Only the opening path loads values; hiding just delegates to the superclass.
		if (b) {
			canceled = true;
			// The preview's state is saved on opening so isModified in okPressed can detect changes
			// made during this session.
			previewPanel.save();
			EditorContext2 config = completionEditor.getConfig();
			// Tab size is read from the editor itself, while every other value comes from its
			// config.
			tabSizeSpinner.setValue(completionEditor.getTabSize());
			autoImportCheckBox.setSelected(config.isAutoImport());
			insertStubsCheckBox.setSelected(config.isInsertStubs());
			suggestCheckBox.setSelected(config.isAutoPopup());
			popupHeightSpinner.setValue(config.getLookupHeight());
			eclipseProfileCheckBox.setSelected(config.isUseEclipseProfile());
			blockFormatCheckBox.setSelected(config.isFormatBlockOnClosingBrace());
			profileField.setText(config.getEclipseProfile());
			problemsList.setMode(config.getProblemsLevel());
		}
		super.setVisible(b);
	}

	@Override
	protected void okPressed() {
		// isBlank also rejects a path made only of spaces. The dialog then stays open with focus
		// on the field, and nothing is written to the config.
		if (eclipseProfileCheckBox.isSelected() && profileField.getText().isBlank()) {
			profileField.requestFocus();
			AppContext.getInstance().showAlert(this, EditorMessages.getString("profile.empty.alert"), null, 2);
			return;
		}
		// The listener is notified before the config is written, and only when the preview changed
		// and a listener was given.
		if (previewPanel.isModified() && settingsListener != null) {
			settingsListener.modified();
		}
		EditorContext2 config = this.completionEditor.getConfig();
		// Both spinner models were built from int arguments, so their values are Integer and the
		// cast holds.
		config.setTabSize(((Integer) CommonIcons.getSpinnerValue(tabSizeSpinner)).intValue());
		config.setAutoImport(autoImportCheckBox.isSelected());
		config.setInsertStubs(insertStubsCheckBox.isSelected());
		config.setAutoPopup(suggestCheckBox.isSelected());
		config.setLookupHeight(((Integer) CommonIcons.getSpinnerValue(popupHeightSpinner)).intValue());
		config.setUseEclipseProfile(eclipseProfileCheckBox.isSelected());
		// The path is stored even when the checkbox is off, so it survives the checkbox being
		// switched off and on again.
		config.setEclipseProfile(profileField.getText());
		config.setFormatBlockOnClosingBrace(blockFormatCheckBox.isSelected());
		config.setProblemsLevel(problemsList.getMode());
		// The config is saved before super.okPressed, so the settings are persisted before the dialog
		// closes.
		this.completionEditor.getConfig().save();
		// Cleared only after saving, so an exception thrown by save leaves the dialog reported as
		// canceled.
		canceled = false;
		super.okPressed();
	}

	public boolean isCanceled() {
		return canceled;
	}
}
