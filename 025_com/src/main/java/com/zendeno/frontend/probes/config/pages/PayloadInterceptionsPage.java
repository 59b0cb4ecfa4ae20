/*
 * A wizard page where the user lists the methods whose intercepted calls produce payload strings,
 * held as ScriptProbeEntry items in a PayloadScriptListPanel. loadValues first refreshes a
 * connected live session and then fills the list from the ScriptProbe. isInputValid refuses an
 * empty list, and saveValues writes the entries back. On activation, an initial entry handed over
 * by the editor is added and its editor opened later on the event thread.
 */
package com.zendeno.frontend.probes.config.pages;

import com.welneria.framework.gui.InfoPane;
import com.welneria.framework.gui.TitledSeparator;
import com.zendeno.config.probes.ScriptProbe;
import com.zendeno.config.probes.ScriptProbeEntry;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.common.entries.EntryListController;
import com.zendeno.frontend.probes.ScriptProbeEditor;

import java.awt.EventQueue;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PayloadInterceptionsPage extends ProbeConfigPage {

    public static final String CLASS_NAME = PayloadInterceptionsPage.class.getName();

    /**
     * Built in createComponents from this page and the editor session, and the session also serves
     * as the list's entry context.
     */
    private PayloadScriptListPanel interceptionsList;

    public PayloadInterceptionsPage(ScriptProbeEditor session) {
        super(session, CLASS_NAME);
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("specify.payload.interceptions.label");
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("payload.interceptions.index.label");
    }

    @Override
    public void loadValues() {
        super.loadValues();
        ScriptProbeEditor session = getSession();
        // Only a live session with a connected frontend is refreshed; an offline editor or a
        // disconnected session goes straight to reading the entries.
        if (session.isLiveSession()) {
            FrontendSession frontendSession = session.getMainFrame().getFrontendSession();
            if (frontendSession.isConnected()) {
                frontendSession.refresh();
            }
        }
        ScriptProbe probeConfig = getProbeConfig();
        // No probe means an empty list, which isInputValid then rejects.
        if (probeConfig == null) {
            interceptionsList.setEntries(Collections.emptyList());
        } else {
            interceptionsList.setEntries(probeConfig.getInterceptions());
        }
    }

    @Override
    public boolean isInputValid() {
        // An empty list shows an alert anchored at the list and returns false before the base
        // checks run. With at least one entry, the base class decides.
        if (interceptionsList.getEntries().size() == 0) {
            showAlert(FrontendMessages.getMessage("enter.payload.interceptions.alert"), interceptionsList);
            return false;
        }
        return super.isInputValid();
    }

    @Override
    protected void saveValues() {
        super.saveValues();
        getProbeConfig().setInterceptions(interceptionsList.getEntries());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        ScriptProbeEditor session = getSession();
        interceptionsList = new PayloadScriptListPanel(this, session);
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
        panel.add(new JLabel(FrontendMessages.getMessage("intercepted.methods.label")));
        // "grow, push" gives the list all spare space, while the separator and help pane below
        // only stretch horizontally.
        panel.add(interceptionsList, "grow, push");
        panel.add(new TitledSeparator(FrontendMessages.getMessage("quick.help.title")), "growx");
        panel.add(new InfoPane(
                FrontendMessages.getHtml("script.probe.payload.info",
                        "Use the current object (<tt>null</tt> for static methods) as well as the method parameters to construct and return a " +
                                "payload string. " +
                                "<p>Probe events, probe call tree and probe hot spots will be shown for these payloads.</p>")),
                "spanx, growx");
        panel.add(createHelpLink(CLASS_NAME), "newline para");
        return panel;
    }

    @Override
    public void pageActivated() {
        super.pageActivated();
        // Deferred with invokeLater, so the entry is added after pageActivated returns and the
        // current event has been handled.
        EventQueue.invokeLater(() -> {
            // an entry handed over by the editor is added once and opened for editing
            ScriptProbeEntry scriptProbeEntry = getSession().getInitialEntry();
            if (scriptProbeEntry != null) {
                ScriptProbeEditor session = getSession();
                // The session's initial entry is cleared before the entry is added, so a later
                // activation of this page reads null and skips the block.
                session.setInitialEntry((ScriptProbeEntry) null);
                interceptionsList.addEntry(scriptProbeEntry);
                ((EntryListController) interceptionsList.getEditorSupport().getController()).editSelectedEntry();
            }
        });
    }
}
