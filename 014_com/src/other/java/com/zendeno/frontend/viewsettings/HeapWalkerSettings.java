/*
 * Tabbed options dialog for the heap walker, built from seven inner TabPanel tabs that each read
 * and write their own part of the session configuration in load and save. The dialog-level
 * loadFromConfig and saveToConfig add nothing of their own. createComponents instantiates the
 * tabs, and buildLayout adds them in display order while registering each under a Section key;
 * showSection uses that key to open the dialog on a given tab. Several tabs extend SizeScaleTab,
 * whose constructor calls overridable hooks to create and lay out extra controls below a shared
 * size-scale radio group.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.TabPanel;
import com.zendeno.view.BiggestObjectsSettings;
import com.zendeno.view.HeapWalkerReferencesSettings;
import com.zendeno.view.HeapWalkerViewSettings;
import com.zendeno.view.MeasureSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.view.config.option.RetainedSizeMode;
import com.zendeno.view.config.option.SizeUnit;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionFrame;

import java.awt.BorderLayout;
import java.util.EnumMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog with main options for the Heap Walker.
 */
public class HeapWalkerSettings extends NoticeComponent<SessionFrame> {
    /**
     * Component names given to controls of the References tab, letting other code locate them by
     * getName().
     */
    public static final String SHOW_OBJECT_IDS = "showObjectIds";
    public static final String SHOW_DECLARING_CLASS = "showDeclaringClass";
    public static final String SHOW_NULL_OUTGOING_REFERENCES = "showNullOutgoingReferences";
    public static final String THRESHOLD_TREE = "thresholdTree";
    public static final String COMPACT_CONTAINERS = "compactContainers";

    /**
     * Tab instances, assigned in createComponents and added as sections in buildLayout.
     */
    private GeneralTab generalTab;
    private ClassesTab classesTab;
    private AllocationCallTreeOptionsPanel allocationsTab;
    private BiggestObjectsTab biggestObjectsTab;
    private CumulatedViewsTab cumulatedViewsTab;
    private TimeTab timeTab;
    private GraphTab graphTab;

    /**
     * Keys for the tabs that showSection can select; the display order in buildLayout differs,
     * with Time placed before Graph.
     */
    public enum Section {
        GENERAL, CLASSES, ALLOCATIONS, BIGGEST_OBJECTS, REFERENCES, GRAPH, CHRONO
    }

    /**
     * Filled by addSection; after buildLayout, each of the seven Section constants maps to one
     * tab. The map is created at declaration, which runs after super(f) and before initDialog().
     */
    private EnumMap<Section, TabPanel> tabsBySection = new EnumMap<Section, TabPanel>(Section.class);

    public HeapWalkerSettings(SessionFrame f) {
        super(f);
        // Tabbed mode is chosen before initDialog(), whereas ViewSettingsBase passes false.
        setTabbedLayout(true);
        initDialog();
    }

    @Override
    public ViewSettings getSettings() {
        return getSessionFrame().getSessionConf().getHeapWalkerViewSettings();
    }

    /**
     * Shows the options dialog with the given section selected.
     *
     * @param section the initially active section
     */
    public void showSection(Section section) {
        // The tab is selected before showDialog(true), so the dialog opens with that tab active.
        selectTab(tabsBySection.get(section));
        showDialog(true);
    }

    /**
     * This method reads nothing; each tab has its own load override that reads its configuration.
     */
    @Override
    protected void loadFromConfig() {
    }

    /**
     * Always reports success; the values are written by the tabs' save overrides.
     */
    @Override
    protected boolean saveToConfig() {
        return true;
    }

