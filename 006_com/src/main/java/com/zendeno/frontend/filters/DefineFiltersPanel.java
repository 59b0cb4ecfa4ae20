/*
 * Edits the session's inclusive and exclusive class filters in a table, with hint texts, a button
 * opening a separate filter tree view and a note offering to browse packages. Reset loads the
 * session's filter root and recomputes the note; commit stores the table's entries only after any
 * cell edit stops. A lazily resolved package source, cached until the next reset, decides whether
 * the note shows and whether the prompt opens a package chooser or adds a blank inclusive row.
 */
package com.zendeno.frontend.filters;

import com.welneria.framework.classbrowser.CompositeClassSource;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.YesNo;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterRoot;
import com.zendeno.a.filter.FilterType;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.filter.FilterMode;
import com.zendeno.frontend.filter.FilterSource;
import com.zendeno.frontend.filtertree.FilterTreeView;
import com.zendeno.frontend.classchooser.FilterPanel;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.frontend.settings.IconCache;
import com.zendeno.frontend.settings.SessionSettingsPage;
import com.zendeno.session.Session;
import com.zendeno.frontend.window.BaseFrame;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for defining the filters
 *
 */
public class DefineFiltersPanel extends AbstractOptionPanel {

  private static final String HELP_KEY = "zendeno.sessions.filters.define";

  private FilterPanel filterTree;
  private JButton showTreeButton;
  /**
   * Created on first use and then reused, so repeated clicks show the same view.
   */
  private FilterTreeView filterTreeDialog;
  private DetailLabel note;
  /**
   * Cached lookup result; because null also means nothing was found, a failed lookup is repeated
   * on every call until one succeeds.
   */
  private FilterSource packageSource;

  public DefineFiltersPanel(FilterSettingsPanel d) {
    super(d);

    createComponents();
    buildLayout();
    bindListeners();
  }

  public FilterPanel getFilterTree() {
    return filterTree;
  }

  private void createComponents() {
    filterTree = new FilterPanel(this);
    showTreeButton = new JButton("Show Filter Tree");
    note = new DetailLabel("<b>Note:</b> It is  recommended to replace exclusive filters with inclusive filters by " +
            "<a href=\"#browse\">browsing the available packages</a> and selecting the packages of interest.");
    note.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
  }

  private void buildLayout() {
    // Seven rows: intro, two hints, general note, the growing table, browse note and button;
    // hidemode 2 lets the hidden note collapse.
    setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[][]unrel[]unrel[grow][][]"));

    add(new JLabel("Filters define which classes are recorded for CPU profiling."));

    addFilterHint(FilterType.INCLUSIVE,
            "<html><b>Included</b> packages or classes are profiled and <b>will</b> be shown in the call tree. If the first filter is inclusive, no classes are profiled by default.");

    addFilterHint(FilterType.EXCLUSIVE,
             "<html><b>Excluded</b> packages or classes are not profiled and <b>will not</b> be shown in the call tree. " +
             "If the first filter is exclusive, all other classes are profiled by default.");

    add(new DetailLabel(
        "<html>All calls <b>from</b> profiled classes are shown in the call tree regardless of " +
        "whether the called class is profiled or not. Package filters include all sub-packages."), "gapright 16, growx");

    add(filterTree, "grow");
    add(note, "growx, hidemode 2");
    add(showTreeButton);

    FrontendUtil.enableHelp(this, HELP_KEY);
  }

  private void bindListeners() {
    showTreeButton.addActionListener(new ShowTreeListener(this));
    note.addHyperlinkListener(new BrowseLinkListener(this));
  }

  final void showFilterTree() {
    if (filterTreeDialog == null) {
      FilterSettingsPanel d = (FilterSettingsPanel) getSettingsPage();
      filterTreeDialog = new FilterTreeView(d.getOwnerWindow(), d);
    }
    filterTreeDialog.setVisible(true);
  }

  private void addFilterHint(FilterType t, String txt) {
    add(new JLabel(IconCache.getPrimaryIcon(t)), "gapleft 15, aligny top, split 2");
    add(new DetailLabel(txt), "gapleft 5, gapright 16, growx");
  }

