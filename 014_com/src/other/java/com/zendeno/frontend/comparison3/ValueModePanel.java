/*
 * Provides the wizard page where the user picks which value is taken from each snapshot for the
 * comparison graph: the current value, the maximum or a bookmark. Choosing the bookmark type needs
 * all snapshots analysed so the bookmark list can be filled. The page asks for confirmation and
 * queues an analysis step. setBookmarks later fills or resets the combo box and records whether
 * analysis has happened. The chosen type and bookmark are stored into ComparisonInfo and can also
 * be set from command-line properties, and the page will not proceed while the bookmark type is
 * chosen without a bookmark.
 */
package com.zendeno.frontend.comparison3;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.wizard.NamedStep;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.cli.CliOption;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.calltree.BookmarkType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.comparison.info.ComparisonInfo;
import com.zendeno.frontend.comparison.info.ParameterValue;
import com.zendeno.frontend.comparison2.AnalyzeSnapshotsStep;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.widgets.ExportableView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ValueModePanel extends ComparisonWizardStep {

	public static final String TELEMETRY_VALUE_TYPE_KEY = "telemetryValueType";
	public static final String BOOKMARK_KEY = "bookmark";
	private static final String CLASS_NAME = ValueModePanel.class.getName();
	private static final String VALUE_TYPE_KEY = "valuetype";
	private static final String BOOKMARK_NAME_KEY = "bookmarkname";

	private RadioButtonGroup<ComparedValueType> typeSelector;
	/**
	 * The button to reselect when the user cancels the analysis prompt, so the radio group returns
	 * to the previous type.
	 */
	private JRadioButton lastSelectedButton;
	/**
	 * True once setBookmarks has received a non-null list; while false, choosing the bookmark type
	 * asks to analyse all snapshots first.
	 */
	private boolean allAnalyzed = false;
	private SnapshotComboBox bookmarkSelector;

	public ValueModePanel(ComparisonPage page) {
		super(page, CLASS_NAME);
		build();
	}

	public void addCliOptions(List<CliOption> options) {
		options.add(new CliOption(
				VALUE_TYPE_KEY,
				ExportableView.joinPipeSeparated(ComparedValueType.values()),
				"Type of the value that is calculated for each snapshot. "
				+ "Default is the current value."));
		options.add(new CliOption(BOOKMARK_NAME_KEY,
				"If " + VALUE_TYPE_KEY + " is set to '"
				+ ComparedValueType.BOOKMARK.getKey() + "', the name of the "
				+ "bookmark for which the value should be calculated."));
	}

	public boolean applyCliOptions(Properties property) {
		String valueTypeStr = property.getProperty(VALUE_TYPE_KEY, null);
		// A null result prints the raw value and rejects the options before any widget is changed.
		ComparedValueType type = ComparedValueType.fromKey(valueTypeStr);
		if (type == null) {
			System.err.println("Could not find value type with name \""
					+ valueTypeStr + "\"");
			return false;
		}

		if (type == ComparedValueType.BOOKMARK) {
			String bookmarkName = property.getProperty(BOOKMARK_NAME_KEY, null);
			if (bookmarkName == null) {
				System.err.println("The '" + BOOKMARK_NAME_KEY + "' option "
						+ "must be specified for this value type.");
				return false;
			}

			// Builds an interactive bookmark from the name alone and makes it the only entry and
			// the selected one, without analysing any snapshots.
			final Bookmark bookmark
					= new Bookmark(BookmarkType.INTERACTIVE, 0, bookmarkName);
			LinkedList<Bookmark> src = new LinkedList<Bookmark>();
			src.add(bookmark);
			bookmarkSelector.setSnapshots(src);
			bookmarkSelector.setSelectedItem(bookmark);
		}

		typeSelector.select(type);
		return true;
	}

	public void storeSettings(ComparisonInfo info) {
		ComparedValueType comparisonType = getComparisonType();
		Map<String, ParameterValue> m = info.getParameters();
		m.put(TELEMETRY_VALUE_TYPE_KEY, new ParameterValue("Value type",
				comparisonType));
		// The bookmark is stored only for the bookmark type; other types leave the bookmark key
		// unset.
		if (comparisonType == ComparedValueType.BOOKMARK) {
			m.put(BOOKMARK_KEY, new ParameterValue("Bookmark",
					bookmarkSelector.getSelectedSnapshot()));
		}
	}

	public ComparedValueType getComparisonType() {
		return typeSelector.getSelected();
	}

	public void setBookmarks(LinkedList<Bookmark> bookmarks) {
		// A null list clears the combo box and resets the flag, so the next bookmark choice
		// prompts again.
		if (bookmarks == null) {
			bookmarkSelector.resetItems();
			allAnalyzed = false;
		} else {
			bookmarkSelector.setSnapshots(bookmarks);
			allAnalyzed = true;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final Object src = e.getSource();
		// Only radio-button events are handled here; all other events go to the superclass.
		if (typeSelector.contains(src)) {
			if (typeSelector.getValueOf(src) == ComparedValueType.BOOKMARK
					&& !allAnalyzed) {
				if (!IconLoader.showEnumOption(
						this,
						"Confirm analyze all snapshots",
						"All snapshots have to be analyzed in order to determine "
						+ "the suitable bookmark names.\n\nDo you wish to proceed?",
						ProceedOption.PROCEED,
						ProceedOption.CANCEL,
						JOptionPane.QUESTION_MESSAGE).isProceed()) {
					// On cancel, the previous button is reselected and lastSelectedButton keeps
					// its value.
					lastSelectedButton.setSelected(true);
					return;
				}

				analyzeAllSnapshots();
			} else {
				updateBookmarkEnabled();
			}

			// Recorded only after a confirmed bookmark choice or a choice of another type.
			lastSelectedButton = (JRadioButton) src;
		} else {
			super.actionPerformed(e);
		}
	}

	private void analyzeAllSnapshots() {
		final ComparisonWizard wizard = getWizard();
		// Queues an analysis step and registers updateBookmarkEnabled through runOnFinish, instead
		// of refreshing the combo box's enabled state now.
		wizard.addAnalyzeStep(new AnalyzeSnapshotsStep(this));
		wizard.runOnFinish(() -> updateBookmarkEnabled());
	}

	@Override
	protected NamedStep createWizardPage() {
		return new NamedStep(getName()) {
			@Override
			public boolean canProceed(WizardPanel panel) {
				// Blocks the next step while the bookmark type is chosen with no bookmark
				// selected, showing an error and focusing the combo box.
				if (typeSelector.isSelected(ComparedValueType.BOOKMARK)
						&& bookmarkSelector.getSelectedSnapshot() == null) {
					showError("Please select a bookmark.");
					focus(bookmarkSelector);
					return false;
				}

				return true;
			}
		};
	}

	@Override
	public String getPageTitle() {
		return "Comparison type";
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		typeSelector = new RadioButtonGroup<ComparedValueType>(
				ComparedValueType.values());
		// The default button is the first fallback for a cancelled bookmark choice.
		lastSelectedButton = typeSelector.getDefaultButton();
		bookmarkSelector = new SnapshotComboBox();
	}

	@Override
	protected void onEnter() {
		super.onEnter();

		// Refreshed on entry because the type can be set without going through actionPerformed,
		// for example by applyCliOptions.
		updateBookmarkEnabled();
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		// Routes radio-button clicks to actionPerformed above.
		typeSelector.addActionListener((ActionListener) this);
	}

	@Override
	public JPanel createPanel() {
		JPanel rv = new JPanel(new MigLayout("insets 0, wrap",
				"[grow]",
				"[]para[][][]0[][]"));
		rv.add(new PlainTextArea("One value is extracted from each snapshot for the comparison graph. Please select what kind of value should be compared:"), "growx");
		rv.add(typeSelector.labelOf(ComparedValueType.CURRENT));
		rv.add(typeSelector.labelOf(ComparedValueType.MAXIMUM));
		rv.add(typeSelector.labelOf(ComparedValueType.BOOKMARK));
		rv.add(bookmarkSelector, "growx, gapleft " + gap);
		// The hint's enabled state is bound to the bookmark combo box.
		rv.add(SwingLafUtils.bindEnabled(new PlainTextArea(
				"Only bookmark names that exist in all snapshots are shown."),
				bookmarkSelector),
				"growx, gapleft " + gap);
		return rv;
	}

	@Override
	protected String getDescription() {
		return "Choose the comparison type";
	}

	private void updateBookmarkEnabled() {
		// The combo box is enabled only while the bookmark type is selected.
		boolean bookmarkSelected = typeSelector.isSelected(ComparedValueType.BOOKMARK);
		bookmarkSelector.setEnabled(bookmarkSelected);
	}
}
