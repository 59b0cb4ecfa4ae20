package com.zendeno.frontend.filters;

import com.welneria.framework.classpath.ClassFileEntry;
import com.welneria.framework.classpath.ClassFileList;
import com.welneria.framework.gui.ButtonStyles;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.FrameworkMessages;
import com.welneria.framework.gui.HelpLinkLabel;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.filters.ClassScope;
import com.zendeno.config.filters.FilterRule;
import com.zendeno.config.filters.FilterSettings;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.util.collections.maps.IdToDescriptionMap;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.ide.IdeCommunicator;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.tags.FilterDescriptions;
import com.zendeno.frontend.tags.Messages;
import com.zendeno.frontend.tags.PackageSourceType;
import com.zendeno.frontend.tags.PanelContext;
import com.zendeno.frontend.filter.editors.FilterPanel;
import com.zendeno.frontend.b.f.a.tree.PackageSelectionMode;
import com.zendeno.frontend.b.f.a.tree.PackageSource;
import com.zendeno.frontend.filter.tree.FilterTreeDialog;
import com.zendeno.frontend.windows.FrontendTab;
import com.zendeno.integrations.commands.AbstractProfilingCommand;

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

    public final static String TITLE = Messages.getString("define.filters.view.title");

    private static final String CPU_PROFILING_KEY = "zendeno.cpu";
    private static final String BROWSE_LINK_TARGET = "#browse";

    private FilterPanel filterTree;

    private JButton showFilterTreeButton;
    private FilterTreeDialog filterDetailsDialog;
    private HtmlLabel footerNote;

    private PackageSource packageSource;

    public FilterSettingsPanel(PanelContext panelContext) {
        super(panelContext);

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
        showFilterTreeButton = new JButton(Messages.getString("show.filter.tree.action"));
        ButtonStyles.apply(showFilterTreeButton);
        footerNote =  new HtmlLabel(Messages.getString("filter.settings.footer",
                "<b>Note:</b> It is  recommended to <a href=\"#browse\">select the profiled packages</a> " +
                        "instead of profiling everything except a list of packages."));
        footerNote.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[][]unrel[]unrel[grow][][]"));
        add(new JLabel(Messages.getString("filter.definition.cpu.recording")), "split 2");
        add(new HelpLinkLabel(HelpLinkLabel.createLinkText(
                Messages.getString("call.trees.and.filters.more"), CPU_PROFILING_KEY)));
        for (ClassScope classScope : ClassScope.values()) {
            add(new JLabel(FilterDescriptions.getLabel(classScope)), "gapleft 15, aligny top, split 2");
            add(new HtmlLabel(classScope.getDescription()), "gapleft 5, gapright 16, growx");
        }
        add(filterTree, "grow");
        // Hidemode 2 lets the row collapse to zero size while the footer is hidden.
        add(footerNote, "growx, hidemode 2");
        add(showFilterTreeButton);
    }

    private void bindListeners() {
        showFilterTreeButton.addActionListener(e -> showFilterDetails());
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
    public void saveFilters() {
        // Pending cell edits are stopped after the superclass save.
        super.saveFilters();
        filterTree.stopEditing();
    }

    @Override
    public void reloadFilters() {
        super.reloadFilters();

        // the package source is determined again on next use
        packageSource = null;
        FilterSettings filterSettings = getContext().getSessionConf().getFilterSettings();
        filterTree.setFilterSettings(filterSettings);
        updateFooterVisibility();
    }

    @Override
    protected boolean commitFilters() {
        // Invalid input leaves the stored settings untouched and reports failure.
        if (!filterTree.checkInput()) return false;
        getContext().getSessionConf().getFilterSettings().setFilters(getSelectedFilters());
        return true;
    }

    public List<FilterRule> getSelectedFilters() {
        return filterTree.getFilters();
    }

    @Override
    public void validateFilters() {
        filterTree.checkInput();
    }

    public void resetToProfiledPackages() {
        if (!hasProfiledPackagesSelectionAvailable()) return;

        PackageSource packageSource = getPackageSource();
        // The message count is 0 when a package source exists and 1 when none does, so the message
        // text can offer either picking packages or adding one entry by hand.
        int count = packageSource != null ? 0 : 1;
        // Confirmation is asked only when filters already exist, because those filters are
        // replaced.
        if (getSelectedFilters().size() != 0) {
            if (!DialogUtil.showQuestion(getOwnerComponent(),
                    FrameworkMessages.getString("confirm.reset.alert"),
                    hasExclusiveProfiledPackages() ? Messages.getString("select.other.profiled.packages.message", count) :
                            Messages.getString("select.profiled.packages.message", count) +
                                    "\n\n" + Messages.getString("delete.current.exclusive.filters.message"),
                    DialogOption.NO, DialogOption.YES, JOptionPane.QUESTION_MESSAGE).isYes()) {
                return;
            }
        }

        // With no source to pick packages from, the filters are cleared and a single
        // profiled-package rule is added for manual editing.
        if (packageSource == null) {
            filterTree.setFilters(new ArrayList<FilterRule>());
            filterTree.addProfiledPackage();
        } else {
            List<FilterRule> profiledPackages = filterTree.selectPackages(PackageSelectionMode.MULTIPLE_PROFILED);
            // A null result means the selection was cancelled, so the current filters are kept.
            if (profiledPackages != null) {
                filterTree.setFilters(profiledPackages);
                filterTree.modified();
            }
        }
    }

    /**
     * Checks only the first rule: the filters count as profiled packages when the list starts with
     * a PROFILED scope.
     */
    private boolean hasExclusiveProfiledPackages() {
        return getSelectedFilters().size() > 0 && getSelectedFilters().get(0).getScope() == ClassScope.PROFILED;
    }

    public IdeCommunicator getProfilingView() {
        FrontendTab frontendWindow = getContext().getFrontendTab();
        if (isSameSession(frontendWindow)) {
            return ((FrontendWindow) frontendWindow).getIdeCommunicator();
        } else {
            return null;
        }
    }

    public AbstractProfilingCommand getProfilingCommand() {
        FrontendTab frontendWindow = getContext().getFrontendTab();
        if (isSameSession(frontendWindow)) {
            return ((FrontendWindow) frontendWindow).getProfilingCommand();
        } else {
            return null;
        }
    }

    /**
     * The result is cached until reloadFilters clears it. The context's own source is preferred,
     * then classes loaded in a live window of this same session, then the session's class files.
     * Null means none of these yielded entries, and in that case the lookup is repeated on the
     * next call.
     */
    public PackageSource getPackageSource() {
        if (packageSource == null) {
            packageSource = getContext().getPackageSource();
            if (packageSource == null) {
                FrontendTab frontendWindow = getContext().getFrontendTab();
                if (isSameSession(frontendWindow)) {
                    IdToDescriptionMap classes = ((FrontendWindow) frontendWindow).getProfilingData().getLoadedClasses();
                    // An empty set of loaded classes falls through to the class-file source
                    // instead of giving a source with nothing to list.
                    if (!classes.isEmpty()) {
                        packageSource = new LoadedClassesSource(classes.values());
                    }
                }
            }
            if (packageSource == null) {
                ClassFileList classFiles = SessionConfig.getClassFiles(getEditedSession());
                if (classFiles.getEntries().size() > 0) {
                    packageSource = new ClassFileSource(classFiles);
                }
            }
        }
        return packageSource;
    }

    /**
     * Matches by identity of the session configuration object, not by equality, so only the window
     * profiling this exact configuration qualifies.
     */
    private boolean isSameSession(FrontendTab frontendWindow) {
        return frontendWindow instanceof FrontendWindow &&
                getContext().getSessionConf() == ((FrontendWindow) frontendWindow).getSessionConf();
    }

    public void updateFooterVisibility() {
        // The hint is shown only when packages can be picked and the filters are not already
        // profiled-package rules.
        footerNote.setVisible(getPackageSource() != null && !hasExclusiveProfiledPackages());
    }

    /**
     * Lists the class names of the classes loaded in the profiled JVM; removing entries through
     * the iterator is not supported.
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
                    // Callers must tolerate null names, which are returned for classes without a
                    // package.
                    ClassInfo classInfo = iterator.next();
                    // primitive and array classes have no package
                    if (classInfo.isPrimitive() || classInfo.getVmName().startsWith("[")) return null;
                    return classInfo.getClassName();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public String getTitle() {
            return Messages.getString("packages.of.loaded.classes.instrumented.label");
        }

        @Override
        public PackageSourceType.FilterLimits getLimit() {
            return PackageSourceType.FILTER_LIMITS;
        }

        @Override
        public boolean isMultiple() {
            return false;
        }

    }

    /**
     * Lists the class names from the session's configured class files.
     */
    private static class ClassFileSource implements PackageSource {
        private ClassFileList classFiles;

        public ClassFileSource(ClassFileList classFiles) {
            this.classFiles = classFiles;
        }

        @Override
        public Iterator<String> getNames() {
            return new Iterator<String>() {
                Iterator<ClassFileEntry> iterator = classFiles.iterator();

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
            return Messages.getString("packages.of.class.files.label");
        }

        @Override
        public PackageSourceType.FilterLimits getLimit() {
            return PackageSourceType.FILTER_LIMITS;
        }

        @Override
        public boolean isMultiple() {
            return false;
        }

    }

}
