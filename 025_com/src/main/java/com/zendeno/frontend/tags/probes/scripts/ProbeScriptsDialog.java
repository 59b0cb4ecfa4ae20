/*
 * A dialog around a ProbeScriptListPanel for editing the split scripts of a servlet or generic
 * probe. The caller loads settings with loadProbe and shows the dialog, and can then ask
 * hasChanges. OK writes the rows back through saveScripts. The title depends on the probe type,
 * and the OK button is enabled only when the probe view is editable.
 */
package com.zendeno.frontend.tags.probes.scripts;

import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.InfoPane;
import com.zendeno.agent.probe.builtin.httpserver.UrlSplittingType;
import com.zendeno.config.splitting.ExpressionSettings;
import com.zendeno.config.splitting.SplitScriptSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes.ProbeConfigView;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeScriptsDialog extends DialogBase {

    private static final int DIALOG_WIDTH = 600;

    private ProbeScriptListPanel listPanel;
    private UrlSplittingType probeType;
    private ProbeConfigView probeSite;

    public ProbeScriptsDialog(UrlSplittingType probeType, Window parent, ProbeConfigView probeConfig) {
        super(parent);
        // Assigned before initialize2, since the overridden createComponents and getDialogTitle
        // read these fields.
        this.probeType = probeType;
        this.probeSite = probeConfig;
        initialize2();
    }

    public void loadProbe(SplitScriptSettings scriptProbe, ExpressionSettings expressionSettings) {
        listPanel.loadScripts(scriptProbe, expressionSettings);
    }

    public boolean hasChanges() {
        // Reports the list panel's flag, which loadProbe clears and added or changed scripts set.
        return listPanel.isModified();
    }

    @Override
    protected String getHelpTopic() {
        return "zendeno.probes";
    }

    @Override
    protected String getDialogTitle() {
        // Any other probe type throws, so only the two script types can produce a title.
        switch (probeType) {
            case SCRIPT_SERVLET:
                return FrontendMessages.getMessage("edit.servlet.scripts.title");
            case SCRIPT_GENERIC:
                return FrontendMessages.getMessage("edit.generic.scripts.title");
            default:
                throw new IllegalStateException(probeType.name());
        }
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        listPanel = new ProbeScriptListPanel(this, probeType, probeSite);
    }

    @Override
    protected JComponent createMainComponent() {
        // The info pane sits in the first row and the list in a growing second row, separated by a
        // paragraph gap.
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[]para[grow]"));

        panel.add(new InfoPane(
                FrontendMessages.getHtml("probe.split.script.info",
                        "You can split requests on <b>multiple nested levels</b>. For example, you can split by the " +
                                "request method first and then split by the request path." +
                                "<p>The grouping expression for each level is defined by the <b>return value of a script</b>. " +
                                "When adding new scripts, some example entries help you to get started.</p>")),
                "growx");
        // The list grows with the dialog and is given a height of 400.
        panel.add(listPanel, "grow, h 400");

        return panel;
    }

    @Override
    protected int getPreferredWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    @Override
    protected void onOk() {
        super.onOk();
        // Rows are written back into the settings after the base OK handling; a cancelled dialog
        // never reaches this call.
        listPanel.saveScripts();
    }

    @Override
    public void setVisible(boolean b) {
        // Re-evaluated on every call, so the OK button follows the view's editability each time
        // the dialog is shown.
        getOkButton().setEnabled(probeSite.isEditable());
        super.setVisible(b);
    }
}