    @Override
    protected void createComponents() {
        // Inherited components are created first, then one instance of each tab.
        super.createComponents();
        generalTab = new GeneralTab();
        classesTab = new ClassesTab();
        allocationsTab = new AllocationCallTreeOptionsPanel(this, true, false);
        biggestObjectsTab = new BiggestObjectsTab();
        cumulatedViewsTab = new CumulatedViewsTab();
        graphTab = new GraphTab();
        // TimeTab is created after GraphTab here but added before it in buildLayout.
        timeTab = new TimeTab();
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle("Heap Walker View Settings");
        // Each call adds a visible tab and also records it for showSection; the tab order on
        // screen follows these calls.
        addSection("General", generalTab, Section.GENERAL);
        addSection("Classes", classesTab, Section.CLASSES);
        addSection("Allocations", allocationsTab, Section.ALLOCATIONS);
        addSection("Biggest Objects", biggestObjectsTab, Section.BIGGEST_OBJECTS);
        addSection("References", cumulatedViewsTab, Section.REFERENCES);
        addSection("Time", timeTab, Section.CHRONO);
        addSection("Graph", graphTab, Section.GRAPH);
    }

    /**
     * Keeps tab registration and section lookup in step, so every added tab can be reached by its
     * Section.
     */
    private void addSection(String title, TabPanel panel, Section section) {
        addTab(title, panel);
        tabsBySection.put(section, panel);
    }

    /**
     * Builds a fresh model for each spinner, so the References and Graph tabs never share a value.
     * The model starts at 0, has a minimum of 0, a maximum of MAX_THRESHOLD and a step of 100; for
     * example, one arrow click from 300 gives 400. The values are Integers, which the tabs' save
     * methods rely on when they cast getValue().
     */
    private JSpinner createThresholdSpinner() {
        return new JSpinner(new SpinnerNumberModel(
                Integer.valueOf(0),
                Integer.valueOf(0),
                HeapWalkerReferencesSettings.MAX_THRESHOLD,
                Integer.valueOf(100)));
    }

    /**
     * General tab: two check boxes that map to the view-helper and selection-steps flags of
     * HeapWalkerViewSettings.
     */
    private class GeneralTab extends TabPanel {
        private JCheckBox showHelperBox;
        private JCheckBox selectionStepsBox;

        private GeneralTab() {
            super(HeapWalkerSettings.this);
            // The boxes are created before layoutControls places them in the section panel.
            createCheckBoxes();
            layoutControls();
        }

        @Override
        public boolean save() {
            // Reads the session configuration anew on every save instead of caching it in the tab.
            HeapWalkerViewSettings conf = getSessionFrame().getSessionConf().getHeapWalkerViewSettings();
            conf.setShowViewHelper(showHelperBox.isSelected());
            conf.setShowSelectionSteps(selectionStepsBox.isSelected());
            return true;
        }

        @Override
        protected void load() {
            HeapWalkerViewSettings helpConf = getSessionFrame().getSessionConf().getHeapWalkerViewSettings();

            showHelperBox.setSelected(helpConf.isShowViewHelper());
            selectionStepsBox.setSelected(helpConf.isShowSelectionSteps());
        }

        private void createCheckBoxes() {
            showHelperBox = new JCheckBox("Show view helper dialog for new object sets");
            selectionStepsBox = new JCheckBox("Show selection steps");
        }

        private void layoutControls() {
            add(createSelectionPanel());
        }

        private JPanel createSelectionPanel() {
            JPanel panel = createSection("Selection Steps");

            ComponentFactory.addSplitRow(selectionStepsBox, "sgx options", panel,
                    "If selected, the selection history is shown at the bottom of the heap walker. You can also use the " +
                            "\"Show selection\" tool bar button to toggle the selection history.");

            ComponentFactory.addSplitRow(showHelperBox, "sgx options", panel,
                    "If selected, a helper dialog is displayed each time you create a new object set that lets you choose" +
                            " a suitable view depending on the results.");

            return panel;
        }
    }

    /**
     * Base for tabs that start with a Size Scale radio group over all SizeUnit values. The
     * constructor runs createSizeScaleWidget and then layoutSizeScale, so subclass overrides of
     * both hooks execute during super construction, before the subclass's own field initializers.
     * Fields set in those overrides therefore have no initializer, because one would overwrite
     * them.
     */
    private abstract class SizeScaleTab extends TabPanel {
        private RadioButtonGroup<SizeUnit> sizeScaleBox;

