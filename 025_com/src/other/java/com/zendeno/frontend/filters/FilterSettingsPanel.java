/*
 * Edits the CPU recording filters of a session: a FilterPanel holds the filter rows, loadSettings
 * fills it from the session configuration and applyChanges writes the rows back. A footer link and
 * resetToProfiledPackages replace the rows with profiled packages chosen from a package source.
 * That source is looked up lazily and cached in a field that loadSettings clears. The lookup tries
 * the panel context, then the loaded classes of the owning window when it shows the same session,
 * and finally the class files of the configured class path.
 */
package com.zendeno.frontend.filters;

import com.welneria.codegen.ReservedWords;
import com.welneria.framework.classbrowser.ClassEntry;
import com.welneria.framework.classbrowser.CompositeClassSource;
import com.welneria.framework.gui.PropagationHelper;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.filter.FilterType;
import com.zendeno.config.filter.FilterRule;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.ide.IdeCommunicator;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.dialogs.IconCache;
import com.zendeno.frontend.tags.InstrumentationLimits;
import com.zendeno.frontend.tags.PanelContext;
import com.zendeno.frontend.filter.editors.FilterPanel;
import com.zendeno.frontend.filter.editors.FilterRow;
import com.zendeno.frontend.selection.SelectionMode;
import com.zendeno.frontend.b.f.a.tree.PackageSource;
import com.zendeno.frontend.filter.tree.FilterTreeDialog;
import com.zendeno.integrations.commands.AbstractProfilingCommand;

import java.awt.Window;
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

/**
 * View for defining filters for the application to be profiled.
 */
public class FilterSettingsPanel extends ConfigPanel {

    public final static String TITLE = FrontendMessages.getString("define.filters.view.title");

    /**
     * Help topic key for the help link beside the CPU recording heading.
     */
    private static final String CPU_PROFILING_KEY = "zendeno.cpu";
    private static final String BROWSE_LINK_TARGET = "#browse";

    private FilterPanel filterTree;

    private JButton showFilterTreeButton;
    /**
     * Created on first use and reused for later showings.
     */
    private FilterTreeDialog filterDetailsDialog;
    private HtmlLabel footerNote;

    /**
     * Cached result of getPackageSource; null means not yet found, so the next call searches
     * again.
     */
    private PackageSource packageSource;

