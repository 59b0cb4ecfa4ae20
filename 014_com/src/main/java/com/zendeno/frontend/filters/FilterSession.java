/*
 * Define-filters tab that edits which classes are recorded for CPU profiling. loadData clears the
 * cached package source and copies the session's filter root into the FilterSelectorPanel.
 * applyChanges validates the panel and writes its filters back, refusing on invalid input.
 * getExclusiveFilter lazily picks a package source: from the session settings dialog, from the
 * classes loaded in a matching session frame, or from the configured class path. That source
 * drives both the reset action behind the note link and whether the note is shown.
 */
package com.zendeno.frontend.filters;

import com.welneria.framework.classsource.ClassEntry;
import com.welneria.framework.classsource.ClassEntryList;
import com.welneria.framework.gui.CellFocusHandler;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.YesNo;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.IconCache;
import com.zendeno.frontend.session.RetransformLimits;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.frontend.packagetree.PackageFilterPanel;
import com.zendeno.frontend.selection.SelectionMode;
import com.zendeno.frontend.selection.SelectionSource;
import com.zendeno.frontend.filterselector.FilterSelectorPanel;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.settings.SessionConfig;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterRootConfig;
import com.zendeno.filter.FilterType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class FilterSession extends SessionAwarePanel {
    private static final String HELP_KEY = "zendeno.cpu";

    // anchor of the hyperlink in the note label
    private static final String BROWSE_LINK = "#browse";

    private FilterSelectorPanel filterTree;
    private JButton showFilterTreeButton;
    private PackageFilterPanel filterTreeDialog;
    private HtmlTextPane noteLabel;
    
    /**
     * Cached result of getExclusiveFilter, cleared on every loadData. A null result is not cached,
     * so the lookup runs again on each call until some source is found.
     */
    private SelectionSource exclusiveFilter;
    
    /**
     * Order matters: addListeners attaches to components that createComponents must already have
     * created.
     */
    public FilterSession(FilterSettingsDialog ownerDialog) {
        super(ownerDialog);
        createComponents();
        layoutComponents();
        addListeners();
    }

    public FilterSelectorPanel getFilterTree() {
        return filterTree;
    }

    private void createComponents() {
        filterTree = new FilterSelectorPanel(this);
        
        showFilterTreeButton = new JButton("Show Filter Tree");
        CellFocusHandler.excludeFromDisable(showFilterTreeButton);
        
        // The link target is never inspected, so any activated hyperlink in this pane triggers
        // resetFilters.
        noteLabel = new HtmlTextPane("<b>Note:</b> It is  recommended to <a href=\"" + BROWSE_LINK + 
                "\">select the profiled packages</a> instead of profiling everything except a list of packages.");
        noteLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
    }
    
    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[][]unrel[]unrel[grow][][]"));
        
        // split 2 puts the intro label and the learn-more group on the same row.
        add(new JLabel("Filters define which classes are recorded for CPU profiling."), "split 2");

        ComponentGroup filterGroup = new ComponentGroup(ComponentGroup.describeLearnMore(
                "call trees and filters", HELP_KEY));
        add(filterGroup);
        
        // Each filter type gets its icon and description side by side on one row, indented under
        // the intro.
        for (FilterType filterType : FilterType.values()) {
            add(new JLabel(IconCache.getSmallIcon(filterType)), "gapleft 15, aligny top, split 2");
            add(new HtmlTextPane(filterType.getDescription()), "gapleft 5, gapright 16, growx");
        }
        
        add(filterTree, "grow");
        // hidemode 2 gives the note zero size and zero gaps while updateNoteVisibility keeps it
        // hidden.
        add(noteLabel, "growx, hidemode 2");
        add(showFilterTreeButton);
    }

    private void addListeners() {
        showFilterTreeButton.addActionListener(e -> showFilterTreeDialog());
        
        // Only ACTIVATED events, i.e. clicks, start the reset; hover enter and exit events are
        // ignored.
        noteLabel.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                resetFilters();
            }
        });
    }

    /**
     * The package filter dialog is built on first use and reused afterwards; the cast requires
     * this panel's page to be a FilterSettingsDialog.
     */
    private void showFilterTreeDialog() {
        if (filterTreeDialog == null) {
            FilterSettingsDialog dlg = (FilterSettingsDialog) getPage();
            filterTreeDialog = new PackageFilterPanel(dlg.getDialogParent(), dlg);
        }
        filterTreeDialog.setVisible(true);
    }

    @Override
    public void onHidden() {
        super.onHidden();
        filterTree.resetSelection();
    }
    
    @Override
    protected void loadData() {
        super.loadData();
        
        // Forces getExclusiveFilter to resolve again, so a source found for an earlier load is not
        // reused.
        exclusiveFilter = null;
        FilterRootConfig filterRootConf = getPage().getSessionConf().getFilterRootConfig();
        
        filterTree.setFilterRoot(filterRootConf);
        // Runs after setFilterRoot because note visibility depends on the first configured filter.
        updateNoteVisibility();
    }

    @Override
    protected boolean applyChanges() {
        // Invalid input cancels the apply and leaves the session's filter root unchanged.
        if (filterTree.checkInput() == false) {
            return false;
        }

        getPage().getSessionConf().getFilterRootConfig().setFilters(getConfiguredFilters());

        return true;
    }
    
    public List<FilterConfig> getConfiguredFilters() {
        return filterTree.getFilters();
    }

    @Override
    public void validateFilters() {
        filterTree.checkInput();
    }

    /**
     * When filters exist the user must confirm, because they are replaced. Without a package
     * source the list is cleared and addProfiledPackages is called; with one, the user picks
     * packages via chooseFilters, and a null result (cancel) leaves the filters untouched.
     */
    public void resetFilters() {
        SelectionSource filter = getExclusiveFilter();
        if (getConfiguredFilters().size() > 0) {
            YesNo confirm = IconLoader.showEnumOption(getParentTab(), "Confirm reset", "Do you want to " + 
                    describeAction(filter) + " now?\n\n" + 
                    "The currently configured exclusive filters will be deleted.", YesNo.NO, YesNo.YES, 
                    JOptionPane.QUESTION_MESSAGE);
            if (!confirm.isYes()) return;
        }

        if (filter == null) {
            filterTree.setFilters(new ArrayList<>());
            filterTree.addProfiledPackages();
        } else {
            List<FilterConfig> filters = filterTree.chooseFilters(SelectionMode.MULTIPLE_PROFILED);
            if (filters != null) {
                filterTree.setFilters(filters);
                filterTree.modified();
            }
        }
    }

    /**
     * Builds the wording for the reset confirmation. Example: a package source exists and the
     * first filter is of type PROFILED gives "select other profiled packages"; no source and a
     * first filter of another type gives "enter profiled packages".
     */
    private String describeAction(SelectionSource filter) {
        String verb;
        if (filter != null) {
            verb = "select";
        } else {
            verb = "enter";
        }
        
        if (hasProfiledPackagesFilter()) {
            return verb + " other profiled packages";
        } else {
            return verb + " profiled packages";
        }
    }

    /**
     * Only the first filter is checked, so a PROFILED filter further down the list does not count.
     */
    private boolean hasProfiledPackagesFilter() {
        return getConfiguredFilters().size() > 0 && getConfiguredFilters().get(0).getType() == FilterType.PROFILED;
    }

    /**
     * Sources are tried in order and the first non-null one wins: the settings dialog's panel when
     * the parent is a SessionSettingsDialog; then the loaded classes of a session frame showing
     * this same session config instance, once its class lookup has finished loading; then the
     * class files on the class path, if there are any. The result can still be null.
     */
    public SelectionSource getExclusiveFilter() {
        if (exclusiveFilter == null) {
            StackedDialog parent = getPage().getDialogParent();
            if (parent instanceof SessionSettingsDialog) {
                exclusiveFilter = ((SessionSettingsDialog) parent).getPanel();
            } 
            
            if (exclusiveFilter == null) {
                ProfilerWindow frame = getPage().getContentModel();
                if (frame instanceof SessionFrame && getPage().getSessionConf() == 
                        ((SessionFrame) frame).getSessionConf()) {
                
                    ClassLookup lookup = ((SessionFrame) frame).getMainPanel().getClassLookup();
                    
                    if (lookup != null && lookup.isLoading() == false) {
                        // session frame; attempt to use loaded classes
                        exclusiveFilter = new LoadedPackagesSource(lookup.getClasses());
                    }
                }
            }
            
            if (exclusiveFilter == null) {
                // An empty class-path list yields no source rather than one with no packages.
                ClassEntryList entries = SessionConfig.packClassFiles(getClassPathEntries());
                if (entries.getEntries().size() > 0) {
                    exclusiveFilter = new ClassPathPackagesSource(entries);
                }
            }
        }
        return exclusiveFilter;
    }

    /**
     * The note shows only when packages could be offered and the current filters do not already
     * start with a profiled-packages filter.
     */
    public void updateNoteVisibility() {
        noteLabel.setVisible(getExclusiveFilter() != null && hasProfiledPackagesFilter() == false);
    }
    
    /**
     * Read-only package source over the classes loaded in a running session, with the default
     * retransform limit.
     */
    private static class LoadedPackagesSource implements SelectionSource {
        private Collection<ClassData> loadedClasses;

        public LoadedPackagesSource(Collection<ClassData> loadedClasses) {
            this.loadedClasses = loadedClasses;
        }

        @Override
        public Iterator<String> packageNames() {
            return new Iterator<String>() {
                Iterator<ClassData> classes = loadedClasses.iterator(); 
                
                @Override
                public boolean hasNext() {
                    return classes.hasNext();
                }

                @Override
                public String next() {
                    // Names starting with "[" are JVM array classes; for those next returns null,
                    // so consumers receive null items rather than skipped ones.
                    ClassData classData = classes.next();
                    if (classData.getClassName().startsWith("[")) return null;
                    return classData.getDisplayName();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public String getDescription() {
            return "Packages of loaded classes that can be instrumented";
        }

        @Override
        public RetransformLimits.RetransformLimit getLimit() {
            return RetransformLimits.DEFAULT_LIMIT;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }
    
    /**
     * Read-only package source that yields the class name of each class-path entry, with the
     * default retransform limit.
     */
    private class ClassPathPackagesSource implements SelectionSource {
        private ClassEntryList entries;

        public ClassPathPackagesSource(ClassEntryList entries) {
            this.entries = entries;
        }

        @Override
        public Iterator<String> packageNames() {
            return new Iterator<String>() {
                Iterator<ClassEntry> classEntries = entries.iterator(); 
                
                @Override
                public boolean hasNext() {
                    return classEntries.hasNext();
                }

                @Override
                public String next() {
                    return classEntries.next().getClassName();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public String getDescription() {
            return "Packages of class files in the configured class path";
        }

        @Override
        public RetransformLimits.RetransformLimit getLimit() {
            return RetransformLimits.DEFAULT_LIMIT;
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }
}