        /**
         * Order matters: the widgets must exist before layoutSizeScale adds the size scale panel
         * and then the tab-specific controls.
         */
        protected SizeScaleTab() {
            super(HeapWalkerSettings.this);
            createSizeScaleWidget();
            layoutSizeScale();
        }

        protected RadioButtonGroup<SizeUnit> getSizeScaleBox() {
            return sizeScaleBox;
        }

        /**
         * Overrides must call super so that sizeScaleBox is created.
         */
        protected void createSizeScaleWidget() {
            sizeScaleBox = new RadioButtonGroup<SizeUnit>(SizeUnit.values());
        }

        private void layoutSizeScale() {
            add(createSizeScalePanel());
            // Extra controls go below the size scale panel; the default adds none.
            addTabControls(this);
        }

        protected void addTabControls(JPanel parentPanel) {
        }

        /**
         * The title comes from getSizeScaleTitle, which CumulatedViewsTab overrides.
         */
        private JPanel createSizeScalePanel() {
            return createHorizontalPanel(getSizeScaleTitle(), sizeScaleBox);
        }

        protected String getSizeScaleTitle() {
            return "Size Scale";
        }
    }

    /**
     * Adds a MeasureSelector beneath the size scale; ClassesTab saves and loads it together with
     * the size unit.
     */
    private abstract class WidgetTab extends SizeScaleTab {
        private MeasureSelector measureSelector;

        private WidgetTab() {
            super();
        }

        protected MeasureSelector getWidget() {
            return measureSelector;
        }

        @Override
        protected void createSizeScaleWidget() {
            super.createSizeScaleWidget();
            // Created in the hook rather than in the constructor, because addTabControls uses it
            // from inside the SizeScaleTab constructor.
            measureSelector = new MeasureSelector();
        }

        @Override
        protected void addTabControls(JPanel parentPanel) {
            // Adds to this tab directly; parentPanel is this tab anyway when the call comes from
            // layoutSizeScale.
            add(measureSelector);
        }
    }

    private class ClassesTab extends WidgetTab {
        private ClassesTab() {
            super();
        }

        /**
         * The measure and the size scale both go into the session's classes settings object.
         */
        @Override
        public boolean save() {
            MeasureSettings settings = getSessionFrame().getSessionConf().getHeapWalkerClassesSettings();
            getWidget().saveMeasure(settings);
            settings.setSizeScale(getSizeScaleBox().getSelectedValue());
            return true;
        }

        @Override
        protected void load() {
            MeasureSettings settings = getSessionFrame().getSessionConf().getHeapWalkerClassesSettings();
            getWidget().loadMeasure(settings);
            getSizeScaleBox().setSelectedValue(settings.getSizeScale());
        }
    }

    /**
     * Biggest Objects tab: the size scale plus a Reference Trees section with object ID display, a
     * retained size bar, and a percentage base that can only be edited while the bar is on.
     */
    private class BiggestObjectsTab extends SizeScaleTab {
        private JCheckBox showObjectIdsBox;
        private JCheckBox retainedSizeBarBox;
        private JLabel percentageBaseLabel;
        private RadioButtonGroup<RetainedSizeMode> percentageBaseBox;

        private BiggestObjectsTab() {
            super();
        }

        @Override
        public boolean save() {
            BiggestObjectsSettings conf = getSessionFrame().getSessionConf().getBiggestObjectsSettings();
            conf.setSizeScale(getSizeScaleBox().getSelectedValue());
            conf.setShowObjectIds(showObjectIdsBox.isSelected());
            conf.setShowRetainedSizeBar(retainedSizeBarBox.isSelected());
            // The percentage base is saved even while its controls are disabled.
            conf.setPercentageBase(percentageBaseBox.getSelectedValue());
            return true;
        }

