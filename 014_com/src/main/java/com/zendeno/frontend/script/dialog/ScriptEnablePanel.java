/*
 * Script field preceded by a check box, labelled with the script name, that marks the script as
 * enabled. The box's selection is loaded from and saved to the entry's enabled flag, the text
 * field and edit button are tied to it through bindEnabled, and toggling it reports a
 * modification. Construction passes false to the base constructor so that scriptName and
 * buttonFactory are set before initPanel, whose createComponents builds the check box.
 */
package com.zendeno.frontend.script.dialog;

import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.framework.gui.CellFocusHandler;
import com.welneria.framework.gui.ComponentWrapperPanel;
import com.welneria.framework.gui.LayoutSizes;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ScriptEntry;

import javax.swing.JCheckBox;

public class ScriptEnablePanel<C extends ScriptEntry>
        extends BasicScriptPanel<C>
{
    public static final String enableScriptComponentName = "enableScript";

    private String scriptName;
    private LayoutSizes buttonFactory;
    private JCheckBox enableCheckBox;

    public ScriptEnablePanel(String scriptName, LayoutSizes buttonFactory, ConfigStore<JdkInstallation> editor, ModeHolder<JdkOverrideMode> classProvider, ClassPathProvider config) {
        this(scriptName, buttonFactory, editor, classProvider, config, true);
    }

    protected ScriptEnablePanel(String scriptName, LayoutSizes buttonFactory, ConfigStore<JdkInstallation> editor, ModeHolder<JdkOverrideMode> classProvider, ClassPathProvider config, boolean layoutComponents) {
        // initPanel runs last, so the inherited components are created first, then the check box.
        // The check box therefore exists before layoutComponents calls addExtraComponents.
        super(editor, classProvider, config, false);
        this.scriptName = scriptName;
        this.buttonFactory = buttonFactory;
        if (layoutComponents) initPanel();
    }

    public JCheckBox getEnableCheckBox() {
        return enableCheckBox;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        enableCheckBox = new JCheckBox(scriptName);
        enableCheckBox.setName(enableScriptComponentName);
        CellFocusHandler.stopPropagationOnDisable(enableCheckBox);
        styleCheckBox(enableCheckBox);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        SwingLafUtils.bindEnabled(getTextField(), enableCheckBox);
        SwingLafUtils.bindEnabled(getEditButton(), enableCheckBox);
        // notifyModified reaches a listener only if one was set through setChangeListener.
        enableCheckBox.addActionListener(e -> notifyModified());
    }

    @Override
    public void loadScript(C entry, MethodDescriptor2 methodSelection) {
        super.loadScript(entry, methodSelection);
        // Unlike the base loadScript, which accepts a null entry, this override reads the entry's
        // flag and so needs a non-null entry.
        enableCheckBox.setSelected(entry.isEnabled());
    }

    @Override
    public void saveScript(C entry)
    {
        super.saveScript(entry);
        entry.setEnabled(enableCheckBox.isSelected());
    }

    @Override
    protected String getLayoutConstraints() {
        // Prepends a natural-width column for the check box. With the base "[grow]", the
        // constraint becomes "[][grow]", so the box sits before the growing script field.
        return "[]" + super.getLayoutConstraints(); // NOI18N
    }

    @Override
    protected void addExtraComponents() {
        super.addExtraComponents();
        // layoutComponents calls this before it adds the field and button pair, so the wrapped
        // check box fills the first column.
        add(new ComponentWrapperPanel(enableCheckBox, buttonFactory));
    }

    public boolean isScriptEnabled() {
        return enableCheckBox.isSelected();
    }
}
