/*
 * Lets the user edit the session's list of methods that are recorded for complexity analysis, and
 * on confirmation writes the list back into the session settings and applies it. setVisible(true)
 * reloads the list from the session and clears both change flags. initialize, which runs when the
 * dialog is confirmed, commits any open edit and copies the list back only if something changed.
 * It also records whether a newly enabled method appeared, and callers read isModified and
 * hasAddedMethod after the dialog closes.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.config.ComplexitySettings;
import com.zendeno.config.GlobalConfig;
import com.zendeno.classpath.ScriptEntry;
import com.zendeno.viewfilter.method.ComplexityMethod;
import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.settings.panels.apply.SettingsApplier;
import com.zendeno.frontend.settings.panels.methods.SessionMethodSource;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComplexityConfigDialog extends AbstractDialog
{
    private SessionFrame session;
    private ConfiguredMethodsPanel configuredMethods;
    private SessionMethodSource methodSelector;
    /**
     * True once the confirmed list holds an enabled method that was not enabled in the session
     * before; it is reset each time the dialog opens.
     */
    private boolean methodAdded;

    public ComplexityConfigDialog(SessionFrame session) {
        super(session.getFrame());
        this.session = session;
        setupDialog();
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.advancedCpu.complexity";
    }

    @Override
    protected String getDialogTitle() {
        return "Configure Complexity Recordings";
    }

    @Override
    protected int getDialogWidth() {
        return 600;
    }

    @Override
    protected int getDialogHeight() {
        return 400;
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        // Both components are built here rather than in createContent, because createContent adds
        // configuredMethods and needs it to exist already.
        methodSelector = new SessionMethodSource(session) {
            @Override
            public String getDuplicateMessage() {
                return "The selected method is already configured";
            }
        };
        configuredMethods = new ConfiguredMethodsPanel(methodSelector, this);
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel("Configured methods:"));
        panel.add(configuredMethods, "grow");
        return panel;
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Reset on every opening so that state from an earlier, cancelled use of the dialog
            // does not carry into this one.
            methodSelector.setModified(false);
            methodAdded = false;
            configuredMethods.setEntries(getSessionConfig().getMethods());
        }

        super.setVisible(b);
    }

    public boolean isModified() {
        return methodSelector.isModified();
    }

    public boolean hasAddedMethod() {
        return methodAdded;
    }

    @Override
    protected void initialize() {
        // Commits an edit still open in the table; otherwise the last typed change would be
        // neither counted as a modification nor saved.
        configuredMethods.stopEditing();
        if (isModified()) {
            ComplexitySettings sessionConf = getSessionConfig();
            List methods = configuredMethods.getEntries();
            // Each entry is compared against the session list before setMethods replaces it.
            // Example: the session holds A enabled and B disabled, and the dialog holds A, B and C
            // all enabled. B is checked only against the enabled A, so methodAdded becomes true
            // and the check is skipped for later entries.
            for (ComplexityMethod method : (List<ComplexityMethod>) methods) {
                ScriptEntry entry = method.getScriptEntry();
                if (!methodAdded && entry.isEnabled())
                    methodAdded = isUniqueMethod(method, sessionConf.getMethods());
            }
            sessionConf.setMethods(methods);
            // If applying is cancelled, the method returns before saving and before
            // super.initialize, although the session settings already hold the new list.
            if (new SettingsApplier(this).forSession(session.getSessionConf()).isCancelled()) {
                return;
            }
            GlobalConfig.getInstance().saveAsync();
        }
        super.initialize();
    }

    private boolean isUniqueMethod(MethodSignature method, Collection<ComplexityMethod> methods) {
        // Disabled entries in the session list are skipped, so re-enabling a previously disabled
        // method counts as adding it.
        for(ComplexityMethod methodInList : methods) {
            if (!methodInList.getScriptEntry().isEnabled())
                continue;
            if (method.equals(methodInList))
                return false;
        }
        return true;
    }

    private ComplexitySettings getSessionConfig() {
        return session.getSessionConf().getComplexitySettings();
    }
}
