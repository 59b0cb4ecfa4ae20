package com.zendeno.frontend.scripteditor;

import com.common.script.editor.config.JdkRegistry;
import com.common.script.editor.config.JdkSelector;
import com.common.ui.forms.EditListener;
import com.welneria.framework.gui.ButtonFactory;
import com.lordelix.view.StyledPanel;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.model.SessionHost;
import com.zendeno.launch.JdkChoice;
import com.zendeno.model.script.ScriptConfig;
import com.zendeno.model.settings.ScriptSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Compact one-line view of a script's text with a button that opens the full script editor.
 */
public abstract class ScriptTextPanel<C extends ScriptConfig> extends StyledPanel {

    /**
     * The colour is copied into a new Color so the value, not the look-and-feel resource, is kept
     * and restored when the field is re-enabled.
     */
    private static final Color FIELD_BACKGROUND = new Color(UIManager.getColor("TextField.background").getRGB());

    private String scriptText = "";
    private JTextField textField;
    private JButton editButton;
    private com.zendeno.model.script.InstructionKind selectedMethods;
    private ScriptEditDialog dialog;
    private EditListener listener;

    protected ScriptTextPanel() {
    }

    public abstract JdkRegistry<ScriptSettings> getScriptSource();

    public abstract JdkSelector<JdkChoice> getScriptFactory();

    public abstract SessionHost getSettings();

    protected void initialize() {
        createTextField();
        layoutComponents();
        addListeners();
    }

    public void setListener(EditListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean isStyled() {
        return false;
    }

    public void setContext(C script, com.zendeno.model.script.InstructionKind selectedMethods) {
        this.selectedMethods = selectedMethods;
        // A null script keeps the previous text, so only the method selection changes.
        if (script != null) {
            scriptText = script.getText();
        }
        updateText();
    }

    public String getScriptText() {
        return scriptText;
    }

    public void setScriptText(String text) {
        scriptText = text;
        updateText();
    }

    private void updateText() {
        textField.setText(firstLine(scriptText));
        // Multi-line scripts get an HTML tooltip with each newline turned into a line break;
        // single-line text needs no tooltip.
        if (scriptText.contains("\n")) {
            // Only the first slash is escaped as an entity, e.g. "a/b/c" becomes "a&#47;b/c".
            textField.setToolTipText("<HTML>" + scriptText.replaceAll("\n", "<BR>").replaceFirst("/", "&#47;") + "</HTML>");
        } else {
            textField.setToolTipText(null);
        }
        // The caret goes back to 0 so the start of the text stays visible in the narrow field.
        textField.setCaretPosition(0);
    }

    public void applyText(C script) {
        script.setText(scriptText);
    }

    public JButton getEditButton() {
        return editButton;
    }

    protected void createTextField() {
        textField = new JTextField() {
            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                // A zero width lets the layout decide the field width, so long script lines do not
                // widen the panel.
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
        textField.setBackground(FIELD_BACKGROUND);
        textField.setEditable(false);
        styleTextField(textField);

        editButton = ButtonFactory.createButton();
        editButton.setName(getEditButtonName());
        styleComponent(editButton);
    }

    protected String getEditButtonName() {
        return "editScript";
    }

    protected JTextField getTextField() {
        return textField;
    }

    public com.zendeno.model.script.InstructionKind getSelectedMethods() {
        return selectedMethods;
    }

    protected void layoutComponents() {
        setLayout(new MigLayout("insets 0", getLayoutConstraints()));
        addExtraComponents();
        add(ButtonFactory.createFieldWithButton(textField, editButton), "growx");
        styleComponent(this);
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        textField.setEnabled(b);
        editButton.setEnabled(b);
    }

    protected void addExtraComponents() {
    }

    protected String getLayoutConstraints() {
        return "[grow]";
    }

    protected void addListeners() {
        editButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openEditor();
            }
        });

        textField.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getPropertyName().equals("enabled")) {
                    if ((Boolean) event.getNewValue()) {
                        textField.setBackground(FIELD_BACKGROUND);
                    } else {
                        // When disabled, the background is reset to null so the default disabled
                        // look is used.
                        textField.setBackground(null);
                    }
                }
            }
        });
    }

    private void openEditor() {
        // Without a method selection the script cannot be typed, so the editor is not opened.
        if (selectedMethods == null) {
            GuiHelper.showMessage(this, "<html>The signature of all selected methods in the <b>Specify methods</b> step must be the same" +
                    "<br>and at least one method must be specified.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The editor dialog is created once and reused; its owner is the window holding this panel
        // at first use.
        if (dialog == null) {
            dialog = ScriptEditDialog.create((Window) SwingUtilities.getAncestorOfClass(Window.class, this),
                    getScriptSource(),
                    getScriptFactory(), getSettings());
        }
        // The method selection is set before the text because ScriptEditor.setSelectedMethods
        // clears the text when the selection changes.
        dialog.setSettings(selectedMethods);
        dialog.prepare();
        dialog.setText(scriptText);
        dialog.setVisible(true);
        // Only a confirmed edit updates the text and notifies the listener.
        if (!dialog.isCancelled()) {
            scriptText = dialog.getText();
            updateText();
            if (listener != null) listener.onEdited();
        }
    }

    private String firstLine(String text) {
        String[] lines = text.split("\n");
        // A text without newlines is shown unchanged; otherwise the first non-blank line is
        // followed by " [...]", and all-blank text shows "".
        if (lines.length == 1) return lines[0];
        for (String line : lines) {
            if (line.trim().length() > 0) return line + " [...]";
        }
        return "";
    }
}
