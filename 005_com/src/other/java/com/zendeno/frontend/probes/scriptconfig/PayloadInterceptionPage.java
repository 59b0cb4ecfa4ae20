/*
 * Wizard page where the user lists the methods whose scripts build payload strings for a script
 * probe. createComponents builds the PayloadInterceptionList. loadSettings fills the list from the
 * probe's script methods, or leaves it empty when there is no probe. validate refuses to continue
 * while the list is empty, and saveSettings writes the list back to the probe. After the page is
 * shown, an entry point preselected in the dialog is consumed once and selected in the list, which
 * makes its script editor the current one.
 */
package com.zendeno.frontend.probes.scriptconfig;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.OptionItem;
import com.zendeno.b.probe.ScriptEntryPoint;
import com.zendeno.b.probe.ScriptProbe;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.components.methodselect.MethodScriptEditor;
import com.zendeno.frontend.probes.ScriptProbeEditorDialog;

import java.awt.EventQueue;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PayloadInterceptionPage extends ScriptProbePage {
    public static final String PAGE_ID = PayloadInterceptionPage.class.getName();

    private PayloadInterceptionList interceptionList;

    public PayloadInterceptionPage(ScriptProbeEditorDialog dialog) {
        super(dialog, PAGE_ID);
    }

    protected String getTitle() {
        return FrontendMessages.getMessage("specify.payload.interceptions.label");
    }

    public String getDisplayName() {
        return FrontendMessages.getMessage("payload.interceptions.index.label");
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        // Events queued on the wizard's bus are processed before the list is refilled, so whatever
        // they update is in place when setItems runs.
        ScriptProbeEditorDialog rootPage = getRootPage();
        if (rootPage.isWizardShown()) {
            EventBus eventBus = rootPage.getWizard().getEventBus();
            if (eventBus.hasPendingEvents()) {
                eventBus.processPendingEvents();
            }
        }

        ScriptProbe probe = getProbeConfig();
        if (probe == null) {
            interceptionList.setItems(Collections.emptyList());
        } else {
            interceptionList.setItems(probe.getScriptMethods());
        }
    }

    @Override
    public boolean validate() {
        List<?> methods = interceptionList.getItems();
        // An empty list fails here before the base checks run, and the alert is anchored to the
        // list component.
        if (methods.size() == 0) {
            showAlert(FrontendMessages.getMessage("enter.payload.interceptions.alert"), interceptionList);
            return false;
        }
        return super.validate();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();

        ScriptProbe probe = getProbeConfig();
        // Without a probe this throws NullPointerException, unlike loadSettings, which handles
        // null.
        probe.setScriptMethods(interceptionList.getItems());
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        ScriptProbeEditorDialog rootPage = getRootPage();

        interceptionList = new PayloadInterceptionList(this, rootPage);
    }

    protected JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));

        result.add(new JLabel(FrontendMessages.getMessage("intercepted.methods.label")));
        // With grow and push the list takes the page's spare space, above the quick help header
        // and text.
        result.add(interceptionList, "grow, push");

        result.add(new OptionItem(FrontendMessages.getMessage("quick.help.title")), "growx");
        result.add(new HtmlLabel(FrontendMessages.getHtml("script.probe.payload.info",
            "Use the current object (<tt>null</tt> for static methods) as well as the method parameters to construct"
                + " and return a payload string. <p>Probe events, probe call tree and probe hot spots will be shown "
                + "for these payloads.</p>")),
            "spanx, growx");

        // The help link is keyed to this page's id and placed on its own row after a paragraph
        // gap.
        result.add(createHelpLink(PAGE_ID), "newline para");

        return result;
    }

    @Override
    public void afterShown() {
        super.afterShown();

        // take over the entry point preselected in the dialog and open it in the script editor
        EventQueue.invokeLater(() -> {
            ScriptEntryPoint probeSet = getRootPage().getSelectedProbeSet();
            if (probeSet != null) {
                // This runs later on the event dispatch thread. The selection is cleared in the
                // dialog before it is applied, so a later afterShown finds null and does not
                // select it again.
                getRootPage().setSelectedProbeSet(null);
                interceptionList.selectItem(probeSet);
                MethodScriptEditor editor = (MethodScriptEditor) interceptionList.getEditorSwitcher().getCurrentEditor();
                editor.isScriptEnabled();
            }
        });
    }
}
