/*
 * A form panel that shows a script as a read-only one-line field next to an edit button, with the
 * text held in a ScriptEditorFactory. build creates the components, lays them out, and wires the
 * button, in that order. createComponents calls the abstract getters, so subclasses must have
 * their settings ready before build runs. The edit button opens the editor. When the text changes,
 * the field is refreshed and the change listener is told. loadValue and saveValue move the script
 * between the configuration and the factory.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.api.EnvironmentProvider;
import com.welneria.codeeditor.api.JdkSettings;
import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.ComponentSupport;
import com.welneria.framework.gui.FormSupport;
import com.welneria.framework.gui.common.panels.FormPanel;
import com.welneria.framework.model.ModificationListener;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.model.ProfileConnection;
import com.zendeno.profiling.options.SessionJdkMode;
import com.zendeno.script.MethodTarget;
import com.zendeno.model.script.ScriptConfig;
import com.zendeno.model.settings.ScriptEnvironment;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with a read-only script field and a button that opens the script editor dialog.
 * Subclasses supply the editor settings and may add further controls to the layout.
 * @param <C> the script configuration that is loaded and saved by this panel
 */
public abstract class ScriptFieldPanel<C extends ScriptConfig> extends FormPanel implements FormSupport.ComponentProvider {
	public static final String EDIT_SCRIPT_NAME = "editScript";

	/**
	 * The panel holds no text of its own. All script text and the selection live here, and the
	 * field only mirrors them.
	 */
	private ScriptEditorFactory editorFactory;
	private JTextField scriptField;
	private JButton editButton;
	private ModificationListener changeListener;
	/**
	 * Read each time the editor opens, so a change takes effect on the next edit.
	 */
	private boolean editable = true;

	/**
	 * Subclasses pass the editor settings with implementations of {@link ScriptFieldPanel#getSourceDocument()},
	 * {@link ScriptFieldPanel#getEditorModel()} and {@link ScriptFieldPanel#getClassPathSource()}.
	 */
	protected ScriptFieldPanel() {
	}

	protected void build() {
		// Components must exist before layout and action binding, which both reference the field
		// and button.
		createComponents();
		layoutComponents();
		bindActions();
	}
	public abstract EnvironmentProvider<ScriptEnvironment> getSourceDocument();
	public abstract JdkSettings<SessionJdkMode> getEditorModel();
	public abstract ProfileConnection getClassPathSource();

	/**
	 * Decides whether the script can be edited by the user.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setChangeListener(ModificationListener changeListener) {
		this.changeListener = changeListener;
	}

	@Override
	public boolean isStretchable() {
		return false;
	}

	/**
	 * A null configuration keeps the current text and only updates the selection.
	 * ScriptFieldEditor uses this to change the selection alone.
	 */
	public void loadValue(C configuration, MethodTarget methodTarget) {
		editorFactory.setSelection(methodTarget);
		if (configuration != null) {
			editorFactory.setText(configuration.getScript());
		}
		refreshText();
	}

	public String getScriptText() {
		return editorFactory.getText();
	}

	public void setScriptText(String text) {
		editorFactory.setText(text);
		refreshText();
	}

	private void refreshText() {
		String scriptText = editorFactory.getText();
		// Multi-line scripts also get an HTML tooltip with one line per row. Single-line scripts
		// have their tooltip cleared.
		scriptField.setText(ScriptConfig.getDisplayText(scriptText));
		if (scriptText.contains("\n")) {
			scriptField.setToolTipText(toHtml(scriptText));
		} else {
			scriptField.setToolTipText(null);
		}
		// Moving the caret to 0 shows the start of a long script instead of its end.
		scriptField.setCaretPosition(0);
	}

	private String toHtml(String scriptText) {
		// Example: "a\nb/c" becomes "<HTML>a<BR>b&#47;c</HTML>". Only the first slash is replaced.
		return "<HTML>" + scriptText.replaceAll("\n", "<BR>").replaceFirst("/", "&#47;") + "</HTML>";
	}

	public void saveValue(C configuration) {
		configuration.setScript(editorFactory.getText());
	}

	public JButton getEditButton() {
		return editButton;
	}

	protected void createComponents() {
		// This runs during build, so getSourceDocument, getEditorModel and getClassPathSource must
		// already return values.
		editorFactory = new ScriptEditorFactory(getSourceDocument(), getEditorModel(), getClassPathSource(), this);
		
		scriptField = new JTextField() {
			@Override
			public Dimension getPreferredSize() {
				Dimension size = super.getPreferredSize();
				// A width of 0 for the preferred and minimum sizes stops a long script from
				// widening the form. The actual width comes from the "growx" constraint in
				// layoutComponents.
				size.width = 0;
				return size;
			}

			@Override
			public Dimension getMinimumSize() {
				Dimension size = super.getMinimumSize();
				size.width = 0;
				return size;
			}
		};
		scriptField.setEditable(false);
		register(scriptField);
		
		editButton = ComponentFactory.createEditButton();
		// The literal equals EDIT_SCRIPT_NAME.
		editButton.setName("editScript");
		ComponentSupport.configureButton(editButton);
		register(editButton);
	}

	protected JTextField getScriptField() {
		return scriptField;
	}

	public MethodTarget getScriptSelection() {
		return editorFactory.getSelection();
	}

	protected void layoutComponents() {
		// "insets 0" lets the panel sit flush inside an enclosing form. The column constraints may
		// be extended by subclasses.
		setLayout(new MigLayout("insets 0", getLayoutConstraints()));
		
		// Extra controls are added before the field panel so they take the leading columns
		// declared in getLayoutConstraints.
		addExtraControls();
		add(ComponentFactory.createFieldPanel(scriptField, editButton), "growx");

		register(this);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		scriptField.setEnabled(enabled);
		editButton.setEnabled(enabled);
	}

	@Override
	public Collection<JComponent> getFormComponents() {
		return Arrays.asList(scriptField, editButton);
	}

	/**
	 * Lets subclasses add components to the panel before the script field is added.
	 */
	protected void addExtraControls() {
	}

	/**
	 * Can be overridden to include other components in the layout.
	 * @return Column constraints used for the layout manager of this panel.
	 */
	protected String getLayoutConstraints() {
		return "[grow]";
	}

	protected void bindActions() {
		editButton.addActionListener(e -> validateAndSave());
	}

	public boolean validateAndSave() {
		// A null selection blocks the editor. An error message is shown instead, and the method
		// returns false.
		if (editorFactory.getSelection() == null) {
			Resources.showMessage(ScriptFieldPanel.this,
					FrontendMessages.getMessage("methods.with.different.signatures.alert"),
					FrontendMessages.getText("methods.with.different.signatures.message",
							"The signature of all selected methods in the \"Specify methods\" step must be the same,\n" + "and at least one method must be specified."),
					JOptionPane.ERROR_MESSAGE);
		} else {
			// Returns true only when OK was pressed and the text differs from the baseline. A
			// cancel or unchanged text returns false and leaves the field untouched.
			if (editorFactory.showDialog(editable)) {
				refreshText();
				notifyModified();
				return true;
			}
		}

		return false;
	}

	protected void notifyModified() {
		// The listener is optional, and nothing happens until setChangeListener has been called.
		if (changeListener != null) {
			changeListener.modified();
		}
	}
}
