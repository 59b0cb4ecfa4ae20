/*
 * Provides the settings tab for editing the ordered list of inclusive and exclusive class filters
 * for CPU profiling, with the editing itself done by a FilterEditorPanel. reload copies the filter
 * list from the parent dialog's settings into the editor. checkSubmittable writes the editor's
 * filters back only after they validate. A package source supplies package names for choosing
 * inclusive filters; it is resolved lazily and cached until the next reload, trying the active
 * session settings dialog first, then classes known to the main window, then a class path index.
 * The note that recommends inclusive filters is shown only when such a source exists and the first
 * filter is not inclusive.
 */
package com.zendeno.frontend.filters;

import com.toolkit.common.ui.Answer;
import com.sylanex.widgets.HtmlPane;
import com.sylanex.widgets.OwnedDialog;
import com.toolkit.common.classpath.ClassPathIndex;
import com.toolkit.common.classpath.PackageEntry;
import com.zendeno.model.FilterSettings;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterList;
import com.zendeno.filter.FilterMode;
import com.zendeno.core.data.store.classes.IdNameMap;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.frontend.settings.filters.tree.FilterTreeDialog;
import com.zendeno.frontend.settings.filters.editor.FilterEditorPanel;
import com.zendeno.frontend.filterselection.FilterSource;
import com.zendeno.frontend.filterselection.FilterSourceKind;
import com.zendeno.frontend.settings.ProbePanelBase;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.settings.StartupIcons;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public class DefineFiltersPanel extends ProbePanelBase {
    /**
     * Help key that GuiHelper.enableHelp attaches to this panel in layoutComponents.
     */
    private static final String DEFINE_KEY = "zendeno.sessions.filters.define";

    private FilterEditorPanel filterEditor;
    private JButton showTreeButton;
    private FilterTreeDialog filterTreeDialog;

    private HtmlPane noteLabel;

    /**
     * Cache for getPackageSource. reload clears it so the next lookup reflects the current dialog
     * state and settings.
     */
    private FilterSource packageSource;

    /**
     * The order of these calls matters: layoutComponents and addListeners both use the components
     * that createComponents builds.
     */
    public DefineFiltersPanel(FilterSettingsPanel settingsPanel) {
        super(settingsPanel);
        createComponents();
        layoutComponents();
        addListeners();
    }

    public FilterEditorPanel getFilterPanel() {
        return filterEditor;
    }

    private void createComponents() {
        filterEditor = new FilterEditorPanel(this);

        showTreeButton = new JButton("Show Filter Tree");

        // The href value is never read, because the hyperlink listener calls chooseFilters for any
        // activated link in this pane.
        noteLabel = new HtmlPane("<b>Note:</b> It is  recommended to replace exclusive filters with "
            + "inclusive filters by <a href=\"#browse\">browsing the available packages</a> and selecting "
            + "the packages of interest.");
        noteLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
    }

    private void layoutComponents() {
        // There are seven rows: the intro label, two icon-and-text note rows, the explanation, the
        // filter editor, the recommendation note and the tree button. Only the editor row grows
        // vertically.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[][]unrel[]unrel[grow][][]"));

        add(new JLabel("Filters define which classes are recorded for CPU profiling."));
        addNoteRow(FilterMode.INCLUSIVE, "<html><b>Included</b> packages or classes are profiled and <b>will</b> be "
                                         + "shown in the call tree. If the first filter is inclusive, no classes "
                                         + "are profiled by default.");
        addNoteRow(FilterMode.EXCLUSIVE, "<html><b>Excluded</b> packages or classes are not profiled and <b>will not</b>"
                                         + " be shown in the call tree. If the first filter is exclusive, all other "
                                         + "classes are profiled by default.");
        add(new HtmlPane("<html>All calls <b>from</b> profiled classes are shown in the call tree regardless of "
                             + "whether the called class is profiled or not. Package filters include all sub-packages."),
            "gapright 16, growx");

        add(filterEditor, "grow");

        // With hidemode 2, MigLayout collapses the note to zero size and also drops its gaps while
        // updateNoteVisibility keeps it hidden.
        add(noteLabel, "growx, hidemode 2");

        add(showTreeButton);

        GuiHelper.enableHelp(this, DEFINE_KEY);
    }

    private void addListeners() {
        showTreeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFilterTree();
            }
        });

        noteLabel.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent event) {
                // Only clicks act on the link; hover enter and exit events are ignored.
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    chooseFilters();
                }
            }
        });
    }

    private void showFilterTree() {
        // The tree dialog is created on the first click and reused afterwards. The cast assumes
        // the parent dialog is the FilterSettingsPanel that was passed to the constructor.
        if (filterTreeDialog == null) {
            FilterSettingsPanel settingsPanel = (FilterSettingsPanel)getParentDialog();
            filterTreeDialog = new FilterTreeDialog(settingsPanel.getActivePanel(), settingsPanel);
        }

        filterTreeDialog.setVisible(true);
    }

    private void addNoteRow(FilterMode type, String noteText) {
        // "split 2" puts the icon and its text in the same cell, and the icon is top-aligned
        // against text that may wrap.
        add(new JLabel(StartupIcons.primaryIcon(type)), "gapleft 15, aligny top, split 2");
        add(new HtmlPane(noteText), "gapleft 5, gapright 16, growx");
    }

    @Override
    public void refresh() {
        super.refresh();
        filterEditor.refresh();
    }

    @Override
    protected void reload() {
        super.reload();
        // Dropping the cached source forces getPackageSource to search again for the settings
        // being loaded.
        packageSource = null;
        FilterList filterList = getParentDialog().getSettings2().getFilterList();
        filterEditor.loadFrom(filterList);
        // This runs after loadFrom because visibility depends on the first filter in the freshly
        // loaded list.
        updateNoteVisibility();
    }

    @Override
    protected boolean checkSubmittable() {
        // If validation fails, the settings are left untouched and the dialog is told it cannot
        // submit yet.
        if (!filterEditor.validateFilters()) {
            return false;
        }

        getParentDialog().getSettings2().getFilterList().setFilters(getFilters());
        return true;
    }

    public List<FilterConfig> getFilters() {
        return filterEditor.getFilters();
    }

    @Override
    public void validateInput() {
        // Runs the same validation as checkSubmittable but discards the result and writes nothing
        // to the settings.
        filterEditor.validateFilters();
    }

    public void chooseFilters() {
        // This local variable shadows the field. getPackageSource still stores any non-null result
        // in the field.
        FilterSource packageSource = getPackageSource();
        // With an empty filter list the replacement goes ahead without asking. Otherwise it goes
        // ahead only if the user confirms the NO/YES question, whose wording comes from
        // getActionVerb.
        if (getFilters().size() == 0 ||
            GuiHelper.selectEnum(getParentWindow(),
                                 "<html>Do you want to " + getActionVerb(packageSource) + " now?<br><br>"
                                 + "The currently configured exclusive filters will be deleted.",
                                 Answer.NO, Answer.YES,
                                 3).isConfirmed()) {
            // With no package source there is nothing to pick from, so the editor is emptied and
            // the user types the inclusive filters by hand.
            if (packageSource == null) {
                filterEditor.setFilters(new ArrayList<FilterConfig>());
                filterEditor.clearFilters();
            }
            else {
                // Opens a multiple inclusive selection. A null result leaves the current filters
                // as they were.
                List<FilterConfig> selectedFilters = filterEditor.selectFilters(FilterSourceKind.MULTIPLE_INCLUSIVE);
                if (selectedFilters != null) {
                    filterEditor.setFilters(selectedFilters);
                    filterEditor.applySelection();
                }
            }
        }
    }

    /**
     * Builds the phrase for the confirmation question. For example, with a package source and an
     * inclusive first filter it returns "select <b>other inclusive filters</b>". With no source
     * and no inclusive first filter it returns "enter <b>inclusive filters</b>".
     */
    private String getActionVerb(FilterSource packageSource) {
        String verb;
        if (packageSource != null) {
            verb = "select";
        }
        else {
            verb = "enter";
        }
        if (hasInclusiveFilters()) {
            return verb + " <b>other inclusive filters</b>";
        }
        else {
            return verb + " <b>inclusive filters</b>";
        }
    }

    private boolean hasInclusiveFilters() {
        // Only the first filter counts, so an inclusive filter that follows an exclusive one gives
        // false. The size check keeps get(0) from running on an empty list.
        return getFilters().size() > 0 && getFilters().get(0).getType() == FilterMode.INCLUSIVE;
    }

    /**
     * Because only a non-null result is cached, a session where every lookup fails repeats the
     * whole search, including loading the class path index, on each call.
     */
    public FilterSource getPackageSource() {
        if (packageSource == null) {
            OwnedDialog panel = getParentDialog().getActivePanel();

            // First choice: the settings currently selected in an active session settings dialog.
            if (panel instanceof SessionSettingsDialog) {
                packageSource = ((SessionSettingsDialog)panel).getSelectedSettings();
            }
            if (packageSource == null) {
                BaseWindow windowState = getParentDialog().getModel();
                // Loaded classes are used only when this dialog edits the very same settings
                // object as the main window, so that the classes belong to the session being
                // configured.
                if (windowState instanceof MainWindow && getParentDialog().getSettings2() == ((MainWindow)windowState).getSettings2()) {
                    IdNameMap idNameMap = ((MainWindow)windowState).getMainPanel2().getIdNameMap();
                    // A null or empty map means no classes are known, so the class path is tried
                    // next.
                    if (idNameMap != null && !idNameMap.isEmpty()) {
                        packageSource = new LoadedPackageSource(idNameMap.getNodes());
                    }
                }
            }
            if (packageSource == null) {
                // Last resort. An index without packages yields no source, and the method then
                // returns null.
                ClassPathIndex packageIndex = FilterSettings.loadPackageIndex(getSession());
                if (packageIndex.getPackages().size() > 0) {
                    packageSource = new ClassPathPackageSource(packageIndex);
                }
            }
        }

        return packageSource;
    }

    public void updateNoteVisibility() {
        // Example: with a source available and filters [exclusive A, inclusive B], the first
        // filter is not inclusive, so the note is shown.
        noteLabel.setVisible(getPackageSource() != null && !hasInclusiveFilters());
    }

    /**
     * Adapts a class path index to FilterSource by yielding each entry's name. It reports version
     * 0 and is not expandable.
     */
    private class ClassPathPackageSource implements FilterSource {
        private ClassPathIndex packageIndex;

        public ClassPathPackageSource(ClassPathIndex packageIndex) {
            this.packageIndex = packageIndex;
        }

        @Override
        public Iterator<String> iterator() {
            return new Iterator<String>() {
                // Each call to iterator() opens a fresh index iterator, so every pass starts from
                // the first entry.
                Iterator<PackageEntry> entries = packageIndex.iterator();

                @Override
                public boolean hasNext() {
                    return entries.hasNext();
                }

                @Override
                public String next() {
                    return entries.next().getName();
                }

                @Override
                public void remove() {
                    // Read-only view: removing entries through this iterator is refused.
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public String getDescription() {
            return "Packages of class files in the configured class path";
        }

        @Override
        public long getVersion() {
            return 0L;
        }

        @Override
        public boolean isExpandable() {
            return false;
        }
    }

    /**
     * Yields the display names of classes from the main window's map. Like the class path source,
     * it reports version 0 and is not expandable.
     */
    private static class LoadedPackageSource implements FilterSource {
        private Collection<CallNodeData> classes;

        public LoadedPackageSource(Collection<CallNodeData> classes) {
            this.classes = classes;
        }

        @Override
        public Iterator<String> iterator() {
            return new Iterator<String>() {
                Iterator<CallNodeData> nodes = classes.iterator();

                @Override
                public boolean hasNext() {
                    return nodes.hasNext();
                }

                @Override
                public String next() {
                    // hasNext does not skip array classes, so each one appears in the sequence as
                    // null rather than being left out.
                    CallNodeData node = nodes.next();
                    // array classes have no package to filter on
                    if (node.getClassName().startsWith("[")) {
                        return null;
                    }
                    else {
                        return node.getDisplayName();
                    }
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
        public long getVersion() {
            return 0L;
        }

        @Override
        public boolean isExpandable() {
            return false;
        }
    }
}
