/*
 * White panel that shows a gear icon next to a progress indicator in one row, with 5 pixel insets,
 * a 10 pixel gap and both items centered vertically. The indicator is exposed so callers can drive
 * it while the panel is shown.
 */
package com.zendeno.frontend.panels;

import com.shared.gui.swing.ProgressIndicator;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class WaitingPanel extends JPanel {
    private static final Icon GEAR_ICON = FrontendApplication.getIcon("gear_time_32.png");

    private ProgressIndicator indicator;

    public WaitingPanel() {
        createIndicator();
        buildLayout();
    }

    public ProgressIndicator getIndicator() {
        return indicator;
    }

    private void createIndicator() {
        indicator = new ProgressIndicator(false);
        indicator.setBackground(Color.WHITE);
    }

    private void buildLayout() {
        // The indicator's background is also set to white, so the two match.
        setBackground(Color.WHITE);
        setLayout(
                new MigLayout("insets 5", "[]10[]", "[align 50%]")
        );
        add(new JLabel(GEAR_ICON));
        add(indicator);
    }
}
