/*
 * Wizard page choosing the value taken from each snapshot: the current value, the maximum, or the
 * value at a bookmark. A radio group drives the choice, and a bookmark combo box, enabled only for
 * the bookmark type, lists bookmarks common to all snapshots. Choosing the bookmark type before
 * analysis asks the user to proceed and runs the analysis in the background; the parent comparison
 * then passes the bookmarks to setBookmarks, which sets the analyzed flag. The choice can also
 * come from the "valuetype" and "bookmarkname" options and is written into the settings.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.DialogOption;
import com.sylanex.ui.widgets.RadioButtonGroup;
import com.sylanex.widgets.ScreenUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.sylanex.ui.wizard.PageValidator;
import com.sylanex.ui.wizard.WizardFinisher;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.wizard.BackgroundTask;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.frontend.comparison.wizard.ComparisonWizard;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.SelectionView;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Page on the statistics comparison for choosing the value type.
 */
public class ValueTypeComparison extends ComparisonPage
{
	public static final String TELEMETRY_VALUE_TYPE = "telemetryValueType";
	public static final String BOOKMARK = "bookmark";
	private static final String CLASS_NAME = ValueTypeComparison.class.getName();
	private static final String VALUE_TYPE_KEY = "valuetype";
	private static final String BOOKMARK_NAME_KEY = "bookmarkname";


	private RadioButtonGroup<ValueType> valueTypeSelector;
	/**
	 * Last accepted radio button, restored when the user cancels the analysis prompt.
	 */
	private JRadioButton selectedRadio;
	/**
	 * True after a non-null bookmark list arrives and false again after null; it decides whether
	 * choosing the bookmark type prompts for analysis.
	 */
	private boolean analyzed = false;
	private BookmarkComboBox bookmarkChooser;

	public ValueTypeComparison(AbstractStatisticsComparison context)
	{
		super(context, CLASS_NAME);
		init();
	}

	public void addOptions(List<CliOption> options)
	{
		options.add(new CliOption(VALUE_TYPE_KEY, SelectionView.listKeys(ValueType.values()),
				"Type of the value that is calculated for each snapshot. Default is the current value."));
		options.add(new CliOption(BOOKMARK_NAME_KEY, "If " + VALUE_TYPE_KEY + " is set to '" + ValueType.BOOKMARK.getKey() + "', the name of the bookmark " +
				"for which the value should be calculated."));
	}

	public boolean applyOptions(Properties options)
	{
		String s = options.getProperty(VALUE_TYPE_KEY, null);
		// A missing option gives CURRENT through fromKey; only a key that matches nothing is an
		// error.
		ValueType valueType = ValueType.fromKey(s);
		if (valueType == null)
		{
			System.err.println("Could not find value type with name \"" + s + "\"");
			return false;
		}
		if (valueType == ValueType.BOOKMARK)
		{
			String bookmarkName = options.getProperty(BOOKMARK_NAME_KEY, null);
			if (bookmarkName == null)
			{
				System.err.println("The '" + BOOKMARK_NAME_KEY + "' option must be specified for this value type.");
				return false;
			}
			// With no analysis, a bookmark is built from the given name alone and made the only
			// combo entry so the settings carry that name; the chooser is filled directly, so the
			// analyzed flag is not changed.
			Bookmark bookmark = new Bookmark(BookmarkType.INTERACTIVE, 0, bookmarkName);
			LinkedList<Bookmark> bookmarks = new LinkedList<Bookmark>();
			bookmarks.add(bookmark);
			bookmarkChooser.setBookmarks(bookmarks);
			// Explicit selection is needed because setBookmarks only reselects a bookmark that was
			// already selected.
			bookmarkChooser.setSelectedItem(bookmark);
		}
		valueTypeSelector.setSelectedValue(valueType);
		return true;
	}

	public void addSettings(ComparisonInfo info)
	{
		ValueType valueType = getValueType();
		Map<String, ComparisonEntry> entries = info.getEntries();
		entries.put(TELEMETRY_VALUE_TYPE, new ComparisonEntry("Value type", valueType));
		if (valueType == ValueType.BOOKMARK)
		{
			// getSelectedBookmark gives null while the placeholder is selected; in the GUI path
			// the validator rejects that case first.
			entries.put(BOOKMARK, new ComparisonEntry("Bookmark", bookmarkChooser.getSelectedBookmark()));
		}
	}

	public ValueType getValueType()
	{
		return valueTypeSelector.getSelectedValue();
	}

