/*
 * Builds the options panel for a path-to-GC-root search. The user picks one root, a chosen number
 * of roots, or all roots, and sets the search options held by an embedded RootSearchOptionsPanel.
 * createControls creates every widget into fields that bindEvents and buildContentPanel then use,
 * so it has to run before them. Callers read the choices back through getSelectedRootCount,
 * isClassesAsRoots and isRemoveWeakReferenceTypes. On activation, the embedded panel's labels are
 * refreshed so the text matches the section selected at that moment.
 */
package com.zendeno.frontend.references.view;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.Describable;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.table.bar.TitledActionPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class GcRootOptionsPanel extends TitledActionPanel {

    private static final int ROOT_MIN_WIDTH_UNBOUNDED = -1;

    private static final int ROOT_MIN_HEIGHT_UNBOUNDED = -1;

    /**
     * Passed to ComponentFactory.createSpinner as the spinner's component name; public so other
     * code can match the spinner by this name.
     */
    public static final String ROOT_NUMBER_SPINNER_NAME = "rootNumberSpinner";

    private DescriptionContext model;

    private EnumRadioButtonGroup<RootSelectionType> rootTypeSelector;

    private MessageLabel recommendationLabel;

    private JSpinner rootNumberSpinner;

    private RootSearchOptionsPanel rootSearchOptions;


    /**
     * The frontend is taken from the model for both the superclass and initialize, which also
     * receives the localized panel title.
     */
    public GcRootOptionsPanel(DescriptionContext model) {
        super((FrontendContext) model.getFrontend());
        this.model = model;
        initialize((FrontendContext) model.getFrontend(), HeapWalkerMessages.getString("path.to.gc.root.title"));
    }

    @Override
    protected int getFixedWidth() {
        return ROOT_MIN_WIDTH_UNBOUNDED;
    }

    @Override
    protected int getFixedHeight() {
        return ROOT_MIN_HEIGHT_UNBOUNDED;
    }

    @Override
    protected void createControls() {
        super.createControls();
        recommendationLabel = new MessageLabel();
        recommendationLabel.setText(HeapWalkerMessages.getString("heap.walker.single.gc.root.recommendation.label"));
        // The spinner starts at 2, and bindEvents ties its enabled state to the MULTIPLE radio
        // button.
        rootNumberSpinner = ComponentFactory.createSpinner(3, 1, ROOT_NUMBER_SPINNER_NAME);
        rootNumberSpinner.setValue(2);
        rootTypeSelector = new EnumRadioButtonGroup<RootSelectionType>(RootSelectionType.values());
        // Passing true selects the path-to-root help texts in the embedded panel.
        rootSearchOptions = new RootSearchOptionsPanel(model, true);
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();
        // On resize the recommendation label is invalidated before refreshLayout, so its size is
        // computed again against the new width.
        addResizeListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent event) {
                recommendationLabel.invalidate();
                refreshLayout();
            }

        });
        SwingUtils.setEnabledRespectingDisabledAncestors(rootNumberSpinner, rootTypeSelector.getButton(RootSelectionType.MULTIPLE));
    }

    @Override
    protected JComponent buildContentPanel() {
        // One growing column with automatic wrapping, so each added component takes its own row
        // unless a constraint splits that row.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        // The label grows with the panel but is never narrower than 350, and a paragraph gap
        // follows it.
        panel.add(recommendationLabel, "growx, wmin 350, wrap para");

        rootTypeSelector.addRadioButtonTo(panel, RootSelectionType.SINGLE);
        // The MULTIPLE button, the spinner and the unit label share one row, which the unit
        // label's wrap ends.
        rootTypeSelector.addRadioButtonTo(panel, RootSelectionType.MULTIPLE, "|split");
        panel.add(rootNumberSpinner);
        panel.add(new JLabel(HeapWalkerMessages.getString("gc.roots.unit")), "wrap");
        rootTypeSelector.addRadioButtonTo(panel, RootSelectionType.ALL, "|wrap para");
        panel.add(rootSearchOptions, "growx");

        return panel;
    }

    /**
     * Maps the radio selection to a root count. SINGLE gives 1, MULTIPLE gives the spinner value
     * (2 unless changed), and ALL or no selection gives 0. For example, MULTIPLE with the spinner
     * at 5 returns 5.
     */
    public int getSelectedRootCount() {
        if (rootTypeSelector.isSelected(RootSelectionType.SINGLE)) {
            return 1;
        } else if (rootTypeSelector.isSelected(RootSelectionType.MULTIPLE)) {
            return (Integer) SwingLafUtils.getSpinnerValue(rootNumberSpinner);
        }
        return 0;
    }

    public boolean isClassesAsRoots() {
        return rootSearchOptions.isClassesAsRootsSelected();
    }

    public boolean isRemoveWeakReferenceTypes() {
        return rootSearchOptions.isRemoveWeakSelected();
    }

    @Override
    protected String getTooltip() {
        return HeapWalkerMessages.getString("select.options.for.path.to.root.analysis.label");
    }

    /**
     * Each choice shows its label through toString and its HTML help through describe. MULTIPLE
     * has no help text, so describe returns null for it.
     */
    public static enum RootSelectionType implements Describable {

        SINGLE(HeapWalkerMessages.getString("root.selection.type.single"), HeapWalkerMessages.getHtml("root.selection.type.single",
                "When searching for a memory leak, this option is appropriate in most cases because any path to a garbage collector root will prevent the instance from being garbage collected.")),
        MULTIPLE(HeapWalkerMessages.getString("root.selection.type.multiple"), null),
        ALL(HeapWalkerMessages.getString("root.selection.type.all"),
                HeapWalkerMessages.getHtml("root.selection.type.all", "<b>Not recommended</b>. This analysis takes much longer than the single root option and can use a lot of memory. "));

        private final String label;

        private final String description;

        private RootSelectionType(String label, String description) {
            this.label = label;
            this.description = description;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public String describe() {
            return description;
        }

    }

    /**
     * The labels are refreshed before the owner view, so the view shows the reference types of the
     * section selected now rather than the one current when the panel was built. Deactivation only
     * reaches the superclass.
     */
    @Override
    public void onActivated(boolean active) {
        if (active) {
            rootSearchOptions.refreshLabels();
            getOwnerView().refresh();
        }
        super.onActivated(active);
    }

}
