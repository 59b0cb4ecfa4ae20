/*
 * Builds a two-tab options panel for heap snapshots and hands the chosen checkbox states to
 * callers through the is...Selected getters. createComponents creates every widget and fills the
 * texts. createContent then places them on the "Heap Dump Options" and "Overhead Options" tabs,
 * and it needs the tabbedPane that createComponents made, so that method has to run first.
 * bindListeners hooks the remove-unreferenced checkbox to the retained-sizes checkbox through
 * RetainedSizeToggleListener. Each time the panel is shown, setShown reads the session's agent
 * interface and attach mode again, so visibility, enabled state and texts match the session
 * current at that moment.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.a.option.AttachMode;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.i.a.table.TitledFormPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class HeapSnapshotOptionsPanel extends TitledFormPanel {

	/**
	 * Appended to both removal texts, so each says that removal is needed for retained sizes;
	 * updateRetainedEnabled enforces the same rule.
	 */
	private static final String RETAINED_NOTE_SUFFIX = " This is required for the retained size calculation.";
	public static final String REMOVE_ALL_UNREFERENCED_TEXT = "All objects that are completely unreferenced"
			+ ", objects that are only referenced through soft, weak or phantom references"
			+ " as well as objects that are queued for finalization will be removed from"
			+ " the heap snapshot." + RETAINED_NOTE_SUFFIX;
	public static final String REMOVE_WEAK_TEXT = "All objects that are only referenced through soft, weak or phantom"
			+ " references as well as objects that are queued for finalization"
			+ " will be removed from the heap snapshot."
			+ RETAINED_NOTE_SUFFIX;
	public static final String RETAINED_SIZE_OPTION_TEXT = "You can choose not to calculate retained sizes in order to save"
			+ " memory and speed up the heap dump calculation. The \"Biggest objects\" view will not be available in that case.";
	private static final String INITIAL_VIEW_TEXT = "Initially, the heap walker will show only those objects that have"
			+ " been recorded in the dynamic memory view section.";
	private static final String ATTACH_MODE_NOTE = " Note that array allocations have not been recorded, because you"
			+ " are profiling in attach mode.";

	private static final String OPTIONS_KEY = "zendeno.views.heapwalker.options";

	/**
	 * Negative value handed to the base class as the default height by getDefaultHeight.
	 */
	private static final int AUTO_HEIGHT = -1;
	private static final int PREFERRED_HEIGHT = 460;
	private JTabbedPane tabbedPane;
	private JCheckBox selectRecordedCheckBox;
	private WrappingTextLabel initialViewNote;
	private JCheckBox removeUnreferencedCheckBox;
	private WrappingTextLabel unreferencedNote;
	private JCheckBox recordPrimitivesCheckBox;
	private JCheckBox retainedSizesCheckBox;
	private JLabel attachModeLabel;
	private WrappingTextLabel unreferencedInfo;

	public HeapSnapshotOptionsPanel(FrontendFrame frame) {
		super(frame, "Heap Snapshot Options");
	}

	public boolean isRemoveUnreferencedSelected() {
		return removeUnreferencedCheckBox.isSelected();
	}

	public boolean isSelectRecordedSelected() {
		return selectRecordedCheckBox.isSelected();
	}

	public boolean isRecordPrimitivesSelected() {
		return recordPrimitivesCheckBox.isSelected();
	}

	public void setSelectRecorded(boolean set) {
		selectRecordedCheckBox.setSelected(set);
	}

	public boolean isRetainedSizesSelected() {
		return retainedSizesCheckBox.isSelected();
	}

	@Override
	protected int getDefaultHeight() {
		return AUTO_HEIGHT;
	}

	/**
	 * Queried through getTarget() on every call rather than cached, so the answer follows
	 * whichever session is current.
	 */
	private boolean isJvmpiProfiling() {
		return getTarget().getSessionControl().getAgentInterface() == AgentInterface.JVMPI;
	}
	
	private boolean isJvmti11Profiling() {
		return getTarget().getSessionControl().getAgentInterface() == AgentInterface.JVMTI11;
	}

	@Override
	protected int getDefaultWidth() {
		return PREFERRED_HEIGHT;
	}

	@Override
	protected boolean shouldDecorate() {
		return false;
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		tabbedPane = new JTabbedPane();

		selectRecordedCheckBox = new JCheckBox("Select recorded objects", false);
		selectRecordedCheckBox.setName("selectRecorded");
		initialViewNote = new WrappingTextLabel();
		initialViewNote.useSmallerFont();

		// Created with empty text because updateTexts picks the label according to the agent
		// interface.
		removeUnreferencedCheckBox = new JCheckBox("", true);
		unreferencedNote = new WrappingTextLabel(REMOVE_ALL_UNREFERENCED_TEXT);
		unreferencedNote.useSmallerFont();

		recordPrimitivesCheckBox = new JCheckBox("Record primitive data", true);
		retainedSizesCheckBox = new JCheckBox("Calculate retained sizes", true);

		// The tip icon and unreferencedInfo share one row on the heap dump tab, and setShown hides
		// both under JVMPI.
		attachModeLabel = new JLabel(FrontendUtil.tipIcon);
		unreferencedInfo = new WrappingTextLabel();
		unreferencedInfo.setText("Unreferenced objects are not shown by the"
				+ " heap walker. The dynamic memory views can therefore show"
				+ " higher instance counts.");

		// Must run last, since it writes into the checkbox and labels created above.
		updateTexts();
	}

	/**
	 * Under JVMPI the checkbox reads "Remove unreferenced and weakly referenced objects" and
	 * carries the all-unreferenced note. For every other agent interface it reads "Remove weakly
	 * referenced objects" and carries REMOVE_WEAK_TEXT.
	 */
	private void updateTexts() {
		if (isJvmpiProfiling()) {
			removeUnreferencedCheckBox
					.setText("Remove unreferenced and weakly referenced objects");
			unreferencedNote.setText(REMOVE_ALL_UNREFERENCED_TEXT);
		}
		else {
			removeUnreferencedCheckBox.setText("Remove weakly referenced objects");
			unreferencedNote.setText(REMOVE_WEAK_TEXT);
		}
		// Every attach mode except LAUNCH appends the note about array allocations that were not
		// recorded.
		if (getTarget().getSession2().getConnectionType().getAttachMode() != AttachMode.LAUNCH) {
			initialViewNote.setText(INITIAL_VIEW_TEXT + ATTACH_MODE_NOTE);
		}
		else {
			initialViewNote.setText(INITIAL_VIEW_TEXT);
		}
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();

		removeUnreferencedCheckBox
				.addActionListener(new RetainedSizeToggleListener(this));
	}

	/**
	 * Retained sizes can be chosen only while removal is selected. Disabling the checkbox leaves
	 * its selected state unchanged, so isRetainedSizesSelected can still return true while it is
	 * disabled. The method is package-private so that RetainedSizeToggleListener can call it.
	 */
	final void updateRetainedEnabled() {
		retainedSizesCheckBox.setEnabled(removeUnreferencedCheckBox.isSelected());
	}

	@Override
	protected JComponent createContent() {
		tabbedPane.addTab("Heap Dump Options", buildHeapDumpTab());
		tabbedPane.addTab("Overhead Options", buildOverheadTab());

		return tabbedPane;
	}

	private JPanel buildHeapDumpTab() {
		// With "wrap" each add starts a new row. The note's left gap of CHECK_BOX_WIDTH lines its
		// text up with the checkbox label above it.
		JPanel tab = new JPanel(new MigLayout("insets 15, wrap",
				"[grow]", "[][]"));
		tab.add(selectRecordedCheckBox);
		tab.add(initialViewNote, "growx, wrap push, gapleft "
				+ SwingUtils.CHECK_BOX_WIDTH);
		// "split" puts the icon and unreferencedInfo into one cell. "hidemode 2" shrinks each to
		// zero size with zero gaps while it is hidden, so no empty row is left.
		tab.add(attachModeLabel, "aligny top, hidemode 2,"
				+ " split");
		tab
				.add(unreferencedInfo, "gapleft 5, growx, hidemode 2");
		SwingUtils.applyTransparency(tab);
		return tab;
	}

	private JPanel buildOverheadTab() {
		JPanel tab = new JPanel(new MigLayout("insets 15, wrap", "[grow]",
				"[][]unrel[][]"));
		tab.add(removeUnreferencedCheckBox);
		tab.add(unreferencedNote, "growx, gapleft "
				+ SwingUtils.CHECK_BOX_WIDTH);
		tab.add(retainedSizesCheckBox);
		// The explanation label goes to SwingUtils.bindEnabledState together with
		// retainedSizesCheckBox, and the component it returns is what gets added.
		tab.add(SwingUtils
						.bindEnabledState(
								new WrappingTextLabel(RETAINED_SIZE_OPTION_TEXT)
										.useSmallerFont(), retainedSizesCheckBox),
				"growx, gapleft "+ SwingUtils.CHECK_BOX_WIDTH);
		// setShown hides this checkbox for agent interfaces other than JVMPI and JVMTI11, and
		// hidemode 2 then closes the space it took.
		tab.add(recordPrimitivesCheckBox, "hidemode 2");

		SwingUtils.applyTransparency(tab);
		return tab;
	}

	@Override
	protected String getTitleText() {
		return null;
	}

	@Override
	protected String getTitle() {
		// Returns the dotted options key rather than the title text passed to the constructor.
		return OPTIONS_KEY;
	}

	/**
	 * Only showing does any work: it goes back to the first tab, recomputes visibility, enabled
	 * state and texts, and calls validateView because the visibility changes alter the layout.
	 * Hiding is passed straight to the base class.
	 */
	@Override
	public void setShown(boolean set) {
		if (set) {
			tabbedPane.setSelectedIndex(0);
			boolean jvmpiProfiling = isJvmpiProfiling();
			// JVMPI shows the primitives checkbox and hides the attach-mode row. JVMTI11 shows
			// both. Any other interface hides the primitives checkbox and shows the row.
			recordPrimitivesCheckBox.setVisible(jvmpiProfiling || isJvmti11Profiling());
			attachModeLabel.setVisible(!jvmpiProfiling);
			unreferencedInfo.setVisible(!jvmpiProfiling);
			updateRetainedEnabled();
			updateTexts();
			validateView();
		}

		super.setShown(set);
	}
}
