/*
 * Dialog that hosts a ScriptTablePanel for a probe's servlet or generic request-splitting scripts.
 * Callers construct it, call load with a config group and a method target, and then show it. The
 * panel edits copies, and only okPressed writes them back to the group through syncEntries, so
 * cancelling leaves the group as it was. isModified reports whether rows were added or script text
 * changed.
 */
package com.zendeno.frontend.probe.script;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.agent.probe.config.split.RequestSplitType;
import com.zendeno.script.MethodTarget;
import com.zendeno.script.ScriptConfigGroup;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probesettings.PageContext;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScriptDialog extends BaseDialog {
    private static final int DEFAULT_WIDTH = 600;

    private ScriptTablePanel scriptPanel;
    private RequestSplitType probeKind;
    private PageContext config;
    
    /**
     * setupControls and getDialogTitle read probeKind and config, so both are assigned before
     * initDialog runs.
     */
    public ScriptDialog(RequestSplitType probeKind, Window parent, PageContext config) {
        super(parent);
        this.probeKind = probeKind;
        this.config = config;
        initDialog();
    }

    public void load(ScriptConfigGroup configGroup, MethodTarget target) {
        scriptPanel.load(configGroup, target);
    }
    
    public boolean isModified() {
        return scriptPanel.isModified();
    }

    @Override
    protected String getHelpId() {
        return "zendeno.probes";
    }

    @Override
    protected String getDialogTitle() {
        // Only the two script kinds have titles; any other kind throws.
        switch (probeKind) {
        case SCRIPT_SERVLET: return FrontendMessages.getMessage("edit.servlet.scripts.title");
        case SCRIPT_GENERIC: return FrontendMessages.getMessage("edit.generic.scripts.title");
        default: throw new IllegalStateException(probeKind.name());
        }
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        scriptPanel = new ScriptTablePanel(this, probeKind, config);
    }

    @Override
    protected JComponent createMainComponent() {
        // One growing column: the info text on top, then a paragraph gap and a row that takes the
        // extra height.
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[]para[grow]"));
        panel.add(new HtmlLabel(FrontendMessages.getText("probe.split.script.info",
            "You can split requests on <b>multiple nested levels</b>. For example, you can split by " +
            "the request method first and then split by the request path.<p>The grouping expression for " +
            "each level is defined by the <b>return value of a script</b>. When adding new scripts, some example " +
            "entries help you to get started.</p>")), "growx");
        panel.add(scriptPanel, "grow, h 400");
        return panel;
    }
    
    @Override
    protected int getInitialWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getInitialHeight() {
        return -1;
    }

    @Override
    protected void okPressed() {
        super.okPressed();
        scriptPanel.syncEntries();
    }

    @Override
    public void setVisible(boolean b) {
        // Checked again on every show, so OK stays disabled whenever the current context does not
        // allow editing.
        getOkButton().setEnabled(config.isEditingAllowed());
        super.setVisible(b);
    }
}