  @Override
  public void onRefresh() {
    super.onRefresh();
    filterTree.cancelEditing();
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Dropping the cache makes the next lookup use the reloaded session.
    packageSource = null;
    FilterRoot root = getSettingsPage().getSession2().getFilters();
    filterTree.loadFilters(root);
    updateNoteVisibility();
  }

  @Override
  protected boolean computeEnabled() {
    // If the active cell edit cannot be stopped, commit fails and the session's filters stay
    // unchanged.
    if (!filterTree.stopEditing()) return false;
    getSettingsPage().getSession2().getFilters().setEntries(getFilters());
    return true;
  }

  public List getFilters() {
    return filterTree.getFilters();
  }

  @Override
  public void onHide() {
    // Stops a pending cell edit when the panel is hidden; unlike in commit, the result is ignored.
    filterTree.stopEditing();
  }

  /**
   * Replaces the filters with inclusive ones; when filters exist the yes/no dialog must be
   * answered yes, otherwise it is skipped. Without a package source the table is cleared and one
   * empty inclusive row added; with one, a multi-select chooser opens and a non-null result
   * replaces the rows.
   */
  public void promptForFilters() {
    FilterSource src = getPackageSource();

    String action = describeAction(src);
    String msg =
      "<html>Do you want to " + action + " now?<br><br>" +
      "The currently configured exclusive filters will be deleted.";

    if (getFilters().size() == 0 ||
            ((YesNo)FrontendUtil.askEnumOption(getParentWindow(),
                                               msg,
                                               YesNo.NO,
                                               YesNo.YES,
                                               3)).isYes()) {
      if (src == null) {
        filterTree.setRows(new ArrayList());
        filterTree.addInclusiveFilter();
      }
      else {
        List l = filterTree.selectFilters(FilterMode.MULTIPLE_INCLUSIVE);
        if (l != null) {
          filterTree.setRows(l);
          filterTree.refresh();
        }
      }
    }
  }

  /**
   * For example, with a source and an inclusive first filter the text reads select other inclusive
   * filters; with neither it reads enter inclusive filters, the object shown in bold.
   */
  private String describeAction(FilterSource src) {
    String main, obj;
    if (src != null) main = "select";
    else main = "enter";
    if (hasInclusiveFilters()) obj = "other inclusive filters";
    else obj = "inclusive filters";
    return main + " <b>" + obj + "</b>";
  }

  private boolean hasInclusiveFilters() {
    // Only the first entry matters; an inclusive entry after an exclusive first one gives false.
    return getFilters().size() > 0 &&
           ((FilterConfig) getFilters().get(0)).getType() == FilterType.INCLUSIVE;
  }


  /**
   * Retrieve the class name source used to suggest packages to the user.
   * If the owner of this panel is the session settings dialog, that dialog infers a suitable
   * class name source.
   */
  public FilterSource getPackageSource() {
    // Tries in order the session dialog's application page, the loaded classes of a live frame
    // showing this same session, then the class source built from getProbes; the first non-null
    // result is kept.
    if (packageSource == null) {
      AppDialog parent = getSettingsPage().getOwnerWindow();
      if (parent instanceof SessionSettingsPage)
        packageSource = ((SessionSettingsPage)parent).getAppPage();

      if (packageSource == null) {
        // if we are running as part of a live session, return the loaded & active classes.
        BaseFrame s = getSettingsPage().getSettings();
        // Reference equality of sessions keeps another session's loaded classes out.
        if (s instanceof FrontendFrame && getSettingsPage().getSession2() == ((FrontendFrame) s).getSession2()) {
          FrontendFrame psw = (FrontendFrame) s;
          ClassLookup classes = psw.getSessionView().getIndex();
          // An absent or empty index gives no source, so the class path is tried next.
          if (classes != null && !classes.isEmpty())
            packageSource = new LoadedPackageSource(classes.values());
        }
      }

      if (packageSource == null) {
        CompositeClassSource src = Session.toClassSource(getProbes());
        // A class source without entries leaves the result null.
        if (src.getSources().size() > 0)
          packageSource = new ClassPathPackageSource(this, src);
      }
    }

    return packageSource;
  }

  public void updateNoteVisibility() {
    // Shown only when browsing is possible and the first filter is not already inclusive; the
    // check may run the lazy lookup.
    note.setVisible(getPackageSource() != null && !hasInclusiveFilters());
  }
}
