/*
 * Wizard page where the user picks which telemetry value is taken from each snapshot (current,
 * maximum or at a bookmark) and, for the bookmark case, which bookmark. Choosing the bookmark
 * radio before the snapshots are marked as analyzed asks for confirmation, queues an
 * AnalyzeSnapshotsStep on the wizard and then a ComparisonTypeRefresher that updates the combo's
 * enabled state. setBookmarks fills the combo and sets the analyzed flag, or resets both when
 * given null. The same choice can also come from export properties through applyProperties, and
 * populateParameters writes the chosen value type, plus the bookmark when relevant, into the
 * comparison data entries.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.gui.ProceedCancelChoice;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.wizard.SimpleAction;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.ComparisonWizardPage;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.ExportView;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ComparisonTypePage extends ComparisonWizardPage {
  public static final String TELEMETRY_VALUE_TYPE = "telemetryValueType";
  public static final String BOOKMARK_KEY = "bookmark";

  private static final String CLASS_NAME = ComparisonTypePage.class.getName();
  private static final String VALUE_TYPE_KEY = "valuetype";
  private static final String BOOKMARK_NAME_KEY = "bookmarkname";

  RadioButtonGroup valueTypeSelector;
  /**
   * Last radio button the page accepted; re-selected when the user cancels the analysis prompt, so
   * the visible choice reverts.
   */
  private JRadioButton selectedRadio;

  /**
   * True only after setBookmarks received a non-null list; while false, switching to the bookmark
   * type triggers the analysis prompt.
   */
  private boolean snapshotsAnalyzed = false;
  ComparisonCombo bookmarkSelector;

  public ComparisonTypePage(AbstractComparisonStep step) {
    super(step, CLASS_NAME);
    setupGui();
  }

  /**
   * Adds the 'valuetype' option, whose allowed values are the pipe-joined value types, and the
   * 'bookmarkname' option that only matters for the bookmark type.
   */
  public void addExportOptions(List items) {
    items.add(new CliOption(VALUE_TYPE_KEY, ExportView.joinPipe(TelemetryValueType.values()), "Type of the value that is calculated for each snapshot. Default is the current value."));
    items.add(new CliOption(BOOKMARK_NAME_KEY, "If valuetype is set to '" + TelemetryValueType.BOOKMARK.getKey() + "', the name of the bookmark for which the value should be calculated."));
  }

  public boolean applyProperties(Properties properties) {
    String name = properties.getProperty(VALUE_TYPE_KEY, null);
    // A missing 'valuetype' property yields CURRENT through fromKey; only an unrecognized name
    // gives null and makes the whole apply fail.
    TelemetryValueType type = TelemetryValueType.fromKey(name);
    if (type == null) {
      System.err.println("Could not find value type with name \"" + name + "\"");
      return false;
    }

    if (type == TelemetryValueType.BOOKMARK) {
      String bookmarkName = properties.getProperty(BOOKMARK_NAME_KEY, null);
      if (bookmarkName == null) {
        System.err.println("The '" + BOOKMARK_NAME_KEY + "' option must be specified for this value type.");
        return false;
      }

      // No bookmarks are loaded here, so the combo is filled with a single bookmark built from the
      // given name and that one is selected.
      Bookmark bookmark = new Bookmark(BookmarkType.INTERACTIVE, 0, bookmarkName);
      LinkedList bookmarks = new LinkedList();
      bookmarks.add(bookmark);
      bookmarkSelector.setItems(bookmarks);
      bookmarkSelector.setSelectedItem(bookmark);
    }
    valueTypeSelector.setSelectedValue(type);

    return true;
  }

  public void populateParameters(ComparisonData data) {
    TelemetryValueType valueType = getValueType();

    Map entries = data.getEntries();
    entries.put(TELEMETRY_VALUE_TYPE, new ComparisonEntry("Value type", valueType));
    // The bookmark entry is written only for the bookmark type, so readers of the data find
    // BOOKMARK_KEY only in that case.
    if (valueType == TelemetryValueType.BOOKMARK) {
      entries.put(BOOKMARK_KEY, new ComparisonEntry("Bookmark", bookmarkSelector.getSelectedComparisonItem()));
    }
  }

  public TelemetryValueType getValueType() {
    return (TelemetryValueType) valueTypeSelector.getSelectedValue();
  }

  public void setBookmarks(LinkedList bookmarks) {
    // Null clears the combo and the analyzed flag, so the next switch to the bookmark type prompts
    // again.
    if (bookmarks == null) {
      bookmarkSelector.resetItems();
      snapshotsAnalyzed = false;
    }
    else {
      bookmarkSelector.setItems(bookmarks);
      snapshotsAnalyzed = true;
    }
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    Object source = actionEvent.getSource();
    if (valueTypeSelector.containsSource(source)) {
      // The prompt appears only when switching to the bookmark type with no analyzed snapshots;
      // every other radio click just updates the combo's enabled state.
      if (valueTypeSelector.keyOf(source) == TelemetryValueType.BOOKMARK && !snapshotsAnalyzed) {
        ProceedCancelChoice choice = (ProceedCancelChoice) FrontendUtil.showChoiceDialog(this, "All snapshots have to be analyzed in order to determine the suitable bookmark names.\n\nDo you wish to proceed?",
                                                                   ProceedCancelChoice.PROCEED, ProceedCancelChoice.CANCEL, 3);
        if (!choice.isProceed()) {
          // Re-selects the previous radio to undo the click; returning here also keeps
          // selectedRadio unchanged.
          selectedRadio.setSelected(true);
          return;
        }
        // The enabled state is not updated on this path; the refresher queued by
        // analyzeAllSnapshots does that after the wizard's actions run.
        analyzeAllSnapshots();
      }
      else {
        updateBookmarkEnabled();
      }
      selectedRadio = (JRadioButton) source;
    }
    else {
      super.actionPerformed(actionEvent);
    }
  }

  private void analyzeAllSnapshots() {
    // The analysis is queued as a wizard action, and the refresher is passed to runAfterActions so
    // it follows it.
    ComparisonWizard wizard = getWizard3();
    wizard.addAction(new AnalyzeSnapshotsStep(this));
    wizard.runAfterActions(new ComparisonTypeRefresher(this));
  }

  @Override
  protected SimpleAction getValidator() {
    return new BookmarkValidationStep(this, getName());
  }

  @Override
  public String getDescription() {
    return "Comparison type";
  }

  @Override
  protected void initialize() {
    super.initialize();

    valueTypeSelector = new RadioButtonGroup(TelemetryValueType.values());
    // Captures the initially selected button so a cancel on the very first prompt has a radio to
    // restore.
    selectedRadio = (JRadioButton) valueTypeSelector.getSelectedButton();

    bookmarkSelector = new ComparisonCombo();
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    // Sets the combo's initial enabled state to match the radio selected at layout time.
    updateBookmarkEnabled();
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    valueTypeSelector.addActionListener(this);
  }

  @Override
  public JPanel createContent() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][][]0[][]"));
    panel.add(new WrappingTextLabel("One value is extracted from each snapshot for the comparison graph. Please select what kind of value should be compared:"), "growx");
    panel.add(valueTypeSelector.getButton(TelemetryValueType.CURRENT));
    panel.add(valueTypeSelector.getButton(TelemetryValueType.MAXIMUM));
    panel.add(valueTypeSelector.getButton(TelemetryValueType.BOOKMARK));
    // Indented by radioWidth, like the note below it.
    panel.add(bookmarkSelector, "growx, gapleft " + radioWidth);
    // The note's enabled state is bound to the combo, so it is greyed out together with it.
    panel.add(SwingUtils.bindEnabledState(new WrappingTextLabel("Only bookmark names that exist in all snapshots are shown."), bookmarkSelector), "growx, gapleft " + radioWidth);
    return panel;
  }

  @Override
  protected String getHeading() {
    return "Choose the comparison type";
  }

  final void updateBookmarkEnabled() {
    // The combo is enabled only while the bookmark type is selected.
    boolean enabled = valueTypeSelector.isSelected(TelemetryValueType.BOOKMARK);
    bookmarkSelector.setEnabled(enabled);
  }
}