    public FilterSettingsPanel(PanelContext panelContext) {
        super(panelContext);

        // Components must exist before the layout adds them and before listeners are attached to
        // them.
        createComponents();
        layoutComponents();
        bindListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    public FilterPanel getFilterTree() {
        return filterTree;
    }

    private void createComponents() {
        filterTree = new FilterPanel(this);
        showFilterTreeButton = new JButton(FrontendMessages.getString("show.filter.tree.action"));
        // Keeps the filter tree button usable while the page is disabled for a session that cannot
        // be modified.
        PropagationHelper.excludeFromDisabled(showFilterTreeButton);
        footerNote =  new HtmlLabel(FrontendMessages.getText("filter.settings.footer",
                "<b>Note:</b> It is  recommended to <a href=\"#browse\">select the profiled packages</a> " +
                        "instead of profiling everything except a list of packages."));
        footerNote.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
    }

    private void layoutComponents() {
        // Single column with wrap, so each add without a split starts a new row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[][]unrel[]unrel[grow][][]"));
        add(new JLabel(FrontendMessages.getString("filter.definition.cpu.recording")), "split 2");
        add(new HelpLabel(HelpLabel.createHelpLink(
                FrontendMessages.getString("call.trees.and.filters.more"), CPU_PROFILING_KEY)));
        // Each filter type gets one row: its icon, then its help text growing to the width of the
        // row.
        for (FilterType classScope : FilterType.values()) {
            add(new JLabel(IconCache.getPrimaryIcon(classScope)), "gapleft 15, aligny top, split 2");
            add(new HtmlLabel(classScope.getHelp()), "gapleft 5, gapright 16, growx");
        }
        add(filterTree, "grow");
        // hidemode 2 gives the hidden footer zero size and zero gaps, so the layout closes up
        // while it is hidden.
        add(footerNote, "growx, hidemode 2");
        add(showFilterTreeButton);
    }

    private void bindListeners() {
        showFilterTreeButton.addActionListener(e -> showFilterDetails());
        // Any activated link in the footer triggers the reset; the href is not inspected.
        footerNote.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                resetToProfiledPackages();
            }
        });
    }

    private void showFilterDetails() {
        if (filterDetailsDialog == null) {
            filterDetailsDialog = new FilterTreeDialog(getContext());
        }
        filterDetailsDialog.setVisible(true);
    }

    @Override
    protected boolean save() {
        // The base save runs first and its result is returned; pending cell edits are ended
        // afterwards.
        boolean saved = super.save();
        filterTree.stopEditing();
        return saved;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        // the package source is determined again on next use
        packageSource = null;
        // Rebuilds the rows from the session filters, then updates the footer, which looks up the
        // package source afresh.
        filterTree.applySessionConfiguration(getContext().getSessionConf().getFilters());
        updateFooterVisibility();
    }

    @Override
    protected boolean applyChanges() {
        // An edit that cannot be committed aborts the apply and leaves the session filters
        // unchanged.
        if (!filterTree.stopEditing()) return false;
        getContext().getSessionConf().getFilters().setFilters(FilterPanel.toFilterConfigs(getSelectedFilters()));
        return true;
    }

    public List<FilterRule> getSelectedFilters() {
        return filterTree.getFilters();
    }

    public void validateFilters() {
        filterTree.stopEditing();
    }

    /**
     * Does nothing on a page that cannot be modified. Existing rows need a confirmation first;
     * count is 0 when a package source exists and 1 otherwise, which selects the message variant.
     * Without a source the rows are cleared and one profiled package row is added; with a source
     * the chooser picks packages, and a null result leaves the rows as they are.
     */
    public void resetToProfiledPackages() {
        if (!hasProfiledPackagesSelectionAvailable()) return;

        PackageSource packageSource = getPackageSource();
        int count = packageSource != null ? 0 : 1;
        if (getSelectedFilters().size() != 0) {
            // When the first row is already a profiled filter the message offers other profiled
            // packages; otherwise it also says the current exclusive filters are deleted. The
            // concatenation binds only to the second branch of the conditional. Only a YES answer
            // continues.
            if (!DialogUtil.confirm(this,
                    Messages.getString("confirm.reset.alert"),
                    hasExclusiveProfiledPackages() ? FrontendMessages.getString("select.other.profiled.packages.message", count) :
                            FrontendMessages.getString("select.profiled.packages.message", count) +
                                    "\n\n" + FrontendMessages.getString("delete.current.exclusive.filters.message"),
                    DialogOption.NO, DialogOption.YES, JOptionPane.QUESTION_MESSAGE).isYes()) {
                return;
            }
        }

        if (packageSource == null) {
            filterTree.setRows(new ArrayList<FilterRow>());
            filterTree.addProfiledPackage();
        } else {
            List<FilterRow> profiledPackages = filterTree.chooseFilters(SelectionMode.MULTIPLE_PROFILED);
            if (profiledPackages != null) {
                filterTree.setRows(profiledPackages);
                filterTree.modified();
            }
        }
    }

    /**
     * The settings dialog disables the pages of a session that cannot be modified (the show tree
     * button stays enabled), so the filters are editable while the page is enabled.
     */
    public boolean isEditable() {
        return isEnabled();
    }

    /**
     * Reports a page that cannot be modified, as the profiled packages then cannot be selected.
     */
    private boolean hasProfiledPackagesSelectionAvailable() {
        if (!isEditable()) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("settings.not.modifiable.alert"),
                    FrontendMessages.getMessage("settings.not.modifiable.message"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    private boolean hasExclusiveProfiledPackages() {
        // Only the type of the first row is checked; an empty list counts as not exclusive.
        return getSelectedFilters().size() > 0 && getSelectedFilters().get(0).getType() == FilterType.PROFILED;
    }

    /**
     * Returns the IDE communicator of the owning window only when that window shows this session,
     * otherwise null.
     */
    public IdeCommunicator getProfilingView() {
        Window frontendWindow = getFrontendTab();
        if (isSameSession(frontendWindow)) {
            return ((FrontendWindow) frontendWindow).getIdeCommunicator();
        } else {
            return null;
        }
    }

    /**
     * Same rule as getProfilingView, applied to the profiling command.
     */
    public AbstractProfilingCommand getProfilingCommand() {
        Window frontendWindow = getFrontendTab();
        if (isSameSession(frontendWindow)) {
            return ((FrontendWindow) frontendWindow).getProfilingCommand();
        } else {
            return null;
        }
    }

    /**
     * Lookup order: the context itself when it is a package source, then the loaded classes of the
     * owning window of the same session when there are any, then the class path entries when they
     * yield at least one class. A found source is kept until loadSettings clears it.
     */
    public PackageSource getPackageSource() {
        if (packageSource == null) {
            packageSource = getContext() instanceof PackageSource ? (PackageSource) getContext() : null;
            if (packageSource == null) {
                Window frontendWindow = getFrontendTab();
                if (isSameSession(frontendWindow)) {
                    var classes = ((FrontendWindow) frontendWindow).getProfilingData().getLoadedClasses();
                    if (!classes.isEmpty()) {
                        packageSource = new LoadedClassesSource(classes.values());
                    }
                }
            }
            if (packageSource == null) {
                CompositeClassSource classFiles = SessionConfig.toFileList(getConfig().getClassPathEntries());
                if (classFiles.iterateClasses().hasNext()) {
                    packageSource = new ClassFileSource(classFiles);
                }
            }
        }
        return packageSource;
    }

    /**
     * The window the settings dialog was opened from, the owner of the dialog.
     */
    private Window getFrontendTab() {
        // Null when the context has no dialog.
        return getContext().getDialog() != null ? getContext().getDialog().getOwner() : null;
    }

    private boolean isSameSession(Window frontendWindow) {
        // Compares the session configuration by reference, so an equal but distinct configuration
        // counts as another session.
        return frontendWindow instanceof FrontendWindow &&
                getContext().getSessionConf() == ((FrontendWindow) frontendWindow).getSessionConf();
    }

    public void updateFooterVisibility() {
        // Shows the footer only when a package source exists and the first row is not already a
        // profiled filter.
        footerNote.setVisible(getPackageSource() != null && !hasExclusiveProfiledPackages());
    }

    /**
     * Package source that yields the class names of the loaded classes from the profiling data of
     * the owning window.
     */
    private static class LoadedClassesSource implements PackageSource {
        private Collection<ClassInfo> loadedClasses;

        public LoadedClassesSource(Collection<ClassInfo> loadedClasses) {
            this.loadedClasses = loadedClasses;
        }

        @Override
        public Iterator<String> getNames() {
            return new Iterator<String>() {
                Iterator<ClassInfo> iterator = loadedClasses.iterator();

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public String next() {
                    // Yields null rather than skipping an entry, so the iterator still steps once
                    // per loaded class; a primitive name or one starting with "[" gives null.
                    ClassInfo classInfo = iterator.next();
                    // primitive and array classes have no package
                    if (ReservedWords.isPrimitiveName(classInfo.getClassName()) || classInfo.getClassName().startsWith("[")) return null;
                    return classInfo.getClassName();
                }

                @Override
                public void remove() {
                    // Removal is unsupported, so the loaded classes collection is never changed
                    // through this iterator.
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public String getTitle() {
            return FrontendMessages.getString("packages.of.loaded.classes.instrumented.label");
        }

        @Override
        public InstrumentationLimits.FilterLimits getLimit() {
            return InstrumentationLimits.FILTER_LIMITS;
        }

        @Override
        public boolean isMultiple() {
            return false;
        }

    }

    /**
     * Package source that yields the class names of the class path entries; unlike the loaded
     * classes source it returns every name as is.
     */
    private static class ClassFileSource implements PackageSource {
        private CompositeClassSource classFiles;

        public ClassFileSource(CompositeClassSource classFiles) {
            this.classFiles = classFiles;
        }

        @Override
        public Iterator<String> getNames() {
            return new Iterator<String>() {
                // Each call to getNames starts a fresh iteration over the class files.
                Iterator<ClassEntry> iterator = classFiles.iterateClasses();

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public String next() {
                    return iterator.next().getClassName();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public String getTitle() {
            return FrontendMessages.getString("packages.of.class.files.label");
        }

        @Override
        public InstrumentationLimits.FilterLimits getLimit() {
            return InstrumentationLimits.FILTER_LIMITS;
        }

        @Override
        public boolean isMultiple() {
            return false;
        }

    }

}
