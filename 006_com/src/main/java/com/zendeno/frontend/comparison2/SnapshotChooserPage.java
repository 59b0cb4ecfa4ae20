/*
 * Abstract wizard page that picks an item for the snapshots. It picks either a single item
 * (singleSource) or a first and a second item, where the second is either "same as first" or a
 * separate choice. Subclasses supply names, items, choosers and validity checks. setFirstValue and
 * setSecondValue hand values to a ChooserUpdateTask on the event thread. A value that cannot be
 * resolved falls back to getDefaultItem and is recorded in defaultChooser.
 * SnapshotChooserValidator runs validateSelection on the event thread; it refuses the page while
 * defaultChooser is set, and activate clears it.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.wizard.SimpleAction;
import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.frontend.export.ComponentSource;
import com.zendeno.cli.CliOption;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public abstract class SnapshotChooserPage extends ComparisonWizardPage {

	private static final String PAGE_NAME = SnapshotChooserPage.class.getName();
	/**
	 * Prefixes for the command-line option keys in two-source mode; single-source mode uses an
	 * empty prefix.
	 */
	private static final String FIRST_KEY = "first";
	private static final String SECOND_KEY = "second";
	private boolean singleSource;
	private ComponentSource firstChooser;
	private ComponentSource secondChooser;
	private JRadioButton sameAsFirstOption;
	private JRadioButton differentOption;
	private ButtonGroup optionGroup;
	/**
	 * Set by ChooserUpdateTask to the first enabled chooser that fell back to the default item;
	 * null means no fallback is pending.
	 */
	ComponentSource defaultChooser = null;

	protected SnapshotChooserPage(Comparison comparison, boolean singleSource) {
		super(comparison, PAGE_NAME);
		this.singleSource = singleSource;
		setupGui();
	}

	protected abstract String getItemName(boolean plural);

	protected abstract String getTargetName(boolean plural);

	protected abstract Object getFirstItem();

	protected abstract Object getDefaultItem();

	protected abstract ComponentSource createChooser();

	protected abstract Object resolveItem(Object value, ComponentSource source);

	protected abstract boolean isItemValid(String s, ComponentSource chooser2);

	protected abstract boolean isCustomAllowed();

	public Object getFirstSelection() {
		return firstChooser.getValue();
	}

	public Object getSecondSelection() {
		// With "same as first" selected, the result comes from getFirstItem rather than from the
		// second chooser.
		if (sameAsFirstOption.isSelected()) {
			return getFirstItem();
		}
		return secondChooser.getValue();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		// Clicks on the two radio buttons only refresh the second chooser's enabled state; other
		// events go to the superclass.
		if (source == differentOption || source == sameAsFirstOption) {
			updateSecondEnabled();
		}
		else {
			super.actionPerformed(event);
		}
	}

	@Override
	public void activate() {
		// Cleared before super.activate so that a fallback from an earlier visit does not block
		// validation.
		defaultChooser = null;
		super.activate();
	}

	@Override
	public String getDescription() {
		return StringUtils.capitalize(getItemName(false)) + " selection";
	}

	public void addOptions(List options) {
		if (singleSource) {
			options.add(createOption(""));
		}
		else {
			options.add(createOption(FIRST_KEY));
			options.add(createOption(SECOND_KEY));
		}
	}

	public boolean loadSettings(Properties props) {
		if (singleSource) {
			// A missing property passes null to isItemValid, which decides whether null is
			// acceptable.
			if (!isItemValid(props.getProperty(optionKey(""), null), getFirstChooser())) {
				return false;
			}
		}
		else {
			String firstItem = props.getProperty(optionKey(FIRST_KEY), null);
			String secondItem = props.getProperty(optionKey(SECOND_KEY), null);
			// Selects "Different" before checking so the loaded second value belongs to the
			// enabled second chooser. If the first value is invalid, the second is not checked.
			differentOption.setSelected(true);
			if (!isItemValid(firstItem, getFirstChooser()) || !isItemValid(secondItem, getSecondChooser())) {
				return false;
			}
		}
		return true;
	}

	protected boolean isSingleSource() {
		return singleSource;
	}

	private CliOption createOption(String prefix) {
		return new CliOption(optionKey(prefix), describeOption(prefix));
	}

	private String describeOption(String prefix) {
		StringBuffer description = new StringBuffer();
		description.append("Calculate the comparison for a specific ");
		description.append(getTargetName(false));
		description.append(".");
		if (prefix.equals(SECOND_KEY)) {
			description.append(" Only available if '");
			description.append(optionKey(FIRST_KEY));
			description.append("' is set. If empty, the same value as for '");
			description.append(optionKey(FIRST_KEY));
			description.append("' will be used.");
		}
		appendDescription(description);
		return description.toString();
	}

	protected void appendDescription(StringBuffer description) {
	}

	/**
	 * The key is prefix + singular item name + "selection". With item name "filter", the keys are
	 * "firstfilterselection" and "secondfilterselection", or "filterselection" in single-source
	 * mode.
	 */
	private String optionKey(String prefix) {
		return new StringBuilder().append(prefix).append(getItemName(false)).append("selection").toString();
	}

	protected ComponentSource getFirstChooser() {
		return firstChooser;
	}

	protected ComponentSource getSecondChooser() {
		return secondChooser;
	}

	protected void setEnabledState(boolean value) {
		sameAsFirstOption.setEnabled(value);
		differentOption.setEnabled(value);
		firstChooser.getEditorComponent().setEnabled(value);
		secondChooser.getEditorComponent().setEnabled(value);
	}

	@Override
	protected SimpleAction getValidator() {
		return new SnapshotChooserValidator(this, getName());
	}

	protected boolean validateSelection(SimpleAction step, WizardPanel2 wiz) {
		String itemName = getItemName(false);
		// A pending fallback is reported first, and focus moves to the chooser that fell back.
		if (defaultChooser != null) {
			step.setHelpKey("The previously selected " + getItemName(true) + " could not be found." +
					" Please check your " + itemName + " selection.");
			step.setFocusTarget(defaultChooser.getEditorComponent());
			return false;
		}
		if (!singleSource) {
			// isSameSnapshot casts the comparison to TwoSnapshotComparison, so this check runs
			// only in two-source mode. When both snapshots are the same file, the page forces
			// "Different", calls the resetDefault hook and re-enables the second editor before
			// failing.
			if (isSameSnapshot() && isUsingCustom()) {
				step.setHelpKey("When the first and second snapshot are the same file, " +
						"the " + itemName + " selection must be different.");
				step.setFocusTarget(secondChooser.getEditorComponent());
				differentOption.setSelected(true);
				resetDefault();
				updateSecondEnabled();
				return false;
			}
		}
		// Fails when "same as first" is chosen but getFirstItem returns null.
		if (sameAsFirstOption.isEnabled()) {
			if (sameAsFirstOption.isSelected() && getFirstItem() == null) {
				step.setHelpKey("Your " + itemName + " selection could not be found in the second snapshot.");
				step.setFocusTarget(sameAsFirstOption);
				return false;
			}
		}
		return true;
	}

	protected boolean isSameSnapshot() {
		TwoSnapshotComparison comparisonStep = (TwoSnapshotComparison) getComparison();
		return comparisonStep.getFirstSnapshot() == comparisonStep.getSecondSnapshot();
	}

	public boolean isUsingCustom() {
		// True when "same as first" is selected or the subclass allows custom items.
		return sameAsFirstOption.isSelected() || isCustomAllowed();
	}

	protected void resetDefault() {
	}

	@Override
	protected void initialize() {
		super.initialize();

		// Both choosers come from createChooser. The editor names let the components be found by
		// name.
		firstChooser = createChooser();
		firstChooser.getEditorComponent().setName("firstChooser");
		secondChooser = createChooser();
		secondChooser.getEditorComponent().setName("secondChooser");
		// "Same as first" starts selected, so the second editor starts disabled once
		// layoutComponents calls updateSecondEnabled.
		sameAsFirstOption = new JRadioButton("Same as for first snapshot", true);
		differentOption = new JRadioButton("Different " + getItemName(false) + ":");
		optionGroup = new ButtonGroup();
		optionGroup.add(sameAsFirstOption);
		optionGroup.add(differentOption);
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		updateSecondEnabled();
	}

	@Override
	protected JPanel createContent() {
		// Rows are the heading, a paragraph gap and the rows from getExtraLayout, then first
		// snapshot, second snapshot, "Different", and the second editor with no gap.
		// getExtraLayout must describe the rows that addExtraComponents adds.
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para" + getExtraLayout()
				+ " []unrel[][]0[]"));
		panel.add(new WrappingTextLabel("Please choose the " + getTargetName(false) +
				" for the comparison:"), "growx, spanx");

		addExtraComponents(panel);

		if (!singleSource) {
			panel.add(new JLabel("First snapshot:"), "gapleft " + getIndent());
			panel.add(firstChooser.getEditorComponent(), "growx");

			panel.add(new JLabel("Second snapshot:"), "gapleft " + getIndent());
			panel.add(sameAsFirstOption, "growx");

			// "skip" leaves the label column empty, so the radio button and the second editor line
			// up under the first chooser.
			panel.add(differentOption, "skip, growx");
			panel.add(secondChooser.getEditorComponent(), "skip, growx, gapleft " + radioWidth);
		}
		else {
			// Single-source mode shows only the first chooser, spanning both columns.
			panel.add(firstChooser.getEditorComponent(), "spanx, growx, gapleft " + radioWidth);
		}
		return panel;
	}

	protected int getIndent() {
		return 0;
	}

	protected String getExtraLayout() {
		return "";
	}

	protected void addExtraComponents(JPanel panel) {
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		differentOption.addActionListener(this);
		sameAsFirstOption.addActionListener(this);
	}

	@Override
	protected String getHeading() {
		return "Choose the " + getItemName(true) + " that should be compared";
	}

	protected void updateSecondEnabled() {
		secondChooser.getEditorComponent().setEnabled(differentOption.isSelected());
	}

	public void setFirstValue(Object value) {
		applyValue(value, firstChooser);
	}

	public void setSecondValue(Object value) {
		applyValue(value, secondChooser);
	}

	/**
	 * Delegates to a ChooserUpdateTask through SwingUtils.runOnEdt.
	 */
	private void applyValue(final Object value, final ComponentSource chooser) {
		SwingUtils.runOnEdt(new ChooserUpdateTask(this, value, chooser));
	}


}
