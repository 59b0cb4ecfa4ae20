/*
 * Builds a centered message panel with an ok icon beside a header on the first row, a recording
 * notice filled with VirtualConnectionsView's cap settings text below it, and the no-leak message
 * last. The MigLayout push gaps above and below keep the block centered vertically, and each of
 * the four components is centered horizontally at 50%.
 */
package com.zendeno.frontend.connectionleaks;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that is shown when no connection leak was detected.
 */
public class NoLeakPanel extends JPanel {

    /**
     * Loaded once for the class and shared by every instance.
     */
    private static final Icon okIcon = FrontendUtil.loadImage("ok_32.png");

    public NoLeakPanel() {
        setLayout(new MigLayout("wrap, fill", "push[]push", "push[]para[]unrel[]push"));
        setBackground(SwingLafUtils.getPanelBackground());
        add(new JLabel(okIcon), "split, gapright 12, alignx 50%");
        add(GuiUtils.makeTransparentIfNeeded(
           new JLabel(FrontendMessages.getMessage("no.connection.leak.detected.header.label"))),
           "alignx 50%, wrap");
        add(new JLabel(FrontendMessages.getMessage("leak.recording.notice.label",
                new Object[] {VirtualConnectionsView.showCapSettings()})), "alignx 50%");
        add(new JLabel(FrontendMessages.getMessage("no.connection.leak.detected.label")), "alignx 50%");
    }

}
