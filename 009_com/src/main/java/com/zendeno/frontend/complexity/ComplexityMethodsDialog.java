/*
 * Dialog for editing the session's list of complexity methods. Each time it is shown, it loads the
 * methods from the session config into a ComplexityMethodEditor and clears the modified flag. On
 * OK, if the list model was modified, it writes the list back, runs a script check and saves the
 * global configuration. It also records whether any enabled method was newly added, which callers
 * can read through isChanged.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.BaseDialog;
import com.zendeno.frontend.config.script.check.ScriptChecker;
import com.zendeno.frontend.config.script.editor.MethodListModel;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.model.ComplexityConfig;
import com.zendeno.model.Configuration;
import com.zendeno.model.methods.ComplexityMethod;
import com.zendeno.model.methods.MethodFilter;
import com.zendeno.script.ConditionalScriptConfig;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComplexityMethodsDialog extends BaseDialog
{
    private com.zendeno.frontend.FrontendFrame frame;
    private ComplexityMethodEditor methodEditor;
    private MethodListModel methodSelector;
    /**
     * Set in doOk when an enabled method has no enabled equal in the previous config; reset on
     * every showing.
     */
    private boolean changed;

    public ComplexityMethodsDialog(com.zendeno.frontend.FrontendFrame frame) {
        super(frame.getDialogOwner());
        this.frame = frame;
        init();
    }

    public com.zendeno.frontend.FrontendFrame getFrame()
    {
        return frame;
    }

    @Override
    protected String getHelpTopic() {
        return "zendeno.advancedCpu.complexity";
    }

    @Override
    protected String getTitleText() {
        return CpuMessages.getString("configure.complexity.recordings.title");
    }

    @Override
    protected int getInitialWidth() {
        return 600;
    }

    @Override
    protected int getInitialHeight() {
        return 400;
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();
        // The anonymous subclass only supplies the message used when a duplicate method is chosen.
        methodSelector = new MethodListModel(frame) {
            @Override
            public String getDuplicateMessage() {
                return "The selected method is already configured";
            }
        };
        methodEditor = new ComplexityMethodEditor(methodSelector, this);
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel(CpuMessages.getString("configured.methods.label")));
        panel.add(methodEditor, "grow");
        return panel;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Flags are reset and the editor is reloaded from the session config on every showing,
            // so unsaved edits from an earlier showing are replaced.
            methodSelector.setModified(false);
            changed = false;
            methodEditor.setItems(getComplexityConfig().getMethods());
        }
        super.setVisible(visible);
    }

    public boolean isSelectionValid()
    {
        return methodSelector.isModified();
    }

    @Override
    protected void doOk() {
        // Ends any edit still in progress before the items are read.
        methodEditor.stopEditing();
        if (isSelectionValid()) {
            ComplexityConfig config = getComplexityConfig();
            List methods = methodEditor.getItems();
            for (ComplexityMethod method : (List<ComplexityMethod>)methods) {
                ConditionalScriptConfig scriptConfig = method.getScriptConfig();
                // Once one newly enabled method is found, changed stays true and later checks are
                // skipped, and disabled methods never set it. Example: the old config holds
                // enabled m1 and the new list holds m1 and an enabled m2; m1 matches, m2 does not,
                // so changed becomes true.
                if ((!changed) && (scriptConfig.isEnabled()))
                    changed = isNotConfigured(method, config.getMethods());
            }
            // Must come after the loop, because the loop compares against the old method list that
            // this call replaces.
            config.setMethods(methods);
            // If the user cancels the script check, the method returns before saving the
            // configuration and before super.doOk.
            if (new ScriptChecker(this).check(frame.getSessionConf()).isCanceled()) {
                return;
            }
            Configuration.getInstance().save();
        }
        super.doOk();
    }

    private boolean isNotConfigured(MethodFilter filter, Collection<ComplexityMethod> configured) {
        for (ComplexityMethod method : configured) {
            // A configured method counts only if its script is enabled and it equals the filter;
            // an empty collection yields true.
            if ((method.getScriptConfig().isEnabled()) && (filter.equals(method)))
                return false;
        }
        return true;
    }

    private ComplexityConfig getComplexityConfig()
    {
        return frame.getSessionConf().getComplexityConfig();
    }

    public boolean isChanged()
    {
        return changed;
    }
}
