/*
 * Start-center section that chooses between opening one snapshot and comparing several. It shows
 * two grouped radio buttons, each followed by an indented hint. The choice is read through
 * getSnapshotMode. Opening is always reported as possible, because the single option starts
 * selected and the button group lets the user switch between the options.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class SnapshotOptionsPanel extends OpenablePanel {
	private JRadioButton singleSnapshotButton;
	private JRadioButton compareSnapshotButton;
	private ButtonGroup optionGroup;

	private WrappingTextLabel singleSnapshotHint;
	private WrappingTextLabel compareSnapshotHint;

	public SnapshotOptionsPanel(BaseFrame f, ActionListener l) {
		super(f, l);
		createButtons();
		initLayout();
	}
	
	public int getSnapshotMode() {
		// Returns 3 when the compare button is selected and 2 otherwise, which covers the
		// preselected single-snapshot case.
		return compareSnapshotButton.isSelected() ? 3 : 2;
	}

	@Override
	protected boolean computeOpenEnabled() {
		return true;
	}

	private void createButtons() {
		singleSnapshotButton = new JRadioButton("Open a single saved snapshot", true);
		singleSnapshotButton.setName("single");
		compareSnapshotButton = new JRadioButton("Compare multiple snapshots");
		compareSnapshotButton.setName("compare");
		optionGroup = new ButtonGroup();
		optionGroup.add(singleSnapshotButton);
		optionGroup.add(compareSnapshotButton);

		singleSnapshotHint = new WrappingTextLabel();
		singleSnapshotHint
			.setText("Use this option to analyze a snapshot in detail. All views are available just like for a live profiling session.");
		compareSnapshotHint = new WrappingTextLabel();
		compareSnapshotHint
			.setText("Use this option to compare certain aspects of different snapshots. ZendeNo will switch to the snapshot comparison window.");
	}

	private void initLayout() {
		// Rows are button, hint, a related gap, then the second button and its hint; "wrap" with
		// one column puts each added component on its own row.
		setLayout(new MigLayout("wrap", "[grow]", "[][]unrel[][]"));
		addOption(singleSnapshotButton, singleSnapshotHint);
		addOption(compareSnapshotButton, compareSnapshotHint);
	}

	private void addOption(JRadioButton button, WrappingTextLabel hint) {
		add(button);
		// Hints are indented by one radio button width so they line up with the button text.
		add(hint, "growx, gapleft " + SwingUtils.RADIO_BUTTON_WIDTH);
	}
}
