/*
 * Lays out a filter row: an optional row-type combo box followed by a pattern text filter that
 * grows to fill the width. The constructor runs buildUi, a fixed sequence of createComponents,
 * layoutComponents and afterBuild whose steps subclasses override. The results combo and the
 * filter model are null unless a subclass supplies them. Entering filter text compiles matchers,
 * refreshes results and moves focus, while applyFilter marks its programmatic refresh with the
 * filtering flag.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.AutoCommitComboBox;
import com.welneria.framework.gui.FilterTextField;
import com.welneria.framework.gui.HistoryComboBoxModel;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.FilterOptions;
import com.welneria.framework.listener.FilterPatterns;
import com.zendeno.frontend.menu.ActiveViewHolder;

import java.util.regex.Matcher;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class FilterPanel<S extends RowType> extends JPanel
{
  public static final String ROW_TYPES_DROP_DOWN = "rowTypesDropDown";

  private boolean filtering = false;
  private ViewPanel<? extends ActiveViewHolder> context;
  private RowTypeComboBox<S> results;
  private PatternFilter filter;

  protected FilterPanel(ViewPanel<? extends ActiveViewHolder> context) {
    this.context = context;
    // Runs from the superclass constructor, so overrides of these steps see subclass fields before
    // their initializers have run.
    if (shouldBuildUi()) {
      buildUi();
    }
  }

  protected boolean shouldBuildUi() {
    return true;
  }

  protected void buildUi() {
    createComponents();
    layoutComponents();
    afterBuild();
  }

  public abstract String getFilterLabel();

  public PatternFilter getFilter() { return filter; }

  public RowTypeComboBox<S> getResults() { return results; }

  public void applyFilter() {
    filtering = true;
    try {
      // filtering is reset in finally, so isFiltering is true only while these calls run, even if
      // one throws.
      filter.clearSelection();
      if (results != null) {
        results.getAllIndices();
      }
    } finally {
      filtering = false;
    }
  }

  public boolean isFiltering() { return filtering; }

  public abstract String getHint();

  protected abstract void refreshResults();

  public abstract String getTitle();

  protected ViewPanel getContext() { return context; }

  /**
   * Returns the component that should get the focus after something has changed.
   */
  protected JComponent getFocusTarget() {
    return context;
  }

  protected void createComponents() {
    HistoryComboBoxModel model = HistoryComboBoxModel.getInstance(getFilterLabel());
    // The combo box refreshes results directly, while the filter also moves focus afterwards
    // through refreshAndFocus.
    results = createResults(this::refreshResults);
    filter = createFilter(model);
  }

  protected RowTypeComboBox<S> createResults(Runnable inputAction) { return null; }

  protected PatternFilter createFilter(HistoryComboBoxModel model) {
    return new PatternFilter(createFilterModel(), model, this::refreshAndFocus);
  }

  protected FilterTextField createFilterModel() {
    return null;
  }

  protected void layoutComponents() {
    // With hidemode 3, hidden components take no space; the filter is added last so pushx and
    // growx give it the leftover width, with a minimum of 40.
    setLayout(new MigLayout("hidemode 3," + SwingUtils.largeInsetsSpec(Edge.TOP)));
    setOpaque(false);
    beforeLayout();
    if (results != null) {
      add(results, "wmin pref");
    }
    afterLayout();
    add(filter, "pushx, growx, wmin 40");
  }

  protected void beforeLayout() {}

  protected void afterLayout() {}

  protected void afterBuild() {}

  protected void refreshAndFocus() {
    refreshResults();
    getFocusTarget().requestFocus();
  }

  public void clearFilter() {
    filter.clearText();
  }

  public static class PatternFilter extends AutoCommitComboBox
  {
    private String text = "";
    private Matcher[] matchers;


    public PatternFilter(FilterTextField filterTextField, HistoryComboBoxModel model, Runnable inputAction) {
      super(filterTextField, model, inputAction);
    }

    public String runCallback() { return text; }

    public Matcher[] getMatchers() {
      return matchers;
    }

    @Override
    protected void textCleared() {
      super.textCleared();
      text = "";
      matchers = null;
    }

    /**
     * Stores the text and compiles matchers with the panel's options, forcing EQUALS matching when
     * isExactMatch holds; getMatchers stays null until text is entered and again after clearing.
     */
    @Override
    protected void textEntered(String txt) {
      super.textEntered(txt);
      text = txt;
      FilterOptions options = getFilterOptions();
      if (isExactMatch()) {
        options.setMatchMode(FilterOptions.MatchMode.EQUALS);
      }
      matchers = FilterPatterns.createMatchers(text, options);
    }

    protected boolean isExactMatch() {
      return false;
    }
  }
}
