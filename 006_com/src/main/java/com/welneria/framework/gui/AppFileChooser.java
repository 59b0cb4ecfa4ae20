package com.welneria.framework.gui;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * The file chooser of the application: it starts in the given directory and can show an
 * accessory panel of options next to the file list.
 */
public class AppFileChooser extends JFileChooser {

    public AppFileChooser() {
    }

    public AppFileChooser(File directory) {
        super(directory);
    }

    /**
     * An empty panel for options, to be filled and given to {@link #installAccessory}.
     */
    public static JPanel createAccessoryPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, SwingUtils.LARGE_GAP, 0, 0));
        return panel;
    }

    public void installAccessory(JComponent accessory) {
        setAccessory(accessory);
    }
}
