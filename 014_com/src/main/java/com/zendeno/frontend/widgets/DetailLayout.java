/*
 * Contract for a layout that builds detail components into a panel, records for each the export
 * formats it takes, and can be installed and uninstalled.
 */
package com.zendeno.frontend.widgets;

import com.google.common.collect.Multimap;
import com.zendeno.export.ExportFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;

public interface DetailLayout {

    void setHandler(ExportTarget handler);
    
    void build(JPanel panel, Multimap<JComponent, ExportFormat> exportComponents);
    
    void install();
    
    void uninstall();
    
}
