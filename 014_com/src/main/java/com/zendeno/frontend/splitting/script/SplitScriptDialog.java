package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.frontend.probes.ProbeTablePanel;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ScriptListEntry;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog for editing scripts for splitting the call tree.
 */
public class SplitScriptDialog extends AbstractDialog {
    private static final int defaultWidth = 600;

    private ScriptTablePanel scriptPanel;
    private ProbeTablePanel settings;

    /**
     * Constructor for the dialog.
     *
     * @param parent   The parent window.
     * @param settings The probe table settings with the profiling probe context in which to perform the dialog.
     */
    public SplitScriptDialog(Window parent, ProbeTablePanel settings) {
        super(parent);
        // Assigned before initialize(), because createButtons() reads it when building the script
        // panel.
        this.settings = settings;
        initialize();
    }

    /**
     * Loads the scripts in the dialog.
     *
     * @param scriptContainer the scripts are contained in the script list entry
     * @param md              the method descriptor where these scripts will operate
     */
    public void setScripts(ScriptListEntry scriptContainer, MethodDescriptor2 md) {
        // The panel loads copies of the entries, so the container stays as it was until OK commits
        // them.
        scriptPanel.loadScripts(scriptContainer, md);
    }

    /**
     * @return true if the scripts have been modified
     */
    public boolean isModified() {
        return scriptPanel.isModified();
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.probes";
    }

    @Override
    protected String getDialogTitle() {
        return "Edit Scripts";
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // computeSize(), setScripts() and isModified() all use the panel created here, so they
        // need this method to have run first.
        scriptPanel = new ScriptTablePanel(this, settings);
    }

    @Override
    protected JComponent computeSize() {
        // One growing column. The explanation sits above a paragraph gap, and the table row takes
        // any extra height.
        JPanel contentPanel = new JPanel(new MigLayout("wrap", "[grow]", "[]para[grow]"));
        contentPanel.add(new HtmlTextPane("You can split requests on <b>multiple nested levels</b>. "
                                                  + "For example, you can split by IP address first "
                                                  + "and then split by the request path.<br><br>"
                                                  + "The grouping expression for each level is defined "
                                                  + "by the <b>return value of a script</b>. "
                                                  + "When adding new scripts, some example entries help you to get started."), "growx");
        // Requests a height of 400 pixels for the table; only the width is fixed by the dialog
        // itself.
        contentPanel.add(scriptPanel, "grow, h 400");
        return contentPanel;
    }

    /**
     * @return The default width of the dialog.
     */
    @Override
    protected int getPreferredWidth() {
        return defaultWidth;
    }

    /**
     * @return The default height of the dialog.
     */
    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    /**
     * Writes the edited scripts back to the script container.
     */
    @Override
    protected void okPressed() {
        super.okPressed();
        // Runs after super.okPressed(). The container's list is only rewritten here, so closing
        // without OK leaves it as it was.
        scriptPanel.commitScripts();
    }

    /**
     * Causes the dialog to be viewable or invisible. If the dialog is not editable, the OK
     * button will be grayed out.
     *
     * @param visible If true, the dialog will be visible.
     */
    @Override
    public void setVisible(boolean visible) {
        // Refreshed on every show or hide, so a read-only session always sees a disabled OK button
        // and cannot commit.
        getOkButton().setEnabled(settings.isEditable());
        super.setVisible(visible);
    }
}
