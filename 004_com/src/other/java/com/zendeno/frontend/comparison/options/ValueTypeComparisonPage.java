/*
 * Wizard page choosing which telemetry value is compared: the current value, the maximum, or the
 * value at a named bookmark. A radio group selects the value type, and a BookmarkPanel holds the
 * bookmark choice, enabled only while the bookmark type is selected. Bookmark names become known
 * through setBookmarks. Until then, picking the bookmark type prompts for an analysis of all
 * snapshots, and declining restores the previously accepted radio button. The validator demands a
 * bookmark whenever the bookmark type is chosen.
 */
package com.zendeno.frontend.comparison.options;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.wizard.PageValidator;
import com.welneria.framework.wizard.WizardContext;
import com.zendeno.cli.CliOption;
import com.zendeno.core.events.Bookmark;
import com.zendeno.core.events.BookmarkType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.comparison.parameters.ParameterWriter;
import com.zendeno.frontend.comparison.AnalysisStep;
import com.zendeno.frontend.comparison.ComparisonPage;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.display.base.ExportView;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ValueTypeComparisonPage
    extends ComparisonPage {

  private static final String CLASS_NAME = ValueTypeComparisonPage.class.getName();

  public static final String VALUE_TYPE_KEY = "valueType";
  public static final String BOOKMARK_KEY = "bookmark";

  private static final String CONSOLE_VALUE_TYPE = "valuetype";
  private static final String CONSOLE_BOOKMARK_NAME = "bookmarkname";

  private EnumRadioGroup<TelemetryValueType> valueTypeSelector;
  // last accepted value type button, restored when the analysis is declined
  private JRadioButton bookmarkRadioButton;
  private BookmarkPanel bookmarkPanel;

  /**
   * True only after setBookmarks receives a non-null list; cleared again when it receives null.
   */
  private boolean bookmarksLoaded = false;

  public ValueTypeComparisonPage(ComparisonPageBase wizard) {
    super(wizard, CLASS_NAME);
    initPage();
  }

  public void addConsoleOptions(List<CliOption> result) {
    result.add(new CliOption(CONSOLE_VALUE_TYPE, ExportView.joinWithPipes(TelemetryValueType.values()),
        FrontendMessages.getMessage("compare.value.type.help.console")));
    result.add(new CliOption(CONSOLE_BOOKMARK_NAME, FrontendMessages.getMessage("bookmark.name.console",
        CONSOLE_VALUE_TYPE, TelemetryValueType.BOOKMARK.getKey())));
  }

  public boolean applyParameters(Properties props) {
    String valueTypeText = props.getProperty(CONSOLE_VALUE_TYPE, null);
    // An absent valuetype option means CURRENT; an unknown name fails with an error before the
    // page is touched.
    TelemetryValueType valueType = TelemetryValueType.fromKey(valueTypeText);
    if (valueType == null) {
      System.err.println("Could not find value type with name \"" + valueTypeText + "\"");
      return false;
    }

    if (valueType == TelemetryValueType.BOOKMARK) {
      String bookmarkName = props.getProperty(CONSOLE_BOOKMARK_NAME, null);
      if (bookmarkName == null) {
        System.err.println("The 'bookmarkname' option must be specified for this value type.");
        return false;
      }

      // no possibility to check for correctness
      Bookmark bm = new Bookmark(BookmarkType.INTERACTIVE, 0, bookmarkName);
      // The named bookmark becomes the panel's only entry and is selected, bypassing setBookmarks,
      // so bookmarksLoaded keeps its previous value.
      LinkedList<Bookmark> list = new LinkedList<Bookmark>();
      list.add(bm);
      bookmarkPanel.setBookmarks(list);
      bookmarkPanel.setSelectedItem(bm);
    }
    // The value type is selected only after the bookmark is in place, and only when every check
    // above passed.
    valueTypeSelector.setSelectedValue(valueType);
    return true;
  }

  public void addParameters(ParameterWriter writer) {
    TelemetryValueType valueType = getValueType();
    writer.addParameter(VALUE_TYPE_KEY, FrontendMessages.getMessage("value.type.parameter.label"), valueType);
    // The bookmark is written only for the bookmark value type, taken as the panel's selected
    // bookmark.
    if (valueType == TelemetryValueType.BOOKMARK) {
      writer.addParameter(BOOKMARK_KEY, FrontendMessages.getMessage("bookmark.parameter.label"), bookmarkPanel.getSelectedBookmark());
    }
  }

  public TelemetryValueType getValueType() {
    return valueTypeSelector.getSelectedValue();
  }
  
  public void setBookmarks(LinkedList<Bookmark> bookmarks) {
    // Null means bookmarks are unknown again, so the next selection of the bookmark type prompts
    // for an analysis.
    if (bookmarks == null) {
      bookmarkPanel.clearBookmarks();
      bookmarksLoaded = false;
    } else {
      bookmarkPanel.setBookmarks(bookmarks);
      bookmarksLoaded = true;
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (valueTypeSelector.containsButton(src)) {
      TelemetryValueType selType = valueTypeSelector.getValueFor(src);
      // Only a switch to the bookmark type before bookmarks are known needs the prompt; any other
      // choice just updates whether the bookmark panel is enabled.
      if (selType == TelemetryValueType.BOOKMARK && !bookmarksLoaded) {
        if (!FrontendUi.showEnumDialog(this, dialogTitle, 
                                       FrontendMessages.getText("analyze.all.snapshots.bookmarks.message", 
                                                                "All snapshots have to be analyzed in order to determine the suitable bookmark names.\n\nDo you wish to proceed?"), 
                                       DialogOption.PROCEED, DialogOption.CANCEL, 3).isAffirmative()) {
          // reset
          bookmarkRadioButton.setSelected(true);
          // Returning skips the assignment at the end, so the button just reselected stays the
          // remembered one and no analysis starts.
          return;
        }
        runBookmarkAnalysis();
      } else {
        updateBookmarkEnabled();
      }
      // Reached only when the selection was accepted, so this button is the one restored after a
      // later declined prompt.
      bookmarkRadioButton = (JRadioButton) src;
    } else {
      super.actionPerformed(e);
    }
  }
  
  private void runBookmarkAnalysis() {
    ComparisonWizard wizard = getWizard();
    wizard.startAnalysis(new AnalysisStep(this));
    wizard.runAfterAnalysis(this::updateBookmarkEnabled);
  }

  @Override
  protected PageValidator createValidator() {
    return new PageValidator(getName()) {

      @Override
      public boolean validate(WizardContext context) {
        // The check applies only to the bookmark type; the current and maximum types need no
        // further input.
        if (valueTypeSelector.isValueSelected(TelemetryValueType.BOOKMARK) && bookmarkPanel.getSelectedBookmark() == null) {
          showAlert(FrontendMessages.getMessage("select.bookmark.alert"));
          focusComponent(bookmarkPanel);
          return false;
        }
        return true;
      }
    };
  }

  @Override
  public String getIndexLabel() {
    return FrontendMessages.getMessage("comparison.type.index.label");
  }

  @Override
  protected void createControls() {
    super.createControls();

    valueTypeSelector = new EnumRadioGroup<TelemetryValueType>(TelemetryValueType.values());
    // Starts as whichever button the group reports as selected, so a first declined prompt has a
    // button to restore.
    bookmarkRadioButton = valueTypeSelector.getSelectedButton();
    bookmarkPanel = new BookmarkPanel();
  }

  @Override
  protected void onShow() {
    super.onShow();
    updateBookmarkEnabled();
  }

  @Override
  protected void bindListeners() {
    super.bindListeners();
    valueTypeSelector.addActionListener(this);
  }

  @Override
  public JPanel createPanel() {
    // Single column with one row each for the intro label, the three radio buttons, the indented
    // bookmark panel and an indented hint label tied to that panel.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][][][][]"));
    panel.add(new MultiLineLabel(FrontendMessages.getMessage("comparison.telemetry.value.type")), "growx");
    panel.add(valueTypeSelector.getButton(TelemetryValueType.CURRENT));
    panel.add(valueTypeSelector.getButton(TelemetryValueType.MAXIMUM));
    panel.add(valueTypeSelector.getButton(TelemetryValueType.BOOKMARK));
    panel.add(bookmarkPanel, "growx, gapleft " + GAP_SPEC);
    panel.add(SwingLafUtils.bindToToggleInverted(new MultiLineLabel(FrontendMessages.getMessage("comparison.bookmarks.in.snapshots")),
        bookmarkPanel), "growx, gapleft " + GAP_SPEC);
    return panel;
  }

  @Override
  protected String getChooseLabel() {
    return FrontendMessages.getMessage("choose.comparison.type.label");
  }

  private void updateBookmarkEnabled() {
    boolean selBookmarks = valueTypeSelector.isValueSelected(TelemetryValueType.BOOKMARK);
    bookmarkPanel.setEnabled(selBookmarks);
  }
}