        @Override
        protected void load() {
            BiggestObjectsSettings conf = getSessionFrame().getSessionConf().getBiggestObjectsSettings();
            getSizeScaleBox().setSelectedValue(conf.getSizeScale());
            showObjectIdsBox.setSelected(conf.isShowObjectIds());
            retainedSizeBarBox.setSelected(conf.isShowRetainedSizeBar());
            percentageBaseBox.setSelectedValue(conf.getPercentageBase());

            // setSelected on a check box fires no ActionEvent, so the enabled state is refreshed
            // here by hand after loading; for example, a saved bar setting of false greys out the
            // label and the radio group.
            updatePercentageBaseState();
        }

        @Override
        protected void createSizeScaleWidget() {
            super.createSizeScaleWidget();
            // All Reference Trees controls are built here because this hook runs from the
            // SizeScaleTab constructor, before addTabControls lays them out.
            retainedSizeBarBox = new JCheckBox("Show retained size bar in dominator tree");

            showObjectIdsBox = new JCheckBox("Show object IDs");

            percentageBaseLabel = new JLabel("Percentage base: ");
            percentageBaseBox = new RadioButtonGroup<RetainedSizeMode>(RetainedSizeMode.values());
            // The group's own label text is cleared; percentageBaseLabel takes its place so it can
            // be enabled and disabled together with the buttons.
            percentageBaseBox.setLabelText("");

            // Covers user clicks; programmatic changes go through the explicit call in load.
            retainedSizeBarBox.addActionListener(e -> updatePercentageBaseState());
        }

        @Override
        protected void addTabControls(JPanel parentPanel) {
            add(createReferenceTreesPanel());
        }

        private JPanel createReferenceTreesPanel() {
            JPanel panel = SwingLafUtils.createTitledPanel("Reference Trees");
            // One column and three rows: object IDs, the retained size bar, then the percentage
            // base.
            panel.setLayout(new MigLayout("insets 0", "[]", "[][][]"));

            panel.add(showObjectIdsBox, "wrap");
            panel.add(retainedSizeBarBox, "wrap");

            // split keeps the label and the radio buttons on one row, indented under the check box
            // they depend on.
            panel.add(percentageBaseLabel, "split, gapleft " + Dimens.INDENT);
            percentageBaseBox.addTo(panel);

            return panel;
        }

        // the percentage base only applies while the retained size bar is shown
        private void updatePercentageBaseState() {
            final boolean enabled = retainedSizeBarBox.isSelected();
            percentageBaseLabel.setEnabled(enabled);
            percentageBaseBox.setEnabled(enabled);
        }
    }

    /**
     * References tab: a size scale for cumulated views, then Instance Views and Common Options
     * sections, all stored in HeapWalkerReferencesSettings.
     */
    private class CumulatedViewsTab extends SizeScaleTab {
        private JCheckBox showObjectIdsBox;
        private JCheckBox declaringClassBox;
        private JCheckBox nullOutgoingBox;
        private JSpinner thresholdSpinner;
        private JCheckBox compactContainersBox;

        private CumulatedViewsTab() {
            super();
        }

        @Override
        public boolean save() {
            HeapWalkerReferencesSettings conf = getSessionFrame().getSessionConf().getHeapWalkerReferencesSettings();
            conf.setSizeScale(getSizeScaleBox().getSelectedValue());
            conf.setShowObjectIds(showObjectIdsBox.isSelected());
            conf.setShowDeclaringClass(declaringClassBox.isSelected());
            conf.setShowNullOutgoingReferences(nullOutgoingBox.isSelected());
            // The cast holds because the model built by createThresholdSpinner produces Integer
            // values; the spinner value becomes the instance block size.
            conf.setInstanceBlockSize((Integer) thresholdSpinner.getValue());
            conf.setCompactContainers(compactContainersBox.isSelected());
            return true;
        }

