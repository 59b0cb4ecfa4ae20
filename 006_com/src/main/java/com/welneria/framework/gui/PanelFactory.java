package com.welneria.framework.gui;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Builds the titled and labelled panels of the settings dialogs.
 */
public class PanelFactory {

    private PanelFactory() {
    }

    /** A panel with a titled border around one component. */
    public static JPanel createTitledPanel(String title, JComponent component) {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow, fill]"));
        SwingUtils.setTitledBorder(panel, title);
        panel.add(component);
        return panel;
    }

    /**
     * Adds a check box on a row of its own, followed by an info icon whose tool tip shows the HTML
     * text.
     */
    public static void addCheckBoxWithInfo(JCheckBox checkBox, JPanel panel, String html) {
        panel.add(checkBox, "split 2");
        JLabel info = new JLabel(UIManager.getIcon("OptionPane.informationIcon"));
        info.setToolTipText(html.startsWith("<html>") ? html : "<html>" + html + "</html>");
        panel.add(info, "wrap");
    }
}
