/*
 * Edits the heap walker's settings in a tabbed dialog of seven tabs, one per Tab constant.
 * createComponents builds each tab object, and each tab's constructor builds its own controls and
 * layout. initUi then adds the tabs and records each under its Tab kind, so showTab can open the
 * dialog at a given tab. The dialog itself loads and applies nothing. Each tab's load reads, and
 * its apply writes, its own part of the session's classes, biggest-objects, references or heap
 * walker config, while the allocations and time tabs hand off to separate panels. The references
 * tab and the graph tab write different properties of the same ReferencesConfig.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumChooser;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpButton;
import com.welneria.framework.gui.OptionLayout;
import com.welneria.framework.gui.SettingsTab;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.backend.config.BiggestObjectsConfig;
import com.zendeno.backend.config.ClassesConfig;
import com.zendeno.backend.config.ComparisonConfig;
import com.zendeno.backend.config.HeapWalkerConfig;
import com.zendeno.backend.config.ReferencesConfig;
import com.zendeno.backend.config.options.PercentageBase;
import com.zendeno.backend.config.options.SizeScale;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class HeapWalkerSettings extends AbstractSettingsDialog<MainWindow>
{
    /**
     * Component names for the references tab controls; they are public so other code can use the
     * same strings.
     */
    public static final String SHOW_OBJECT_IDS = "showObjectIds";
    public static final String SHOW_DECLARING_CLASS = "showDeclaringClass";
    public static final String SHOW_NULL_OUTGOING_REFERENCES = "showNullOutgoingReferences";
    public static final String THRESHOLD_TREE = "thresholdTree";
    public static final String COMPACT_CONTAINERS = "compactContainers";

    /**
     * Keys for showTab. The enum order is not the order of adding, since initUi adds the time tab
     * before the graph tab.
     */
    public enum Tab
    {
        GENERAL,
        CLASSES,
        ALLOCATIONS,
        BIGGEST_OBJECTS,
        REFERENCES,
        GRAPH,
        CHRONO
    }
    
    private GeneralTab generalTab;
    private ClassesTab classesTab;
    private AllocationPanel allocationsTab;
    private BiggestObjectsTab biggestObjectsTab;
    private InstancesTab referencesTab;
    private ChronoTab chronoTab;
    private GraphTab graphTab;
    
    /**
     * Filled only by addTab, which initUi calls once for each of the seven kinds. An EnumMap holds
     * one tab per kind, so adding a kind twice would replace its entry.
     */
    private EnumMap<Tab, SettingsTab> tabsByKind = new EnumMap<Tab, SettingsTab>(Tab.class);

    public HeapWalkerSettings(MainWindow owner)
    {
        super(owner);
        setTabbed(true);
        initDialog();
    }

    @Override
    public ComparisonConfig getSettings()
    {
        return getSession().getHeapWalkerConfig();
    }

    @Override
    protected int getInitialOffset()
    {
        return -550;
    }

    public void showTab(Tab tab)
    {
        // The kind is mapped back to the tab object that addTab recorded, and that tab is selected
        // before the dialog is shown so it opens on the requested page.
        selectTab(tabsByKind.get(tab));
        showDialog(true);
    }

    /**
     * No controls exist at dialog level; every tab reads its own config in its load method.
     */
    @Override
    protected void updateControls()
    {
    }

    @Override
    protected boolean applyChanges()
    {
        // Always reports success here. Writing happens in each tab's apply, and the time tab's
        // apply passes on its panel's result, which can be false.
        return true;
    }
    
    @Override
    protected void createComponents()
    {
        super.createComponents();

        // The tabs are built after the base components and must exist before initUi adds them;
        // each constructor already creates its controls and layout.
        generalTab = new GeneralTab();
        classesTab = new ClassesTab();
        allocationsTab = new AllocationPanel(this, true, false);
        biggestObjectsTab = new BiggestObjectsTab();
        referencesTab = new InstancesTab();
        graphTab = new GraphTab();
        chronoTab = new ChronoTab();
    }
    
    @Override
    protected void initUi()
    {
        super.initUi();
        
        setTitle(FrontendMessages.getMessage("heap.walker.view.settings.title"));

        // Each addTab both adds the tab to the dialog and records it under its kind; the calls run
        // in this order, with time before graph.
        addTab(FrontendMessages.getMessage("general.tab"), generalTab, Tab.GENERAL);
        addTab(FrontendMessages.getMessage("classes.tab"), classesTab, Tab.CLASSES);
        addTab(FrontendMessages.getMessage("allocations.tab"), allocationsTab, Tab.ALLOCATIONS);
        addTab(FrontendMessages.getMessage("biggest.objects.tab"), biggestObjectsTab, Tab.BIGGEST_OBJECTS);
        addTab(FrontendMessages.getMessage("references.tab"), referencesTab, Tab.REFERENCES);
        addTab(FrontendMessages.getMessage("time.tab"), chronoTab, Tab.CHRONO);
        addTab(FrontendMessages.getMessage("graph.tab"), graphTab, Tab.GRAPH);
    }

    // Registers the tab so that showTab can select it by its kind
    private void addTab(String title, SettingsTab tab, Tab kind)
    {
        addSettingsTab(title, tab);
        tabsByKind.put(kind, tab);
    }

    private JSpinner createThresholdSpinner()
    {
        // The model starts at 0, is bounded by 0 and ReferencesConfig.MAX_THRESHOLD, and steps by
        // 100, so the arrows move from 0 to 100 to 200 and stop at the maximum. The starting 0 is
        // replaced when a tab's load sets the stored value. Each call returns a new spinner, so
        // the references and graph tabs never share one.
        return new JSpinner(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), ReferencesConfig.MAX_THRESHOLD, Integer.valueOf(100)));
    }

    /**
     * Holds two HeapWalkerConfig flags: whether the view helper dialog appears for new object
     * sets, and whether selection steps are shown.
     */
    private class GeneralTab extends SettingsTab
    {
        private JCheckBox objectSetsHelperBox;
        private JCheckBox selectionStepsBox;

        private GeneralTab()
        {
            super(HeapWalkerSettings.this);
            // The checkboxes must exist before buildLayout, which adds them to the panel.
            initCheckBoxes();
            buildLayout();
        }

        @Override
        public boolean apply()
        {
            HeapWalkerConfig settings = getSession().getHeapWalkerConfig();
            settings.setShowViewHelperDialog(objectSetsHelperBox.isSelected());
            settings.setShowSelectionSteps(selectionStepsBox.isSelected());
            return true;
        }

        @Override
        protected void load()
        {
            HeapWalkerConfig settings = getSession().getHeapWalkerConfig();
            objectSetsHelperBox.setSelected(settings.isShowViewHelperDialog());
            selectionStepsBox.setSelected(settings.isShowSelectionSteps());
        }

        private void initCheckBoxes()
        {
            objectSetsHelperBox = new JCheckBox(FrontendMessages.getMessage("show.view.helper.dialog.for.object.sets.checkbox"));
            selectionStepsBox = new JCheckBox(FrontendMessages.getMessage("show.selection.steps.checkbox"));
        }

        private void buildLayout()
        {
            add(createOptionsPanel());
        }

        private JPanel createOptionsPanel()
        {
            JPanel panel = createSectionPanel(FrontendMessages.getMessage("selection.steps.title"));
            // Both boxes pass the same "sgx options" constraint, which in MigLayout syntax places
            // them in one horizontal size group.
            OptionLayout.addCheckBox(selectionStepsBox, "sgx options", panel, FrontendMessages.getHtml("heapwalker.show.selection", "If selected, the selection history is shown at the bottom of the heap walker. You can also use the \"Show selection\" tool bar button to toggle the selection history."));
            OptionLayout.addCheckBox(objectSetsHelperBox, "sgx options", panel, FrontendMessages.getHtml("heapwalker.show.view.helper.dialog", "If selected, a helper dialog is displayed each time you create a new object set that lets you choose a suitable view depending on the results."));
            return panel;
        }
    }

    /**
     * Base for tabs that open with a size scale chooser. The constructor runs a fixed template:
     * first initComponents, which subclasses extend with their own controls, then layoutPanel,
     * which adds the scale panel and then whatever addExtras contributes. Both hooks run inside
     * this constructor, before any subclass field initializer. Subclass fields assigned in
     * initComponents must therefore not have initializers, or those would overwrite the controls
     * after they were built.
     */
    private abstract class SizeScaleTab extends SettingsTab
    {
        private EnumChooser<SizeScale> sizeScaleBox;

        protected SizeScaleTab()
        {
            super(HeapWalkerSettings.this);
            initComponents();
            layoutPanel();
        }

        protected EnumChooser<SizeScale> getSizeScaleBox()
        {
            return sizeScaleBox;
        }

        protected void initComponents()
        {
            // Overrides must call super first, so that the chooser exists when layoutPanel builds
            // the scale panel from it.
            sizeScaleBox = new EnumChooser<SizeScale>(SizeScale.values());
        }

        private void layoutPanel()
        {
            add(createScalePanel());
            // layoutPanel passes the tab itself to addExtras, so the extra sections are added to
            // the same tab after the scale panel.
            addExtras(this);
        }

        /**
         * Adds nothing by default; subclasses override it to add their sections.
         */
        protected void addExtras(JPanel panel)
        {
        }

        private JPanel createScalePanel()
        {
            return OptionLayout.createChooserPanel(getScaleTitle(), sizeScaleBox);
        }

        /**
         * Overridable so a subclass can label the scale differently, as the references tab does.
         */
        protected String getScaleTitle()
        {
            return FrontendMessages.getMessage("size.scale.title");
        }
    }

    /**
     * Adds a PrimaryMeasurePanel after the size scale. The classes tab extends this and loads and
     * saves the panel with the classes config.
     */
    private abstract class ClassesBaseTab extends SizeScaleTab
    {
        private PrimaryMeasurePanel classSelector;
        
        protected PrimaryMeasurePanel getClassSelector()
        {
            return classSelector;
        }

        @Override
        protected void initComponents()
        {
            // super runs first so the size scale chooser exists as well.
            super.initComponents();

            classSelector = new PrimaryMeasurePanel();
        }

        @Override
        protected void addExtras(JPanel panel)
        {
            // The panel parameter is the tab itself, because layoutPanel passes this, so adding
            // directly to the tab places the selector after the scale chooser.
            add(classSelector);
        }
    }
    
    
    private class ClassesTab extends ClassesBaseTab
    {
        @Override
        public boolean apply()
        {
            // The measure selection is written through the panel's own saveTo, and the size scale
            // is then set on the same ClassesConfig.
            ClassesConfig settings = getSession().getClassesConfig();
            getClassSelector().saveTo(settings);
            settings.setSizeScale(getSizeScaleBox().getSelected());
            return true;
        }

        @Override
        protected void load()
        {
            ClassesConfig settings = getSession().getClassesConfig();
            getClassSelector().loadFrom(settings);
            getSizeScaleBox().setSelected(settings.getSizeScale());
        }
    }

    /**
     * Size scale plus reference tree options for the biggest objects view. The percentage base
     * chooser and its label are enabled only while the retained size bar checkbox is ticked.
     */
    private class BiggestObjectsTab extends SizeScaleTab
    {
        private JCheckBox showObjectIdsBox;
        private JCheckBox showRetainedBarBox;
        private JLabel percentageLabel;
        private EnumChooser<PercentageBase> percentageBaseBox;

        @Override
        public boolean apply()
        {
            BiggestObjectsConfig settings = getSession().getBiggestObjectsConfig();
            settings.setSizeScale(getSizeScaleBox().getSelected());
            settings.setShowObjectIds(showObjectIdsBox.isSelected());
            settings.setShowRetainedSizeBar(showRetainedBarBox.isSelected());
            settings.setPercentageBase(percentageBaseBox.getSelected());
            return true;
        }

        @Override
        protected void load()
        {
            BiggestObjectsConfig settings = getSession().getBiggestObjectsConfig();
            getSizeScaleBox().setSelected(settings.getSizeScale());
            showObjectIdsBox.setSelected(settings.isShowObjectIds());
            showRetainedBarBox.setSelected(settings.isShowRetainedSizeBar());
            percentageBaseBox.setSelected(settings.getPercentageBase());
            // Needed because setSelected does not fire the ActionEvent that the checkbox listener
            // waits for, so the percentage controls would otherwise keep their enabled state from
            // before loading.
            updatePercentageEnabled();
        }

        @Override
        protected void initComponents()
        {
            super.initComponents();

            // These assignments run during the SizeScaleTab constructor, which is why the fields
            // are declared without initializers.
            showRetainedBarBox = new JCheckBox(FrontendMessages.getMessage("show.retained.size.bar.in.dominator.tree.checkbox"));
            showObjectIdsBox = new JCheckBox(FrontendMessages.getMessage("show.object.ids.checkbox"));

            percentageLabel = new JLabel(FrontendMessages.getMessage("percentage.base.label"));
            percentageBaseBox = new EnumChooser<PercentageBase>(PercentageBase.values());
            percentageBaseBox.setConstraints("");

            // A click on the retained bar checkbox re-evaluates the percentage controls; load
            // covers the case where the value is set by code.
            showRetainedBarBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    updatePercentageEnabled();
                }
            });
        }

        @Override
        protected void addExtras(JPanel panel)
        {
            add(createReferenceTreesPanel());
        }

        private JPanel createReferenceTreesPanel()
        {
            JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("reference.trees.title"));
            // One column and three rows with no insets: the object ids box, the retained bar box,
            // then a row holding the label and the chooser.
            panel.setLayout(new MigLayout("insets 0", "[]", "[][][]"));

            panel.add(showObjectIdsBox, "wrap");
            panel.add(showRetainedBarBox, "wrap");
            // A gap of one radio button width indents the percentage row under the checkbox that
            // controls it.
            panel.add(percentageLabel, "split, gapleft " + UiConstants.radioButtonWidth);
            percentageBaseBox.addTo(panel);
            
            return panel;
        }

        // The percentage base only applies when the retained size bar is shown
        private void updatePercentageEnabled()
        {
            // Label and chooser are toggled together, so the label greys out along with the
            // chooser.
            boolean selected = showRetainedBarBox.isSelected();
            percentageLabel.setEnabled(selected);
            percentageBaseBox.setEnabled(selected);
        }
    }

    /**
     * Settings for the references tab, stored in ReferencesConfig: the size scale for cumulated
     * views, the instance view flags, the instance block size threshold and compact collection
     * paths.
     */
    private class InstancesTab extends SizeScaleTab
    {
        private JCheckBox showObjectIdsBox;
        private JCheckBox declaringClassBox;
        private JCheckBox nullReferencesBox;
        private JSpinner thresholdSpinner;
        private JCheckBox compactBox;

        @Override
        public boolean apply()
        {
            ReferencesConfig settings = getSession().getReferencesConfig();
            settings.setSizeScale(getSizeScaleBox().getSelected());
            settings.setShowObjectIds(showObjectIdsBox.isSelected());
            settings.setShowDeclaringClass(declaringClassBox.isSelected());
            settings.setShowNullOutgoingReferences(nullReferencesBox.isSelected());
            // The value returned by commitSpinner is cast to Integer; the cast holds because the
            // spinner's model is built from Integer values.
            settings.setTreeThreshold(((Integer) GuiUtils.commitSpinner(thresholdSpinner)).intValue());
            settings.setCompactContainers(compactBox.isSelected());
            return true;
        }

        @Override
        protected void load()
        {
            ReferencesConfig settings = getSession().getReferencesConfig();
            getSizeScaleBox().setSelected(settings.getSizeScale());
            showObjectIdsBox.setSelected(settings.isShowObjectIds());
            declaringClassBox.setSelected(settings.isShowDeclaringClass());
            nullReferencesBox.setSelected(settings.isShowNullOutgoingReferences());
            // The int is boxed to an Integer, which matches the model's value type.
            thresholdSpinner.setValue(settings.getTreeThreshold());
            compactBox.setSelected(settings.isCompactContainers());
        }

        @Override
        protected void initComponents()
        {
            super.initComponents();

            showObjectIdsBox = new JCheckBox(FrontendMessages.getMessage("show.object.ids.checkbox"));
            // Each name matches one of the public constants, so these controls can be found by
            // those strings.
            showObjectIdsBox.setName(SHOW_OBJECT_IDS);

            declaringClassBox = new JCheckBox(FrontendMessages.getMessage("show.declaring.class.if.different.checkbox"));
            declaringClassBox.setName(SHOW_DECLARING_CLASS);

            nullReferencesBox = new JCheckBox(FrontendMessages.getMessage("show.fields.with.null.values.checkbox"));
            nullReferencesBox.setName(SHOW_NULL_OUTGOING_REFERENCES);

            thresholdSpinner = createThresholdSpinner();
            thresholdSpinner.setName(THRESHOLD_TREE);

            compactBox = new JCheckBox(FrontendMessages.getMessage("compact.representation.of.collections.checkbox"));
            compactBox.setName(COMPACT_CONTAINERS);
        }

        @Override
        protected String getScaleTitle()
        {
            // The references tab labels its size scale for cumulated views instead of using the
            // general title.
            return FrontendMessages.getMessage("size.scale.cumulated.views.title");
        }

        @Override
        protected void addExtras(JPanel panel)
        {
            // The instance views section comes first, then the common options, both after the
            // scale chooser.
            add(createInstanceViewsPanel());
            add(createCommonOptionsPanel());
        }

        private JPanel createInstanceViewsPanel()
        {
            JPanel panel = createSectionPanel(FrontendMessages.getMessage("instance.views.title"));
            panel.add(showObjectIdsBox);

            OptionLayout.addCheckBox(declaringClassBox, "sgx options", panel, FrontendMessages.getHtml("heapwalker.show.declaring.classes.in.tree",
                "In the incoming and outgoing reference tree views, the declaring class of a field will be displayed as well if it is different from the actual class or the object, for example if the field has been declared in a super-class.<p>"
                + " Because this can add a lot of potentially distracting information to the reference trees, you can switch it off with this option. In the "
                + "reference graph, the declaring class is always displayed in the tool tip on the reference arrows.</p>"));
            OptionLayout.addCheckBox(nullReferencesBox, "sgx options", panel, FrontendMessages.getHtml("heapwalker.show.null.outgoing.references", "By default, the outgoing reference view does not show fields that have a null value. Under some circumstances it can be useful to show null values, for example when you want to add a filter script for a field that is null most of the time or for debugging purposes. This option works for instance fields as well as for static fields."));

            // "newline unrel" starts a new row after an unrelated-size gap, and "split" keeps the
            // label, spinner and help button in one cell.
            panel.add(new JLabel(FrontendMessages.getMessage("instance.block.size.checkbox")), "newline unrel, split");
            panel.add(thresholdSpinner);
            panel.add(new HelpButton(FrontendMessages.getHtml("heap.walker.tree.threshold", "The reference view only show a capped number of instances. You can easily add more objects with the hyperlinks at the bottom of the reference tables."), new JComponent[] {thresholdSpinner}));
            
            return panel;
        }
        
        private JPanel createCommonOptionsPanel()
        {
            JPanel panel = createSectionPanel(FrontendMessages.getMessage("common.options.title"));
            OptionLayout.addCheckBox(compactBox, panel, FrontendMessages.getHtml("heapwalker.compact.containers",
                "Incoming references in the reference view show <b>compact paths</b> for some well-known collections with an internal reference structure. For linked lists, the "
                + "\"collection content\" reference points directly from the linked list to the list item. If you search for paths to garbage collector roots, the found paths can be interpreted much more clearly that way."
                + "<p> Compact paths are also shown for hash maps and tree maps. This is especially important in the cumulated incoming reference view, because the internal reference structure of those collections could fragment collection content into many blocks, thereby preventing a comprehensive analysis of the incoming references. "
                + "Also, hash maps are very common in reference chains and the \"map key\" and \"map value\" nodes are much more descriptive than the internal structure.</p>"));
            
            return panel;
        }
    }

    /**
     * Graph settings, also stored in ReferencesConfig but in properties used only by the graph
     * (graph object ids and graph threshold), so they stay independent of the references tab. The
     * shorten-packages flag is set only here.
     */
    private class GraphTab extends SettingsTab
    {
        private JCheckBox showObjectIdsBox;
        private JCheckBox shortenPackagesBox;
        private JSpinner thresholdSpinner;

        private GraphTab()
        {
            super(HeapWalkerSettings.this);
            initComponents();
            buildLayout();
        }

        @Override
        public boolean apply()
        {
            ReferencesConfig settings = getSession().getReferencesConfig();
            settings.setShowGraphObjectIds(showObjectIdsBox.isSelected());
            settings.setShortenPackages(shortenPackagesBox.isSelected());
            settings.setGraphThreshold(((Integer) GuiUtils.commitSpinner(thresholdSpinner)).intValue());
            return true;
        }

        @Override
        protected void load()
        {
            ReferencesConfig settings = getSession().getReferencesConfig();
            showObjectIdsBox.setSelected(settings.isShowGraphObjectIds());
            shortenPackagesBox.setSelected(settings.isShortenPackages());
            thresholdSpinner.setValue(settings.getGraphThreshold());
        }

        private void initComponents()
        {
            showObjectIdsBox = new JCheckBox(FrontendMessages.getMessage("show.object.ids.checkbox"));
            shortenPackagesBox = new JCheckBox(FrontendMessages.getMessage("shorten.packages.checkbox"));
            thresholdSpinner = createThresholdSpinner();
        }

        private void buildLayout()
        {
            // One column that wraps after each component, so each add starts a new row unless
            // "split" keeps components together.
            setLayout(new MigLayout("insets 3, wrap", "[]"));

            add(showObjectIdsBox);
            OptionLayout.addCheckBox(shortenPackagesBox, "sgx options", this, FrontendMessages.getHtml("heapwalker.shorten.packages.in.graph", "If selected, components of package names in the graph are shortened to their first letter except for the last package name component. This increases the visual density of instance nodes. For example, <tt>com.mycorp.myapp.MyClass</tt> is shortened to <tt>c.m.myapp.MyClass</tt>."));
            // With "split", the label, the spinner and the help button share one row.
            add(new JLabel(FrontendMessages.getMessage("warning.threshold.for.opening.references.label")), "split");
            add(thresholdSpinner);
            add(new HelpButton(FrontendMessages.getHtml("heap.walker.graph.threshold", "If an object has a lot of incoming or outgoing references, the graph can be visually overwhelmed with new objects. ZendeNo asks you if you really want to open a number of references exceeding this threshold and lets you specify the actually opened number interactively."), new JComponent[] {thresholdSpinner}));
        }
    }

    /**
     * Wraps a ChronoPanel, which is created only when the application is not headless. load and
     * apply pass through to the panel's updateControls and applyChanges, and apply returns the
     * panel's result to the dialog.
     */
    private class ChronoTab extends SettingsTab
    {
        private ChronoPanel chronoPanel;
        
        private ChronoTab()
        {
            super(HeapWalkerSettings.this);
            initPanel();
            buildLayout();
        }

        private void initPanel()
        {
            if (!FrontendApplication.getInstance().isHeadless())
            {
                chronoPanel = new ChronoPanel(getFrontend());
            }
        }

        private void buildLayout()
        {
            setLayout(new BorderLayout());
            // The panel's content fills the tab from the center of a BorderLayout.
            add(chronoPanel.getContentPanel(), BorderLayout.CENTER);
        }

        @Override
        protected void load()
        {
            chronoPanel.updateControls();
        }

        @Override
        public boolean apply()
        {
            return chronoPanel.applyChanges();
        }
    }
}
