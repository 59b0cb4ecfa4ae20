/*
 * Handles a choice in the zoom combo box. Index 0 fits the page and index 1 fits the width; any
 * other entry is parsed as a percentage and stored in the zoom model in tenths of a percent.
 */
package app.layout3;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ZoomComboListener implements ActionListener
{

    private final PrintPreviewPanel panel;

    ZoomComboListener(PrintPreviewPanel panel)
    {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        boolean debug = NodeRealizer.debugFlag;
        // With NodeRealizer.debugFlag set, the fit branches do not return, and the entry text is
        // also parsed as a number.
        if(PrintPreviewPanel.getZoomCombo(panel).getSelectedIndex() == 0)
        {
            panel.fitToPage();
            if(!debug)
                return;
        }
        if(PrintPreviewPanel.getZoomCombo(panel).getSelectedIndex() == 1)
        {
            panel.fitToWidth();
            if(!debug)
                return;
        }
        // A trailing percent sign is removed only if it is not the first character; "125.5 %"
        // becomes "125.5".
        String s = PrintPreviewPanel.getZoomCombo(panel).getSelectedItem().toString().trim();
        if(s.indexOf('%') > 0)
            s = s.substring(0, s.indexOf('%')).trim();
        try
        {
            double zoomPercent = Double.parseDouble(s);
            // The percent is scaled to tenths and truncated: 125.5 gives 1255, and 33.33 gives
            // 333.
            PrintPreviewPanel.getZoomModel(panel).setZoom((int)(10D * zoomPercent));
        }
        catch(Exception ex)
        {
            // Unparseable text makes the combo box show the current zoom again, so 1000 is
            // displayed as "100.0%".
            int percent = PrintPreviewPanel.getZoomModel(panel).getZoom();
            String text = (new StringBuffer()).append(String.valueOf(percent / 10)).append(".").append(String.valueOf(percent % 10)).append("%").toString();
            PrintPreviewPanel.getZoomCombo(panel).setSelectedItem(text);
        }
    }
}
