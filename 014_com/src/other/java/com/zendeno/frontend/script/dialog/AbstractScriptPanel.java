/*
 * Compact script field for a form or list row: a read-only, zero-width text field showing a
 * summary of the script, next to an edit button that opens the script edit dialog through a
 * ScriptEditDialogLauncher. Subclasses supply the JDK store, override mode holder and class path
 * provider. They must call initPanel, which runs createComponents, layoutComponents and
 * addListeners in that order, before other methods, because the launcher and components are
 * created there. Text enters through loadScript or setScriptText and leaves through getScriptText
 * or saveScript. A confirmed, changed edit refreshes the field and notifies the change listener.
 */
package com.zendeno.frontend.script.dialog;

import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.CellFocusHandler;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.StyledListCellRendererBase;
import com.welneria.framework.gui.listedit.ThemedPanel;
import com.welneria.framework.gui.property.TextUtil;
import com.welneria.framework.util.ModifiedListener;
import com.welneria.framework.AppContext;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.settings.script.ScriptDescriptor;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractScriptPanel<C extends ScriptDescriptor>
        extends ThemedPanel
{
    public static final String editScriptComponentName = "editScript";

    /**
     * The launcher holds the script text and the signature. This panel keeps no copy, so
     * getScriptText and getMethodSelection always read from the launcher.
     */
    private ScriptEditDialogLauncher scriptEditor;
    private JTextField scriptField;
    private JButton editButton;
    private ModifiedListener changeListener;
    /**
     * Passed to showDialogAndCheck on each edit, so calling setAutoValidate later affects the next
     * edit.
     */
    private boolean autoValidate = true;

    protected AbstractScriptPanel() {
    }

    protected void initPanel() {
        createComponents();
        layoutComponents();
        addListeners();
    }

    public abstract ConfigStore<JdkInstallation> getEditorProvider();

    public abstract ModeHolder<JdkOverrideMode> getTypeProvider();

    public abstract ClassPathProvider getConfig();

    public void setAutoValidate(boolean autoValidate) {
        this.autoValidate = autoValidate;
    }

    public void setChangeListener(ModifiedListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    protected boolean isStyled() {
        return false;
    }

    public void loadScript(C entry, MethodDescriptor2 methodSelection) {
        scriptEditor.setMethodSelection(methodSelection);

        // A null entry keeps the previous text but still updates the signature. ScriptSessionPanel
        // uses this to change the signature without touching the text.
        if (entry != null) {
            scriptEditor.setScriptText(entry.getText());
        }

        refreshText();
    }

    public String getScriptText() {
        return scriptEditor.getScriptText();
    }

    public void setScriptText(String scriptText) {
        scriptEditor.setScriptText(scriptText);
        refreshText();
    }

    /**
     * Multi-line scripts get an HTML tooltip with line breaks. Only the first slash is escaped, so
     * a text like "a/b\nc/d" shows "a&#47;b<BR>c/d" in the markup. Single-line scripts clear the
     * tooltip.
     */
    private void refreshText() {
        String scriptText = scriptEditor.getScriptText() ;
        scriptField.setText(TextUtil.summarize(scriptText));

        if (scriptText.contains("\n")) {
            scriptField.setToolTipText("<HTML>" + scriptText.replaceAll("\n", "<BR>").replaceFirst("/", "&#47;") + "</HTML>"); // NOI18N
        }
        else scriptField.setToolTipText(null);

        // Moving the caret to 0 keeps the start of the summary visible in the narrow field.
        scriptField.setCaretPosition(0);
    }

    public void saveScript(C entry) {
        entry.setText(scriptEditor.getScriptText());
    }

    public JButton getEditButton() {
        return editButton;
    }

    protected void createComponents() {
        // The launcher is built from the abstract getters, so a subclass's providers must be ready
        // before initPanel runs.
        scriptEditor = new ScriptEditDialogLauncher(getEditorProvider(), getTypeProvider(), getConfig(), this);

        // zero width so that the field only takes the space granted by the layout
        scriptField = new JTextField() {
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                dim.width = 0;
                return dim;
            }

            public Dimension getMinimumSize() {
                Dimension dim = super.getMinimumSize();
                dim.width = 0;
                return dim;
            }
        };

        scriptField.setBackground(Dimens.fieldBackground);
        scriptField.setEditable(false);
        styleTextField(scriptField);

        editButton = ButtonFactory.createButton();
        editButton.setName(editScriptComponentName);
        CellFocusHandler.excludeFromDisable(editButton);
        styleButton(editButton);
    }

    protected JTextField getTextField() {
        return scriptField;
    }

    public MethodDescriptor2 getMethodSelection() {
        return scriptEditor.getMethodSelection();
    }

    protected void layoutComponents() {
        // "insets 0" removes the outer margin, and the column constraints come from
        // getLayoutConstraints, by default a single growing column. Extra components are added
        // before the field and button pair, so they occupy the leading columns.
        setLayout(new MigLayout("insets 0", getLayoutConstraints()));
        addExtraComponents();
        add(StyledListCellRendererBase.pairWithButton(scriptField, editButton), "growx");
        styleComponent(this);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The field and the button follow the panel's enabled state, which also sets the field
        // background through the property listener added in addListeners.
        scriptField.setEnabled(enabled);
        editButton.setEnabled(enabled);
    }

    protected void addExtraComponents() {
    }

    protected String getLayoutConstraints() {
        return "[grow]"; // NOI18N
    }

    protected void addListeners() {
        editButton.addActionListener(e -> onEditClicked());

        scriptField.addPropertyChangeListener(e -> {
            // An enabled field gets the field background. A disabled one gets a null background,
            // which in Swing means it shows its parent's background.
            if (e.getPropertyName().equals("enabled")) { // NOI18N
                if ((Boolean)e.getNewValue())
                    scriptField.setBackground(Dimens.fieldBackground);
                else
                    scriptField.setBackground(null);
            }
        });
    }

    public void onEditClicked()
    {
        // A null signature blocks editing with an error alert, because the edit dialog reads the
        // signature to build its header and class path.
        if (scriptEditor.getMethodSelection() == null) {
            AppContext.getInstance().showAlert(this, "Methods with different signatures detected", "The signature of all selected methods in the \"Specify methods\" step must be the same\nand at least one method must be specified.", JOptionPane.ERROR_MESSAGE); // NOI18N
            return;
        }

        // Only a confirmed dialog whose text differs from the launcher's baseline refreshes the
        // field and notifies. A cancel or an unchanged text does neither.
        if (scriptEditor.showDialogAndCheck(autoValidate)) {
            refreshText();
            notifyModified();
        }
    }

    protected void notifyModified() {
        // The listener is optional and may be null.
        if (changeListener != null)
            changeListener.modified();
    }
}
