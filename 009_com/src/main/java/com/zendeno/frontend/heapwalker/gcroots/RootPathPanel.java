/*
 * A modal options dialog for the path-to-GC-root analysis. It lets the user pick one root, a
 * chosen number of roots or all roots, and it embeds PathSearchOptionsPanel for the weak-reference
 * and class-root options. The caller reads the choices back through getRootCount, isStopAtClasses
 * and isRemoveWeakReferences. The dialog base class supplies the lifecycle hooks overridden here
 * (createComponents, addListeners, createContent, header text and size); the option text is
 * refreshed each time the dialog is shown.
 */
package com.zendeno.frontend.heapwalker.gcroots;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.WrappingLabel;
import com.welneria.framework.util.Describable;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.selection.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.shared.dialogs.TargetDialog;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class RootPathPanel extends TargetDialog {
    /**
     * A value of -1 from getFixedWidth and getFixedHeight is the "not fixed" answer handed back to
     * the dialog base class.
     */
    private static final int NO_FIXED_WIDTH = -1;
    private static final int NO_FIXED_HEIGHT = -1;

    public static final String ROOT_NUMBER_SPINNER_NAME = "rootNumberSpinner";

    private HeapWalkerView heapWalker;
    private RadioButtonGroup<RootSelectionType> selectionType;
    private WrappingLabel recommendationLabel;
    private JSpinner rootCountSpinner;
    private PathSearchOptionsPanel optionsPanel;

    public RootPathPanel(HeapWalkerView heapWalker) {
        super((FrontendFrame)heapWalker.getFrame());
        // heapWalker is set before init is called; createComponents passes it to
        // PathSearchOptionsPanel, whose constructor reads the current snapshot straight away.
        this.heapWalker = heapWalker;
        init((FrontendFrame)heapWalker.getFrame(), HeapWalkerMessages.getString("path.to.gc.root.title"));
    }

    /**
     * Maps the radio choice to a count: SINGLE gives 1 and MULTIPLE gives the spinner value. ALL,
     * or no selection, gives 0, which stands for "every root".
     */
    public int getRootCount() {
        if (selectionType.isSelected(RootSelectionType.SINGLE)) {
            return 1;
        }

        if (selectionType.isSelected(RootSelectionType.MULTIPLE)) {
            // The spinner value is read through EdtRunner and cast to Integer, so the spinner
            // model must hold Integer values.
            return (Integer) EdtRunner.getSpinnerValue(rootCountSpinner);
        }

        return 0;
    }

    public boolean isStopAtClasses() {
        return optionsPanel.isClassesAsRoots();
    }

    public boolean isRemoveWeakReferences() {
        return optionsPanel.isRemoveWeakReferences();
    }

    @Override
    protected int getFixedWidth() {
        return NO_FIXED_WIDTH;
    }

    @Override
    protected int getFixedHeight() {
        return NO_FIXED_HEIGHT;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        recommendationLabel = new WrappingLabel();
        recommendationLabel.setText(HeapWalkerMessages.getString("heap.walker.single.gc.root.recommendation.label"));
        rootCountSpinner = ComponentFactory.createSpinner(3, 1, ROOT_NUMBER_SPINNER_NAME);
        // The spinner starts at 2, so choosing MULTIPLE without editing it asks for two roots.
        rootCountSpinner.setValue(2);

        selectionType = new RadioButtonGroup<>(RootSelectionType.values());

        // true selects the path-to-root wording of the help texts.
        optionsPanel = new PathSearchOptionsPanel(heapWalker, true);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        addResizeListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent componentEvent) {
                // Invalidating the wrapping label before updateSize lets it reflow its text to the
                // new width, so the dialog can grow or shrink in height.
                recommendationLabel.invalidate();
                RootPathPanel.this.updateSize();
            }
        });

        // Ties the spinner to the MULTIPLE radio button.
        EdtRunner.bindToToggle(rootCountSpinner, selectionType.getButton(RootSelectionType.MULTIPLE));
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(recommendationLabel, "growx, wmin 350, wrap para");
        selectionType.addButton(panel, RootSelectionType.SINGLE);
        // "|split" places the MULTIPLE button, the spinner and the unit label on one row; the
        // "wrap" after the unit label ends that row.
        selectionType.addButton(panel, RootSelectionType.MULTIPLE, "|split");
        panel.add(rootCountSpinner);
        panel.add(new JLabel(HeapWalkerMessages.getString("gc.roots.unit")), "wrap");
        selectionType.addButton(panel, RootSelectionType.ALL, "|wrap para");
        panel.add(optionsPanel, "growx");

        return panel;
    }

    @Override
    protected String getHeaderText() {
        return HeapWalkerMessages.getString("select.options.for.path.to.root.analysis.label");
    }

    @Override
    public void setDialogVisible(boolean isVisible) {
        if (isVisible) {
            // Refreshes the reference-type text before each showing, since the current snapshot
            // may differ from the one used the last time the dialog opened.
            optionsPanel.updateText();
            getOwnerFrame().updateActions();
        }
        super.setDialogVisible(isVisible);
    }

    /**
     * The three root-selection choices; toString supplies the visible label and getDescription
     * supplies the help text. MULTIPLE has no help text (null).
     */
    public static enum RootSelectionType implements Describable {
        SINGLE(HeapWalkerMessages.getString("root.selection.type.single"),
            HeapWalkerMessages.getText("root.selection.type.single",
                "When searching for a memory leak, this option is appropriate in most cases because any path to a garbage collector root will prevent the instance from being garbage collected.")),
        MULTIPLE(HeapWalkerMessages.getString("root.selection.type.multiple"), null ),
        ALL(HeapWalkerMessages.getString("root.selection.type.all"),
            HeapWalkerMessages.getText("root.selection.type.all",
                "<b>Not recommended</b>. This analysis takes much longer than the single root option and can use a lot of memory. "));

        private final String label;
        private final String description;

        RootSelectionType(String label, String description) {
            this.label = label;
            this.description = description;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }
}
