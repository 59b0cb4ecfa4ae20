/*
 * Titled panel with two progress bars that show OverheadEstimator's CPU and memory scores;
 * updateBars recomputes both from the given settings on every call.
 */
package com.zendeno.frontend.settings;

import com.sylanex.ui.util.Flags;
import com.zendeno.model.FilterSettings;

import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public class PerformancePanel extends JPanel {

	private JProgressBar cpuBar;
	private JProgressBar memoryBar;
	
	public PerformancePanel() {
		initBars();
		layoutComponents();
	}
	
	private void initBars() {
		cpuBar = new JProgressBar();
		memoryBar = new JProgressBar();
		// In compact mode the bars paint no text, so the level names set by updateBars are not
		// shown.
		if (!Flags.isCompact()) {
			cpuBar.setStringPainted(true);
			memoryBar.setStringPainted(true);
		}
	}
	
	private void layoutComponents() {
		// Two columns, a label followed by a growing, filling bar; "wrap" starts a new row after
		// each pair.
		setLayout(new MigLayout("wrap", "[][grow, fill]", "[][]"));
		setBorder(BorderFactory.createTitledBorder("Performance"));
		add(new JLabel("CPU usage:"));
		add(cpuBar);
		add(new JLabel("Memory usage:"));
		add(memoryBar);
	}
	
	public void updateBars(FilterSettings filterSettings, Map<String, Object> settings) {
		OverheadEstimator estimator = OverheadEstimator.create(filterSettings, settings);
		// The bars keep their default 0-to-100 range, so a score above 100 shows as a full bar.
		cpuBar.setValue(estimator.getCpuScore());
		cpuBar.setString(estimator.getCpuLevel());
		memoryBar.setValue(estimator.getMemoryScore());
		memoryBar.setString(estimator.getMemoryLevel());
	}

}
