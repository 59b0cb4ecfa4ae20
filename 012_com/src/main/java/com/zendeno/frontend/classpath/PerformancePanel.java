/*
 * Swing panel showing the estimated CPU and memory overhead as two labeled progress bars. update
 * builds an OverheadEstimator from the session settings and command-line overrides, then pushes
 * its scores into the bars as values and its levels as bar text.
 */
package com.zendeno.frontend.classpath;

import com.app.core.PlatformInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class PerformancePanel extends JPanel
{
    private JProgressBar cpuBar;
    private JProgressBar memoryBar;

    public PerformancePanel()
    {
        createBars();
        layoutComponents();
    }

    private void createBars()
    {
        cpuBar = new JProgressBar();
        memoryBar = new JProgressBar();
        // String painting stays off under Aqua, so the low, medium or high text set by update is
        // drawn only on other look-and-feels.
        if (!PlatformInfo.isAquaLookAndFeel())
        {
            cpuBar.setStringPainted(true);
            memoryBar.setStringPainted(true);
        }
    }

    private void layoutComponents()
    {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder("Performance"));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0; constraints.gridy = 0; constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(3, 3, 3, 3);
        add(new JLabel("CPU usage:"), constraints);
        constraints.gridy = 1;
        add(new JLabel("Memory usage:"), constraints);
        // Set after both labels are added, so only the bars in column 1 take extra width and
        // stretch while the labels keep their natural size.
        constraints.weightx = 1d; constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0; constraints.gridx = 1;
        add(cpuBar, constraints);
        constraints.gridy = 1;
        add(memoryBar, constraints);
    }

    public void update(SessionSettings config, Map<String, Object> cmdLineSettings)
    {
        OverheadEstimator overheadEstimator = OverheadEstimator.create(config, cmdLineSettings);
        // Bars keep the default 0 to 100 range, so a score of 40 fills 40 percent of the bar.
        cpuBar.setValue(overheadEstimator.getCpuScore());
        cpuBar.setString(overheadEstimator.getCpuLevel());
        memoryBar.setValue(overheadEstimator.getMemoryScore());
        memoryBar.setString(overheadEstimator.getMemoryLevel());
    }
}
