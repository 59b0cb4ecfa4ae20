/*
 * Wizard page of SshTunnelDialog that edits the first SSH host entry of a TunnelSettings. When
 * ports are enabled, it also edits the tunnel options. applyConfig fills the host panel and tunnel
 * panel, and saveConfig writes them back, adding a new entry only to an empty list. Validation
 * first checks a scratch host entry, then the tunnel options, then the base page checks.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.validation.ValidationResult;
import com.zendeno.frontend.IconLoader;
import com.zendeno.ssh.SshHostEntry;
import com.zendeno.ssh.TunnelSettings;

import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SshTunnelPage extends ConnectionPage {
    /**
     * The class name serves both as the page name given to the base page and as the id used by
     * showPage.
     */
    private static final String pageId = SshTunnelPage.class.getName();
    private HostEntryPanel hostPanel;
    private TunnelOptionsPanel tunnelPanel;

    public SshTunnelPage(SshTunnelDialog dialog) {
        super(dialog, pageId);
        this.initPage();
    }

    @Override
    protected String getPageTitle() {
        return "Configure the SSH host";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        this.hostPanel = new HostEntryPanel();
        this.tunnelPanel = new TunnelOptionsPanel();
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0", "[grow]"));
        mainPanel.add(new PlainTextArea("ZendeNo will tunnel its connection to the profiling agent through the SSH connection configured below."), "growx, wrap para");
        mainPanel.add(this.hostPanel, "growx");
        if(this.isPortEnabled()) {
            // The tunnel options go inside the host panel on a new paragraph row, and only when
            // ports are enabled.
            this.hostPanel.add(this.tunnelPanel, "newline para, spanx");
        }

        return mainPanel;
    }

    @Override
    protected void applyConfig(TunnelSettings settings) {
        // An empty entry list yields a fresh entry with a detected default key; that entry is not
        // added to the settings here.
        this.hostPanel.loadFrom(this.getOrCreateTunnel(settings));
        // The settings' host name is set to the loopback address before the tunnel options are
        // loaded.
        settings.setHostName("127.0.0.1");
        if(this.isPortEnabled()) {
            this.tunnelPanel.loadFrom(settings);
        }

    }

    @Override
    protected void saveConfig(TunnelSettings settings) {
        // With a non-empty list this is entry 0 itself, so it is updated in place. With an empty
        // list it is a new entry, appended below.
        SshHostEntry currentEntry = this.getOrCreateTunnel(settings);
        this.hostPanel.saveTo(currentEntry);
        if(settings.getHostEntries().isEmpty()) {
            settings.getHostEntries().add(currentEntry);
        }

        if(this.isPortEnabled()) {
            this.tunnelPanel.saveTo(settings);
        }

    }

    @Override
    public boolean validatePage() {
        // Checks short-circuit in order: host entry first, tunnel options only when ports are
        // enabled, and the base page checks last.
        return this.verifyConnection() && (!this.isPortEnabled() || this.tunnelPanel.validateInput(this)) && super.validatePage();
    }

    private boolean verifyConnection() {
        // The panel is saved into a scratch entry, so validating leaves the real settings
        // untouched.
        SshHostEntry currentEntry = new SshHostEntry();
        this.hostPanel.saveTo(currentEntry);
        ValidationResult validation = currentEntry.validate();
        if(!validation.isValid()) {
            // The page is brought forward first, so the focused field and the error dialog belong
            // to the visible page.
            if(!this.isShowing()) {
                this.showPage(pageId);
            }

            this.hostPanel.focusField(validation.getField());
            IconLoader.showErrorDialog(this, validation.getMessage(), null, 2);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns entry 0 when the list has entries, otherwise a new unattached entry with its default
     * key detected.
     */
    private SshHostEntry getOrCreateTunnel(TunnelSettings settings) {
        List entries = settings.getHostEntries();
        if(entries.size() == 0) {
            SshHostEntry currentEntry = new SshHostEntry();
            currentEntry.detectDefaultKey();
            return currentEntry;
        } else {
            return (SshHostEntry)entries.get(0);
        }
    }
}
