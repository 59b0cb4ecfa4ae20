/*
 * Builds a two-tab options panel for taking a heap snapshot and exposes the chosen settings
 * through getters. initComponents creates every check box and the reference type selector, then
 * fills the "Heap Dump Options" tab and the "Overhead Options" tab with them. The reference type
 * selector and the retained sizes box are each bound to the full GC box. Each time the panel is
 * shown, setVisible returns to the first tab, shows the primitive data option only for a JVMTI 1.1
 * JVM, rewrites the note and refreshes status and layout.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.model.JvmVersion;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.actionconfig.ReferenceStrength;
import com.zendeno.frontend.actionconfig.ReferenceTypeSelector;
import com.zendeno.frontend.views.common.dialogs.OptionsPanel;
import com.zendeno.frontend.pathtogc.ReferenceQuery;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class HeapSnapshotOptions extends OptionsPanel
{
	public static final String OVERHEAD_TAB_TITLE = "Overhead Options";
	public static final String HEAP_DUMP_TAB_TITLE = "Heap Dump Options";
	public static final String FULL_GC_LABEL = "Perform full GC in heap snapshot";
	/**
	 * Built from FULL_GC_LABEL, so the note always names the full GC check box by its real label;
	 * the <p> markup is part of the displayed text.
	 */
	public static final String RETAINED_SIZES_NOTE = "You can choose not to calculate retained sizes " +
			"in order to save memory and speed up the heap snapshot calculation. The \"Biggest objects\" view and the \"" +
			ReferenceQuery.MERGED_DOMINATING + "\" will not be available in that case.<p>" +
			"Retained sizes can only be calculated if the \"" + FULL_GC_LABEL + "\" check box is selected.</p>";
	private static final String INITIAL_NOTE = "Initially, the heap walker will show only those objects " +
			"that have been recorded in the dynamic memory view section.";
	private static final String ATTACH_MODE_NOTE = " Note that array allocations have not been recorded, because you are profiling in attach mode.";
	private static final int NO_LIMIT = -1;
	private static final int DEFAULT_HEIGHT = 460;
	/**
	 * All component fields stay null until initComponents runs, so the getters and setters below
	 * must not be called before it.
	 */
	private JTabbedPane tabs;
	private JCheckBox selectRecordedBox;
	private PlainTextArea initialNoteLabel;
	private JCheckBox fullGcBox;
	private ReferenceTypeSelector referenceTypeSelector;
	private JCheckBox primitiveDataBox;
	private JCheckBox retainedSizesBox;

	// ================================================================================================================
	// == construction / destruction

	public HeapSnapshotOptions(SessionFrame f)
	{
		super(f, "Heap Snapshot Options");
	}

	@Override
	protected int getPreferredHeight()
	{
		return DEFAULT_HEIGHT;
	}

	// ================================================================================================================
	// == extending OptionsPanel

	@Override
	protected boolean showsButtonBar()
	{
		return false;
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();
		// Starts unselected; setSelectRecordedEnabled(false) later forces it back off and adds a
		// tooltip.
		selectRecordedBox = new JCheckBox("Select recorded objects", false);
		selectRecordedBox.setName("selectRecorded");
		initialNoteLabel = new PlainTextArea();
		initialNoteLabel.applyDefaults();

		// Full GC is selected by default, and both the reference type selector and the retained
		// sizes box are bound to this box's state.
		fullGcBox = new JCheckBox(FULL_GC_LABEL, true);
		referenceTypeSelector = SwingLafUtils.bindToToggleInverted(new ReferenceTypeSelector(), fullGcBox);

		primitiveDataBox = new JCheckBox("Record primitive data", true);
		retainedSizesBox = SwingLafUtils.bindToToggleInverted(new JCheckBox("Calculate retained sizes", true), fullGcBox);

		// The tabs are built only after every component exists, because both panel builders add
		// these fields to their layouts.
		tabs = new JTabbedPane();
		tabs.addTab(HEAP_DUMP_TAB_TITLE, createHeapDumpPanel());
		tabs.addTab(OVERHEAD_TAB_TITLE, createOverheadPanel());

		// Sets the note before the first display; setVisible calls it again on every show.
		updateInitialNote();
	}

	private void updateInitialNote()
	{
		if (!getSessionFrame().getController().isAttachMode())
			initialNoteLabel.setText(INITIAL_NOTE + ATTACH_MODE_NOTE);
		else
			initialNoteLabel.setText(INITIAL_NOTE);
	}

	@Override
	protected JComponent getContentComponent()
	{
		return tabs;
	}

	private JPanel createHeapDumpPanel()
	{
		// Five rows: the select box, its note, a paragraph gap, the full GC box, the reference
		// selector, then a triple paragraph gap that pushes the icon-and-text row to the bottom of
		// the tab.
		JPanel panel = new JPanel(new MigLayout("insets 15, wrap", "[grow]", "[][]para[][]3*para:push[]"));
		panel.add(selectRecordedBox);
		// The note is enabled only while the select box is, and is indented under it.
		panel.add(SwingLafUtils.bindEnabled(initialNoteLabel, selectRecordedBox), "growx, gapleft " + Dimens.INDENT);
		panel.add(fullGcBox);
		panel.add(referenceTypeSelector, "gapleft " + (Dimens.INDENT + 1));

		PlainTextArea textArea = new PlainTextArea();
		textArea.setText("Unreferenced objects are not shown by the heap walker. The dynamic memory views can therefore show higher instance counts.");
		// split keeps the icon and the following text area in one cell; aligny top holds the icon
		// at the first line when the text wraps.
		panel.add(new JLabel(IconLoader.INFO_ICON), "aligny top, hidemode 2, split");
		panel.add(textArea, "gapleft 5, growx");
		SwingLafUtils.makeTransparentIfStyled(panel);
		return panel;
	}

	private JPanel createOverheadPanel()
	{
		JPanel panel = new JPanel(new MigLayout("insets 15, wrap", "[grow]", "[][]"));
		// Both rows share the size group "sgx options", so the two check boxes get one common
		// width.
		ComponentFactory.addSplitRow(retainedSizesBox, "sgx options", panel, RETAINED_SIZES_NOTE);
		// The help text's JVMTI 1.1 rule matches supportsPrimitiveData, which setVisible uses to
		// hide this box.
		ComponentFactory.addSplitRow(primitiveDataBox, "sgx options", panel, "If this option is selected, the heap walker will record primitive data " +
				"and display string values and values of primitive fields in the reference views.<p>" +
				" Deselecting this option will save memory and is advisable " +
				"if you experience memory problems when taking heap snapshot. If primitive data is not recorded, it will be requested " +
				"on demand in a live session, depending on whether the object still exists. In that case, the data may not be the " +
				"same as at the time of the heap snapshot.</p><p>This option is only visible when you profile with Java 1.6+ (JVMTI 1.1). With " +
				"Java 1.5 (JVMTI 1.0), primitive data cannot be recorded.</p>");
		SwingLafUtils.makeTransparentIfStyled(panel);
		return panel;
	}

	@Override
	public void setVisible(boolean b)
	{
		// Refreshing happens before super.setVisible so the panel appears already updated; hiding
		// refreshes nothing.
		if (b)
		{
			tabs.setSelectedIndex(0);
			// A hidden box keeps its state, which defaults to selected, so isPrimitiveDataSelected
			// can still return true while it is hidden.
			primitiveDataBox.setVisible(supportsPrimitiveData());
			updateInitialNote();
			refreshStatus();
			refreshLayout();
		}
		super.setVisible(b);
	}

	@Override
	protected String getHelpId()
	{
		return null;
	}

	/**
	 * Each reference getter asks the selector about one ReferenceStrength through
	 * isReferenceTypeSelected.
	 */
	public boolean isWeakRefsSelected()
	{
		return isReferenceTypeSelected(ReferenceStrength.WEAK);
	}

	public boolean isSoftRefsSelected()
	{
		return isReferenceTypeSelected(ReferenceStrength.SOFT);
	}

	public boolean isPhantomRefsSelected()
	{
		return isReferenceTypeSelected(ReferenceStrength.PHANTOM);
	}

	public boolean isFinalizerRefsSelected()
	{
		return isReferenceTypeSelected(ReferenceStrength.FINALIZER);
	}

	public boolean isSelectRecordedSelected()
	{
		return selectRecordedBox.isSelected();
	}

	public boolean isPrimitiveDataSelected()
	{
		return primitiveDataBox.isSelected();
	}

	/**
	 * Disabling also clears the selection, so isSelectRecordedSelected returns false from then on;
	 * enabling again removes the tooltip but does not reselect the box.
	 */
	public void setSelectRecordedEnabled(boolean b)
	{
		selectRecordedBox.setEnabled(b);
		if (!b)
		{
			selectRecordedBox.setSelected(false);
			selectRecordedBox.setToolTipText("No allocations have been recorded in the dynamic memory views");
		}
		else
			selectRecordedBox.setToolTipText(null);
	}

	/**
	 * Does not check the enabled state, so it can select a box that is disabled.
	 */
	public void setSelectRecordedSelected(boolean b)
	{
		selectRecordedBox.setSelected(b);
	}

	public boolean isRetainedSizesSelected()
	{
		return retainedSizesBox.isSelected();
	}

	public boolean isFullGcSelected()
	{
		return fullGcBox.isSelected();
	}

	@Override
	protected int getMaxHeight()
	{
		return NO_LIMIT;
	}

	private boolean supportsPrimitiveData()
	{
		// True only for exactly JVMTI11; any other version hides the primitive data box.
		return getSessionFrame().getController().getJvmVersion() == JvmVersion.JVMTI11;
	}

	private boolean isReferenceTypeSelected(ReferenceStrength strength)
	{
		return referenceTypeSelector.isSelected(strength);
	}
}
