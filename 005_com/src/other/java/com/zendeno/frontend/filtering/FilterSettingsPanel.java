/*
 * Settings view that edits a session's CPU-recording filter list. onActivate loads the session's
 * FilterList into a FilterPanel, and applyChanges writes the panel's filters back once editing
 * stops. A footer link runs resetToProfiledPackages, which replaces the current filters with
 * profiled-package filters. Package names come from a FilterSource that getSelectionSource
 * resolves lazily and caches until the next activation. That source is the owner's configuration
 * view, else the classes loaded in a frontend sharing this session config, else the session's
 * class-path entries. The two nested FilterSource classes turn loaded classes and class files into
 * name iterators.
 */
package com.zendeno.frontend.filtering;

import com.welneria.framework.classpath.ClassEntry;
import com.welneria.framework.classpath.CompositeClasspath;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.PropagationHelper;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.descriptors.IdeCommunicator;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.panels.FilterModeIcons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.RetransformSupport;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.frontend.filters.tree.FilterTreeDialog;
import com.zendeno.frontend.filter.editor.FilterPanel;
import com.zendeno.frontend.filter.tree.FilterSource;
import com.zendeno.frontend.panels.filtering.tree.PackageSelectionMode;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterList;
import com.zendeno.filter.FilterRuleType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class FilterSettingsPanel extends SettingsView
{
  public static final String FILTERS_VIEW_TITLE = FrontendMessages.getMessage("define.filters.view.title");

  /**
   * Help-topic key given to the help label next to the CPU recording heading.
   */
  private static final String CPU_PROFILING_KEY = "zendeno.cpu";
  /**
   * Href of the footer link; the hyperlink listener reacts to any activated link in the footer
   * without checking this value.
   */
  private static final String BROWSE_LINK_HREF = "#browse";

  private FilterPanel filterPanel;
  private JButton showFilterTreeButton;
  private FilterTreeDialog filterTreeDialog;
  private HtmlLabel footerLabel;
  /**
   * Cached package source: cleared in onActivate and filled lazily by getSelectionSource.
   */
  private FilterSource selectionSource;

  public FilterSettingsPanel(SettingsHost owner)
  {
    super(owner);
    // Components must exist before layout and listeners use them, so this order is fixed.
    createComponents();
    layoutComponents();
    addListeners();
  }

  public String getViewTitle()
  {
    return FILTERS_VIEW_TITLE;
  }

  public FilterPanel getFilterTree()
  {
    return filterPanel;
  }

  private void createComponents()
  {
    filterPanel = new FilterPanel(this);
    showFilterTreeButton = new JButton(FrontendMessages.getMessage("show.filter.tree.action"));
    PropagationHelper.excludeFromDisabled(showFilterTreeButton);
    // The second argument is an inline HTML text whose link uses BROWSE_LINK_HREF, so a click
    // reaches the hyperlink listener.
    footerLabel = new HtmlLabel(FrontendMessages.getText("filter.settings.footer",
            "<b>Note:</b> It is  recommended to <a href=\"" + BROWSE_LINK_HREF + "\">select the profiled packages</a> instead of profiling everything except a list of packages."));
    footerLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
  }

  private void layoutComponents()
  {
    // One growing column; with wrap each add starts a new row unless "split 2" puts the next two
    // components into the same cell.
    setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[][]unrel[]unrel[grow][][]"));
    add(new JLabel(FrontendMessages.getMessage("filter.definition.cpu.recording")), "split 2");
    add(new HelpLabel(HelpLabel.createHelpText(FrontendMessages.getMessage("call.trees.and.filters.more"), CPU_PROFILING_KEY)));
    // One row per rule type, showing its small icon followed by its HTML description.
    for (FilterRuleType filterRuleType : FilterRuleType.values())
    {
      add(new JLabel(FilterModeIcons.getSmallIcon(filterRuleType)), "gapleft 15, aligny top, split 2");
      add(new HtmlLabel(filterRuleType.getDescription()), "gapleft 5, gapright 16, growx");
    }
    add(filterPanel, "grow");
    // With hidemode 2 the hidden footer gets zero size and no gaps, so the button moves up.
    add(footerLabel, "growx, hidemode 2");
    add(showFilterTreeButton);
  }

  private void addListeners()
  {
    showFilterTreeButton.addActionListener(evt -> showFilterTreeDialog());

    footerLabel.addHyperlinkListener(e ->
    {
      // Only ACTIVATED events act; mouse enter and exit events on the link are ignored.
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        resetToProfiledPackages();
    });
  }

  private void showFilterTreeDialog()
  {
    // The dialog is created on first use and the same instance is reused afterwards.
    if (filterTreeDialog == null)
      filterTreeDialog = new FilterTreeDialog(getOwner());
    filterTreeDialog.setVisible(true);
  }

  public void cancelEditing()
  {
    super.cancelEditing();
    filterPanel.cancelEditing();
  }

  public void onActivate()
  {
    super.onActivate();

    // Dropping the cached source makes the next lookup resolve it again against the owner's
    // current state.
    selectionSource = null;
    FilterList filterList = getOwner().getSessionConf().getFilterList();
    filterPanel.loadFilters(filterList);
    // Footer visibility depends on the filters just loaded, so it is updated after loading.
    updateFooterVisibility();
  }

  protected boolean applyChanges()
  {
    // If the panel does not stop editing, nothing is written and false is returned.
    if (!filterPanel.stopEditing())
      return false;

    getOwner().getSessionConf().getFilterList().setFilters(getSelectedFilters());
    return true;
  }

  public List<FilterConfig> getSelectedFilters()
  {
    return filterPanel.getFilters();
  }

  public void stopEditing()
  {
    filterPanel.stopEditing();
  }

  public void resetToProfiledPackages()
  {
    // Returns at once if the view is not modifiable.
    if (!checkModifiable())
      return;

    FilterSource filterSource = getSelectionSource();
    // The message count is 0 when a package source exists and 1 when none was found, e.g. with no
    // class path and no loaded classes the messages are formatted with 1.
    int packageCount = filterSource != null ? 0 : 1;
    // An empty filter list proceeds without asking. By operator precedence, profiled mode shows
    // only the "other profiled packages" message; otherwise the message also warns that the
    // current exclusive filters are deleted.
    if (getSelectedFilters().size() == 0 || DialogUtil.showEnumDialog(getDialogHost(), Messages2.getString("confirm.reset.alert"),
            isProfiledPackagesMode() ? FrontendMessages.getMessage("select.other.profiled.packages.message", packageCount) :
                    FrontendMessages.getMessage("select.profiled.packages.message", packageCount) + "\n\n"
                            + FrontendMessages.getMessage("delete.current.exclusive.filters.message"), ConfirmChoice3.NO, ConfirmChoice3.YES, 3).isAffirmative())
    {
      // Without a source the list is emptied and the panel adds profiled packages itself.
      if (filterSource == null)
      {
        filterPanel.setFilters(new ArrayList<FilterConfig>());
        filterPanel.addProfiledPackages();
      }
      else
      {
        // With a source the user picks packages; a null result leaves the filters unchanged.
        List<FilterConfig> filters = filterPanel.selectPackages(PackageSelectionMode.MULTIPLE_PROFILED);
        if (filters != null)
        {
          filterPanel.setFilters(filters);
          filterPanel.modified();
        }
      }
    }
  }

  /**
   * Only the first filter's type is checked; an empty list counts as not profiled.
   */
  private boolean isProfiledPackagesMode()
  {
    return getSelectedFilters().size() > 0 && getSelectedFilters().get(0).getType() == FilterRuleType.PROFILED;
  }

  public IdeCommunicator getSessionSettings()
  {
    // Returns null unless the owner's frontend is a FrontendContext bound to this very session
    // config.
    ActiveViewHolder frontend = getOwner().getFrontend();
    if (isSameSessionConf(frontend))
      return ((FrontendContext) frontend).getIdeCommunicator();
    else
      return null;
  }

  public AbstractProfilingCommand getProfilingCommand()
  {
    // Same rule as getSessionSettings: null unless the frontend shares this session config.
    ActiveViewHolder frontend = getOwner().getFrontend();
    if (isSameSessionConf(frontend))
      return ((FrontendContext) frontend).getProfilingCommand();
    else
      return null;
  }

  public FilterSource getSelectionSource()
  {
    // Lookup order: configuration view, loaded classes, class path; the first non-null result is
    // cached.
    if (selectionSource == null)
    {
      selectionSource = getOwner().getConfigurationView();
      if (selectionSource == null)
      {
        ActiveViewHolder frontend = getOwner().getFrontend();
        if (isSameSessionConf(frontend))
        {
          List<ClassInfo> classes = new ArrayList<ClassInfo>();
          ((FrontendContext) frontend).getClassModel().forEachClassDesc(classes::add);
          // An empty class model falls through to the class-path source.
          if (!classes.isEmpty())
            selectionSource = new LoadedClassPackages(classes);
        }
      }

      if (selectionSource == null)
      {
        // If the class path has no entries the source stays null, and every later call retries the
        // whole lookup.
        CompositeClasspath classpath = SessionConfig2.createClasspath(getClassPathEntries());
        if (classpath.getEntries().size() > 0)
          selectionSource = new ClassFilePackages(classpath);
      }
    }
    return selectionSource;
  }

  private boolean isSameSessionConf(ActiveViewHolder frontend)
  {
    // Identity comparison: the frontend must hold the same session config instance, not an equal
    // one.
    return frontend instanceof FrontendContext && getOwner().getSessionConf() == ((FrontendContext) frontend).getSessionConf();
  }

  public void updateFooterVisibility()
  {
    // Shown only when packages can be offered and the filters are not already in profiled mode.
    footerLabel.setVisible(getSelectionSource() != null && !isProfiledPackagesMode());
  }

  /**
   * Yields one entry per loaded class: null for native libraries and for class names starting with
   * "[", otherwise the class's display name.
   */
  private static class LoadedClassPackages implements FilterSource
  {
    private Collection<ClassInfo> classes;

    public LoadedClassPackages(Collection<ClassInfo> classes)
    {
      this.classes = classes;
    }

    /**
     * The raw Iterator needs the unchecked suppression to be returned as Iterator<String>.
     */
    @SuppressWarnings("unchecked")
    public Iterator<String> getNames()
    {
      return new Iterator()
      {
        Iterator<ClassInfo> iterator = classes.iterator();

        public boolean hasNext()
        {
          return iterator.hasNext();
        }

        private String nextPackage()
        {
          ClassInfo classInfo = iterator.next();
          return (classInfo.isNativeLibrary() || classInfo.getClassName().startsWith("[")) ? null : classInfo.getDisplayName();
        }

        public void remove()
        {
          // Removal is unsupported; the iterator only reads the collection.
          throw new UnsupportedOperationException();
        }

        public Object next()
        {
          return nextPackage();
        }
      };
    }

    public String getName()
    {
      return FrontendMessages.getMessage("packages.of.loaded.classes.instrumented.label");
    }

    public RetransformSupport.RetransformLimit getPolicy()
    {
      return RetransformSupport.noLimit;
    }

    public boolean isExtended()
    {
      return false;
    }
  }

  /**
   * Yields one package name per class-path entry, so a package appears once for each of its
   * classes.
   */
  private static class ClassFilePackages implements FilterSource
  {
    private CompositeClasspath classpath;

    public ClassFilePackages(CompositeClasspath classpath)
    {
      this.classpath = classpath;
    }

    public Iterator<String> getNames()
    {
      return new Iterator()
      {
        Iterator<ClassEntry> iterator = classpath.iterator();

        public boolean hasNext()
        {
          return iterator.hasNext();
        }

        private String nextPackage()
        {
          ClassEntry classEntry = iterator.next();
          return classEntry.getPackageName();
        }

        public void remove()
        {
          throw new UnsupportedOperationException();
        }

        public Object next()
        {
          return nextPackage();
        }
      };
    }

    public String getName()
    {
      return FrontendMessages.getMessage("packages.of.class.files.label");
    }

    public RetransformSupport.RetransformLimit getPolicy()
    {
      return RetransformSupport.noLimit;
    }

    public boolean isExtended()
    {
      return false;
    }
  }
}
