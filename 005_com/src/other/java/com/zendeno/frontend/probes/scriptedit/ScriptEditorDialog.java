/*
 * Dialog for editing the scripts that split probe requests into nested groups, for servlet or
 * generic request kinds. It wraps a ScriptListPanel built in createButtons and shows it beneath an
 * explanatory HTML label. loadScripts passes the probe and script method on to that panel.
 * applySize calls saveScripts after the base sizing, which writes the panel's rows back into the
 * probe. setVisible enables OK only when the owning probe view is saveable, and isModified reports
 * the panel's flag.
 */
package com.zendeno.frontend.probes.scriptedit;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.agent.probe.web.split.UrlSplitType;
import com.zendeno.classpath.ScriptConfigGroup;
import com.zendeno.config.scripts.ScriptMethod;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes.ProbeTableView;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScriptEditorDialog extends AbstractDialog {
    private static final int DEFAULT_WIDTH = 600;

    private ScriptListPanel scriptListPanel;

    private UrlSplitType kind;

    private ProbeTableView owner;

    public ScriptEditorDialog(UrlSplitType kind, Window parent, ProbeTableView owner) {
        super(parent);
        this.kind = kind;
        this.owner = owner;

        initialize2();
    }

    public void loadScripts(ScriptConfigGroup probe, ScriptMethod method) {
        scriptListPanel.setProbe(probe, method);
    }

    public boolean isModified() {
        return scriptListPanel.isModified();
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.probes";
    }

    @Override
    protected String createTitle() {
        // Only the two script kinds are handled; any other UrlSplitType throws
        // IllegalStateException carrying the kind's name.
        switch (kind) {
            case SCRIPT_SERVLET:
                return FrontendMessages.getMessage("edit.servlet.scripts.title");
            case SCRIPT_GENERIC:
                return FrontendMessages.getMessage("edit.generic.scripts.title");
            default:
                throw new IllegalStateException(kind.name());
        }
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        // The list panel is created here. loadScripts, isModified, applySize and
        // getScaledSavedBounds all use it, so they depend on this having run.
        scriptListPanel = new ScriptListPanel(this, kind, owner);
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        // There are two rows: the info label, then the list, which gets the growing row and a
        // fixed 400 pixel height.
        JPanel result = new JPanel(new MigLayout("wrap", "[grow]", "[]para[grow]"));

        result.add(new HtmlLabel(FrontendMessages.getHtml("probe.split.script.info",
            "You can split requests on <b>multiple nested levels</b>. For example, "
                + "you can split by the request method first and then split by the request path."
                + "<p>The grouping expression for each level is defined by the <b>return value of a script</b>. "
                + "When adding new scripts, some example entries help you to get started.</p>")),
            "growx");

        result.add(scriptListPanel, "grow, h 400");

        return result;
    }

    @Override
    protected int getBaseWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }

    @Override
    protected void applySize() {
        super.applySize();

        // The panel's rows are written into the probe only after the base applySize has finished.
        scriptListPanel.saveScripts();
    }

    @Override
    public void setVisible(boolean visible) {
        // The check runs on every show, so the OK state follows the owner's current saveable
        // state.
        getOkButton().setEnabled(owner.isSaveable());

        super.setVisible(visible);
    }
}
