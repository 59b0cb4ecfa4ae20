/*
 * Compact script editor widget: a read-only text field showing the script's first line and a
 * browse button that opens a ScriptEditDialog. The full code is kept in text, and load, setText
 * and a completed edit all refresh the field through updateDisplay. Subclasses supply scope, class
 * scope and session and may add components through layoutExtra and getLayoutConstraints. Subclass
 * constructors must call build after their own state is set.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.listedit.panels.StyledPanel;
import com.welneria.framework.platform.ContentListener;
import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ProbeProvider;
import com.zendeno.script.ScriptConfig;
import com.zendeno.script.ScriptMethod;

import java.awt.Color;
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

public abstract class ScriptFieldPanel extends StyledPanel {
    /**
     * Plain Color copy of the look-and-feel text field background, read once; it is restored
     * whenever the field is re-enabled.
     */
    static final Color fieldBackground = new Color(UIManager.getColor("TextField.background").getRGB());
    /**
     * Starts empty, so updateDisplay and firstLine always have a string to work on before anything
     * is loaded.
     */
    private String text = "";

    JTextField textField;
    private JButton editButton;

    private ScriptMethod selection;
    private ScriptEditDialog editorDialog;
    private ContentListener listener;

    protected ScriptFieldPanel() {
    }

    protected void build() {
        createComponents();
        layoutComponents();
        addListeners();
    }

    public abstract SettingsHolder getScope();

    public abstract EnumSetting getClassScope();

    public abstract ProbeProvider getSession();

    public void setListener(ContentListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean isStyled() {
        return false;
    }

    /**
     * A null script keeps the current text and only updates the selection, which is how
     * ScriptViewPanel switches methods without losing code.
     */
    public void load(final ScriptConfig script, ScriptMethod selection) {
        this.selection = selection;

        if (script != null) {
            text = script.getCode();
        }

        updateDisplay();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        updateDisplay();
    }

    private void updateDisplay() {
        textField.setText(firstLine(text));
        if (text.contains("\n")) {
            // multi-line scripts show their whole code as an HTML tooltip
            textField.setToolTipText("<HTML>" + text.replaceAll("\n", "<BR>").replaceFirst("/", "&#47;") + "</HTML>");
        } else {
            textField.setToolTipText(null);
        }

        // Moves the caret to the start so the beginning of the line is visible.
        textField.setCaretPosition(0);
    }

    public void save(final ScriptConfig script) {
        script.setCode(text);
    }

    public JButton getEditButton() {
        return editButton;
    }

    protected void createComponents() {
        textField = new ScriptTextField(this);
        textField.setBackground(fieldBackground);
        textField.setEditable(false);
        styleComponent(textField);

        editButton = FileDialogs.createBrowseButton();
        editButton.setName(getButtonName());
        styleComponent(editButton);
    }

    protected String getButtonName() {
        return "editScript";
    }

    public JTextField getTextField() {
        return textField;
    }

    public ScriptMethod getSelection()
    {
        return selection;
    }

    protected void layoutComponents() {
        // Column constraints come from getLayoutConstraints, and layoutExtra adds its components
        // before the field row so they fill the leading columns.
        setLayout(new MigLayout("insets 0", getLayoutConstraints()));

        layoutExtra();

        add(FileDialogs.createComponentRow(textField, editButton), "growx");

        styleComponent(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        textField.setEnabled(enabled);
        editButton.setEnabled(enabled);
    }

    protected void layoutExtra() {
    }

    protected String getLayoutConstraints() {
        return "[grow]";
    }

    protected void addListeners() {
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openEditor();
            }
        });

        textField.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("enabled")) {
                    if ((Boolean) evt.getNewValue()) {
                        // Enabled fields get the stored background back; disabled ones get null,
                        // so they inherit their background.
                        textField.setBackground(fieldBackground);
                    } else {
                        textField.setBackground(null);
                    }
                }
            }
        });
    }

    private void openEditor() {
        // Without a selected method there is no signature to build the editor context from, so
        // only an error message is shown.
        if (selection == null) {
            FrontendUtil.showMessage(this,
                    "<html>The signature of all selected methods in the <b>Specify methods</b> step must be the same<br>"
                            + "and at least one method must be specified.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The dialog is created once, owned by the enclosing window, and reused on later clicks.
        if (editorDialog == null) {
            editorDialog = ScriptEditDialog.create((Window) SwingUtilities.getAncestorOfClass(Window.class, this),
                getScope(), getClassScope(), getSession());
        }

        editorDialog.showSelection(selection);
        editorDialog.onConfigChanged();
        // Text is set after showSelection because the pane clears itself when the selected method
        // changed.
        editorDialog.setScriptText(text);
        editorDialog.setVisible(true);

        // Only an accepted edit replaces text, refreshes the field and notifies the listener;
        // cancelling leaves everything unchanged.
        if (!editorDialog.isCanceled()) {
            text = editorDialog.getScriptText();
            updateDisplay();

            if (listener != null) {
                listener.contentChanged();
            }
        }
    }

    private String firstLine(String text) {
        // split drops trailing empty strings, so "foo\n" yields one element and shows "foo"
        // without a marker, while the tooltip still appears.
        String[] result = text.split("\n");
        if (result.length == 1) {
            return result[0];
        }

        // For "\n  \nfoo\nbar" the blank lines are skipped and "foo [...]" is returned; multi-line
        // text with only blank lines gives "".
        for (String line : result) {
            if (line.trim().length() > 0) {
                return line + " [...]";
            }
        }

        return "";
    }

}