	public void setBookmarks(LinkedList<Bookmark> bookmarks)
	{
		// Null reduces the chooser to the placeholder alone.
		if (bookmarks == null)
		{
			bookmarkChooser.reset();
			analyzed = false;
		}
		else
		{
			bookmarkChooser.setBookmarks(bookmarks);
			analyzed = true;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		// Only radio button events are handled here; every other event goes to the superclass.
		if (valueTypeSelector.containsButton(source))
		{
			// Example: clicking the bookmark button while unanalyzed opens the dialog; Cancel
			// reselects the previous button and returns early, so selectedRadio keeps its old
			// value, and Proceed starts the analysis.
			if (valueTypeSelector.getValue(source) == ValueType.BOOKMARK && !analyzed)
			{
				if (!GuiHelper.selectEnum(this, "All snapshots have to be analyzed in order to determine the suitable bookmark names.\n\n" +
						"Do you wish to proceed?",
						DialogOption.PROCEED, DialogOption.CANCEL, 3).isAccepted())
				{
					selectedRadio.setSelected(true);
					return;
				}
				// The chooser is not enabled here; runAfterTask does that once the background task
				// has finished.
				analyzeSnapshots();
			}
			else
			{
				updateBookmarkEnabled();
			}
			// Recorded in both branches, including right after an analysis was started.
			selectedRadio = (JRadioButton) source;
		}
		else
		{
			super.actionPerformed(e);
		}
	}

	private void analyzeSnapshots()
	{
		ComparisonWizard wizard = getWizard();
		wizard.runBackgroundTask(new BackgroundTask()
		{
			@Override
			public boolean validate(WizardFinisher finisher)
			{
				try
				{
					// An analysis error is shown on the page, but validate still returns true.
					getComparison().runAnalysis();
				}
				catch (AnalysisException e)
				{
					showError("Error analyzing snapshots: " + e.getMessage());
				}
				return true;
			}
		});
		// Runs after the background task, so the chooser is enabled only after analysis.
		wizard.runAfterTask(new Runnable()
		{
			@Override
			public void run()
			{
				updateBookmarkEnabled();
			}
		});
	}

	@Override
	protected PageValidator createValidator()
	{
		return new PageValidator(getName())
		{
			@Override
			public boolean validate(WizardFinisher finisher)
			{
				// Only the bookmark type needs a choice; with the placeholder selected, validation
				// fails and the chooser is marked as the error component.
				if (valueTypeSelector.isSelected(ValueType.BOOKMARK))
				{
					if (bookmarkChooser.getSelectedBookmark() == null)
					{
						showError("Please select a bookmark.");
						setErrorComponent(bookmarkChooser);
						return false;
					}
				}
				return true;
			}
		};
	}

	@Override
	public String getLabel()
	{
		return "Comparison type";
	}

	@Override
	protected void createComponents()
	{
		super.createComponents();

		valueTypeSelector = new RadioButtonGroup<>(ValueType.values());
		// The initial selection is recorded so a cancel before any other click has a button to
		// restore.
		selectedRadio = valueTypeSelector.getSelectedButton();
		bookmarkChooser = new BookmarkComboBox();
	}

	@Override
	protected void onShow()
	{
		super.onShow();
		// Recomputed each time the page is shown, so the chooser also follows a radio choice made
		// by applyOptions, which does not update it.
		updateBookmarkEnabled();
	}

	@Override
	protected void registerListeners()
	{
		super.registerListeners();
		valueTypeSelector.addActionListener(this);
	}


	@Override
	public JPanel createPanel()
	{
		// Six rows: the label, a paragraph gap, three radio buttons, then the chooser with no gap
		// below the bookmark button, and its note.
		final JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][][]0[][]"));
		panel.add(new MultiLineLabel(
				"One value is extracted from each snapshot for the comparison graph. " +
				"Please select what kind of value should be compared:"), "growx");
		panel.add(valueTypeSelector.getButton(ValueType.CURRENT));
		panel.add(valueTypeSelector.getButton(ValueType.MAXIMUM));
		panel.add(valueTypeSelector.getButton(ValueType.BOOKMARK));
		panel.add(bookmarkChooser, "growx, gapleft " + INDENT);
		panel.add(ScreenUtils.createLabelFor(
				new MultiLineLabel("Only bookmark names that exist in all snapshots are shown."),
				bookmarkChooser), "growx, gapleft " + INDENT);

		return panel;
	}

	@Override
	protected String getDescription()
	{
		return "Choose the comparison type";
	}

	private void updateBookmarkEnabled()
	{
		// Depends only on the radio selection, not on whether analysis has run.
		boolean enabled = valueTypeSelector.isSelected(ValueType.BOOKMARK);
		bookmarkChooser.setEnabled(enabled);
	}

}
