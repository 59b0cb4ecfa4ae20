package com.zendeno.frontend.export;

import javax.swing.JPanel;

/**
 * Callbacks for customizing the options panel and reacting to stored formats and finished exports.
 */
public interface ExportListener {

    public void onPanelConfigured(JPanel panel, ReportFormat format);
    public void onFormatStored(ReportFormat format);
    
    /**
     * Invoked after the export to the target file has been performed.
     * @param target the target file
     */
    public void onExported(ExportTarget target);
}
