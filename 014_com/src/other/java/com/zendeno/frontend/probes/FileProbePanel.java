/*
 * Probe editor for file probes that adds an indented script section for a file path filter, loaded
 * and stored under the "fileFilter" key.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.Dimens;
import com.zendeno.settings.ProbeType;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FileProbePanel extends ProbeSettingsPanel {
    private ProbeTableSection fileFilterRow;

    public FileProbePanel(ProbeType probeType, ProbeTablePanel list) {
        super(probeType, list);
    }

    @Override
    protected void createRenderer() {
        super.createRenderer();
        // Built after super.createRenderer, which creates the toggle model that the section takes.
        fileFilterRow = new ProbeTableSection("File path filter script:");
    }

    @Override
    protected JComponent isSkinEnabled() {
        JPanel panel = (JPanel) super.isSkinEnabled();
        {
            bindEnabled(fileFilterRow.refreshText());
            panel.add(fileFilterRow, "newline, spanx, growx, gapleft " + Dimens.GAP_LEFT);
        }
        return panel;
    }

    @Override
    protected void buildContent() {
        super.buildContent();
        addEntries(fileFilterRow, "fileFilter");
        // Auto-validation is on only while the list is locked, that is, while no session is
        // active.
        fileFilterRow.setAutoValidate(getList().isLocked());
    }

    @Override
    public void commit() {
        super.commit();
        applyEntry(fileFilterRow, "fileFilter");
    }

    @Override
    public void applyStyle() {
        super.applyStyle();
        // Forwards style changes to the script section.
        fileFilterRow.applyStyle();
    }

}