        /**
         * Mirrors save: the same six properties, read from the same settings object.
         */
        @Override
        protected void load() {
            HeapWalkerReferencesSettings conf = getSessionFrame().getSessionConf().getHeapWalkerReferencesSettings();
            getSizeScaleBox().setSelectedValue(conf.getSizeScale());
            showObjectIdsBox.setSelected(conf.isShowObjectIds());
            declaringClassBox.setSelected(conf.isShowDeclaringClass());
            nullOutgoingBox.setSelected(conf.isShowNullOutgoingReferences());
            thresholdSpinner.setValue(conf.getInstanceBlockSize());
            compactContainersBox.setSelected(conf.isCompactContainers());
        }

        @Override
        protected void createSizeScaleWidget() {
            super.createSizeScaleWidget();
            // Each control gets one of the public names declared on the outer class.
            showObjectIdsBox = new JCheckBox("Show object IDs");
            showObjectIdsBox.setName(SHOW_OBJECT_IDS);

            declaringClassBox = new JCheckBox("Show declaring class if different from actual class");
            declaringClassBox.setName(SHOW_DECLARING_CLASS);

            nullOutgoingBox = new JCheckBox("Show fields with null values in outgoing references view");
            nullOutgoingBox.setName(SHOW_NULL_OUTGOING_REFERENCES);

            // Same spinner shape as the Graph tab's, but a separate instance that holds the
            // instance block size.
            thresholdSpinner = createThresholdSpinner();
            thresholdSpinner.setName(THRESHOLD_TREE);

            compactContainersBox = new JCheckBox("Compact representation of incoming references to collections");
            compactContainersBox.setName(COMPACT_CONTAINERS);
        }

        @Override
        protected String getSizeScaleTitle() {
            return "Size Scale For Cumulated Views";
        }

        @Override
        protected void addTabControls(JPanel parentPanel) {
            // Instance Views comes first, then Common Options, both below the size scale panel.
            add(createInstanceViewsPanel());
            add(createCommonOptionsPanel());
        }

        private JPanel createInstanceViewsPanel() {
            JPanel panel = createSection("Instance Views");
            panel.add(showObjectIdsBox);

            ComponentFactory.addSplitRow(declaringClassBox, "sgx options", panel,
                    "In the incoming and outgoing reference tree views, the declaring class of a field will be displayed" +
                            " as well if it is different from the actual class or the object, for example if the field has" +
                            " been declared in a super-class.<p>" +
                            " Because this can add a lot of potentially distracting information to the reference trees," +
                            " you can switch it off with this option. In the reference graph, the declaring class is always" +
                            " displayed in the tool tip on the reference arrows.</p>");

            ComponentFactory.addSplitRow(nullOutgoingBox, "sgx options", panel,
                    "By default, the outgoing reference view does not show fields that have a null value. Under some circumstances" +
                            " it can be useful to show null values, for example when you want to add a filter script for a field" +
                            " that is null most of the time or for debugging purposes. This option works for instance fields as well" +
                            " as for static fields.");

            panel.add(new JLabel("Instance block size:"), "newline unrel, split");
            panel.add(thresholdSpinner);
            panel.add(new ComponentGroup("The reference view only show a capped number of instances. You can easily " +
                    "add more objects with the hyperlinks at the bottom of the reference tables. ",
                    new JComponent[]{thresholdSpinner}));

            return panel;
        }

        private JPanel createCommonOptionsPanel() {
            JPanel panel = createSection("Common Options");

            ComponentFactory.addRow(compactContainersBox, panel,
                    "Incoming references in the reference view show <b>compact paths</b> for some well-known collections" +
                            " with an internal reference structure. For linked lists, the \"collection content\" reference" +
                            " points directly from the linked list to the list item. If you search for paths to garbage collector" +
                            " roots, the found paths can be interpreted much more clearly that way.<p>" +
                            " Compact paths are also shown for hash maps and tree maps. This is especially important in the cumulated" +
                            " incoming reference view, because the internal reference structure of those collections could fragment" +
                            " collection content into many blocks, thereby preventing a comprehensive analysis of the incoming references." +
                            " Also, hash maps are very common in reference chains and the \"map key\" and \"map value\" nodes are much more" +
                            " descriptive than the internal structure.</p>");

            return panel;
        }
    }

