/*
 * A compact script editor row: a read-only text field shows the script, and a square button opens
 * the full dialog through a ScriptDialogController that holds the text and target method.
 * Subclasses supply the providers through abstract getters and must call initialize once, after
 * those getters can answer. initialize creates the controller and components, lays them out, then
 * attaches listeners. A press of the button runs validateAndApply. When the dialog reports changed
 * text, the field is refreshed and the optional ModifiedListener is notified.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.PropagationHelper;
import com.welneria.framework.gui.tables.TransparentPanel;
import com.welneria.framework.listener.ModifiedListener;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.compiler.JdkMode;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.classpath.ScriptConfig;
import com.zendeno.classpath.ScriptMethod;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractScriptPanel<C extends ScriptConfig> extends TransparentPanel implements HelpLabel.Provider
{
    public static final String EDIT_SCRIPT_NAME = "editScript";
    
    private ScriptDialogController scriptEditor;
    private JTextField scriptField;
    private JButton editButton;
    private ModifiedListener listener;
    private boolean validateOnSave = true;

    protected AbstractScriptPanel()
    {
    }

    /**
     * The order matters: layoutComponents and addListeners use the field and button that
     * createComponents makes. The constructor does not call this method, so each subclass must.
     */
    protected void initialize()
    {
        createComponents();
        layoutComponents();
        addListeners();
    }

    public abstract SettingsHolder<JdkInfo> getSourceProvider();

    public abstract EnumSelector<JdkMode> getClasspathProvider();

    public abstract ClassPathSource getScriptSupport();

    public void setValidateOnSave(boolean validateOnSave)
    {
        this.validateOnSave = validateOnSave;
    }

    public void setListener(ModifiedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean hasHelp()
    {
        return false;
    }

    /**
     * With a null config, only the target changes and the previously held text is kept and
     * redisplayed.
     */
    public void loadValue(C config, ScriptMethod method)
    {
        scriptEditor.setTarget(method);

        if (config != null)
            scriptEditor.setScriptText(config.getCode());
        refreshDisplay();
    }

    /**
     * config must be non-null; only the code is written back.
     */
    public void applyTo(C config)
    {
        config.setCode(scriptEditor.getScriptText());
    }

    public String getScriptText()
    {
        return scriptEditor.getScriptText();
    }

    public void setScriptText(String scriptText)
    {
        scriptEditor.setScriptText(scriptText);
        refreshDisplay();
    }

    /**
     * The field shows the normalized form of the text. Multi-line text also gets an HTML tooltip
     * with the full script. Moving the caret to 0 keeps the start of a long text visible.
     */
    private void refreshDisplay()
    {
        String scriptText = scriptEditor.getScriptText();
        scriptField.setText(ScriptConfig.normalizePath(scriptText));
        if (scriptText.contains("\n"))
        {
            scriptField.setToolTipText(toHtmlTooltip(scriptText));
        } else
        {
            scriptField.setToolTipText(null);
        }
        scriptField.setCaretPosition(0);
    }
    

    /**
     * Every newline becomes <BR>, but only the first "/" is replaced with its entity. Example:
     * "a/b\nc/d" becomes "<HTML>a&#47;b<BR>c/d</HTML>".
     */
    private String toHtmlTooltip(String text)
    {
        return "<HTML>" + text.replaceAll("\n", "<BR>").replaceFirst("/", "&#47;") + "</HTML>";
    }

    public JButton getEditButton()
    {
        return editButton;
    }

    protected void createComponents()
    {
        scriptEditor = new ScriptDialogController(getSourceProvider(), getClasspathProvider(), getScriptSupport(), this);

        // Forcing the preferred and minimum widths to 0 stops a long script from widening the
        // layout. The field takes its width from the "growx" constraint instead.
        scriptField = new JTextField() {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize()
            {
                Dimension preferredSize = super.getPreferredSize();
                preferredSize.width = 0;
                return preferredSize;
            }

            @Override
            public Dimension getMinimumSize()
            {
                Dimension minimumSize = super.getMinimumSize();
                minimumSize.width = 0;
                return minimumSize;
            }
        };
        scriptField.setEditable(false);
        makeTransparent(scriptField);

        editButton = ComponentFactory.createSquareButton();
        editButton.setName(EDIT_SCRIPT_NAME);
        PropagationHelper.register(editButton);
        makeTransparent(editButton);
    }

    protected JTextField getScriptField()
    {
        return scriptField;
    }


    public ScriptMethod getTarget()
    {
        return scriptEditor.getTarget();
    }

    protected void layoutComponents()
    {
        // Subclasses prepend columns through getColumnLayout and add their components in
        // addExtraComponents. Those components therefore come before the field and button panel,
        // which is added last.
        setLayout(new MigLayout("insets 0", getColumnLayout()));
        addExtraComponents();
        add(ComponentFactory.createButtonPanel(scriptField, editButton), "growx");

        makeTransparent(this);
    }

    /**
     * Enabling or disabling the panel is forwarded to both child components, which do not follow
     * their parent by themselves.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        scriptField.setEnabled(enabled);
        editButton.setEnabled(enabled);
    }

    @Override
    public Collection<JComponent> getEditComponents()
    {
        return Arrays.asList(scriptField, editButton);
    }

    protected void addExtraComponents() {

    }

    protected String getColumnLayout()
    {
        return "[grow]";
    }

    
    protected void addListeners()
    {
        editButton.addActionListener(e -> validateAndApply());
    }

    /**
     * Returns true only when the dialog reports changed text. A missing target, meaning no usable
     * method signature, shows an error and opens no dialog.
     */
    public boolean validateAndApply()
    {
        if (scriptEditor.getTarget() == null)
        {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("methods.with.different.signatures.alert"),
                    FrontendMessages.getText("methods.with.different.signatures.message",
                            "The signature of all selected methods in the \"Specify methods\" step must be the same\n" +
                            "and at least one method must be specified."),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // validateOnSave is handed to the controller as the dialog's edit flag.
        if (scriptEditor.showDialogAndCheckChanges(validateOnSave))
        {
            refreshDisplay();
            notifyModified();
            return true;
        }
        return false;
    }

    /**
     * The listener is optional; with none set, modifications are silently dropped.
     */
    protected void notifyModified()
    {
        if (listener != null)
            listener.modified();
    }
}