    /**
     * Graph tab: object IDs, shortened package names and the warning threshold for opening
     * references. They are saved into the graph-specific properties of
     * HeapWalkerReferencesSettings, so they stay apart from the References tab's object ID
     * setting.
     */
    private class GraphTab extends TabPanel {
        private JCheckBox showObjectIdsBox;
        private JCheckBox shortenPackagesBox;
        private JSpinner thresholdSpinner;

        private GraphTab() {
            super(HeapWalkerSettings.this);
            createControls();
            layoutControls();
        }

        @Override
        public boolean save() {
            HeapWalkerReferencesSettings conf = getSessionFrame().getSessionConf().getHeapWalkerReferencesSettings();
            conf.setShowGraphObjectIds(showObjectIdsBox.isSelected());
            conf.setShortenPackages(shortenPackagesBox.isSelected());
            // The threshold is stored as the graph threshold; the cast holds for the
            // Integer-valued model.
            conf.setGraphThreshold((Integer) thresholdSpinner.getValue());
            return true;
        }

        @Override
        protected void load() {
            HeapWalkerReferencesSettings conf = getSessionFrame().getSessionConf().getHeapWalkerReferencesSettings();
            // Reads the same three graph properties that save writes.
            showObjectIdsBox.setSelected(conf.isShowGraphObjectIds());
            shortenPackagesBox.setSelected(conf.isShortenPackages());
            thresholdSpinner.setValue(conf.getGraphThreshold());
        }

        private void createControls() {
            showObjectIdsBox = new JCheckBox("Show object IDs");

            shortenPackagesBox = new JCheckBox("Shorten packages");

            thresholdSpinner = createThresholdSpinner();
        }

        private void layoutControls() {
            // Single column with wrap: each add takes its own row unless split joins it to the
            // next.
            setLayout(new MigLayout("insets 3, wrap", "[]"));
            add(showObjectIdsBox);

            ComponentFactory.addSplitRow(shortenPackagesBox, "sgx options", this,
                    "If selected, components of package names in the graph are shortened to their " +
                            "first letter except for the last package name component. This increases the visual " +
                            "density of instance nodes. For example, <tt>com.mycorp.myapp.MyClass</tt> is shortened to" +
                            " <tt>c.m.myapp.MyClass</tt>.");

            add(new JLabel("Warning threshold for opening references:"), "split");
            add(thresholdSpinner);
            add(new ComponentGroup("If an object has a lot of incoming or outgoing references, the graph can be " +
                    "visually overwhelmed with new objects. ZendeNo asks you if you really want to open a number of" +
                    " references exceeding this threshold and lets you specify the actually opened number interactively.",
                    new JComponent[]{thresholdSpinner}));
        }

    }

    /**
     * Time tab: wraps a DefaultChartSettings panel and forwards load and save to its
     * loadFromConfig and saveToConfig.
     */
    private class TimeTab extends TabPanel {
        private DefaultChartSettings chartSettings;

        private TimeTab() {
            super(HeapWalkerSettings.this);
            createTimeView();
            layoutTimeView();
        }

        private void createTimeView() {
            // The chart settings object is only created when the application is not headless.
            if(!FrontendApplication.getInstance().isHeadless()) {
                chartSettings = new DefaultChartSettings(getSessionFrame());
            }
        }

        private void layoutTimeView() {
            setLayout(new BorderLayout());
            // Its content panel fills the tab.
            add(chartSettings.getContentPanel(), BorderLayout.CENTER);
        }

        @Override
        protected void load() {
            chartSettings.loadFromConfig();
        }

        @Override
        public boolean save() {
            // Unlike the other tabs, the result depends on the chart settings' own save.
            return chartSettings.saveToConfig();
        }
    }
}
