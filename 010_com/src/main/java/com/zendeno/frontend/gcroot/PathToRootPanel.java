/*
 * Dialog that asks how many garbage collector roots a path-to-root analysis should find and which
 * search options it uses. The overrides build the widgets, wire resize handling and the spinner's
 * enabled state, and lay everything out in one MigLayout column. Callers read the choices through
 * selectedRootCount, isStopAtClasses and isRemoveWeakReferences, the last two passed through from
 * the embedded SearchOptionsPanel.
 */
package com.zendeno.frontend.gcroot;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.OptionGroup;
import com.welneria.framework.gui.SpinnerFactory;
import com.welneria.framework.gui.WrappingLabel;
import com.welneria.framework.util.DescribedOption;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.views.common.dialogs.DialogBase;
import com.zendeno.frontend.views.heapwalker.HeapWalker;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class PathToRootPanel extends DialogBase {
    private static final int NO_MIN_DEPTH = -1;
    private static final int NO_MAX_DEPTH = -1;
    /**
     * Passed to SpinnerFactory as the spinner's component name.
     */
    public static final String ROOT_NUMBER_SPINNER_NAME = "rootNumberSpinner";
    private HeapWalker heapWalker;

    private OptionGroup<RootSelectionType> rootSelector;
    private WrappingLabel recommendationLabel;
    private JSpinner rootNumberSpinner;
    private SearchOptionsPanel searchOptions;

    public PathToRootPanel(HeapWalker owner) {
        super((Frontend) owner.getOwnerWindow());
        heapWalker = owner;
        initialize((Frontend) owner.getOwnerWindow(), HeapWalkerMessages.getString("path.to.gc.root.title"));
    }

    /**
     * Maps the chosen option to a root count: 1 for SINGLE, the spinner's value read through
     * GuiUtils.commitAndGetValue for MULTIPLE, and 0 for ALL or when no option is selected.
     */
    public int selectedRootCount() {
        if (rootSelector.isSelected(RootSelectionType.SINGLE)) {
            return 1;
        }
        if (rootSelector.isSelected(RootSelectionType.MULTIPLE)) {
            // The cast assumes the spinner model holds Integer values.
            return (Integer) GuiUtils.commitAndGetValue(rootNumberSpinner);
        }
        return 0;
    }

    public boolean isStopAtClasses() {
        return searchOptions.isClassesAsRoots();
    }

    public boolean isRemoveWeakReferences() {
        return searchOptions.isRemoveWeakReferences();
    }

    @Override
    protected int getInitialWidth() {
        // The -1 constants are returned unchanged as the initial width and height.
        return NO_MIN_DEPTH;
    }

    @Override
    protected int getInitialHeight() {
        return NO_MAX_DEPTH;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        recommendationLabel = new WrappingLabel();
        recommendationLabel.setText(HeapWalkerMessages.getString("heap.walker.single.gc.root.recommendation.label"));

        rootNumberSpinner = SpinnerFactory.createSpinner(3, 1, ROOT_NUMBER_SPINNER_NAME);
        // Starts at 2, so choosing MULTIPLE without touching the spinner asks for two roots.
        rootNumberSpinner.setValue(2);

        rootSelector = new OptionGroup<RootSelectionType>(RootSelectionType.values());
        // Passing true selects the path-to-root wording for the panel's help texts.
        searchOptions = new SearchOptionsPanel(heapWalker, true);
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();
        // Invalidating the wrapping label before updateSize lets its layout be recomputed for the
        // new dialog width.
        addDialogComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                recommendationLabel.invalidate();
                updateSize();
            }
        });

        // Links the spinner's enabled state to the MULTIPLE option button through GuiUtils.
        GuiUtils.setEnabledRespectingParent(rootNumberSpinner, rootSelector.getButton(RootSelectionType.MULTIPLE));
    }

    @Override
    protected JComponent createContentPanel() {
        // With "wrap" each added component starts its own row unless a constraint splits the row.
        JPanel dialogPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        // wmin 350 keeps the wrapping label at least 350 pixels wide, and "wrap para" adds a
        // paragraph gap below it.
        dialogPanel.add(recommendationLabel, "growx, wmin 350, wrap para");

        rootSelector.addButton(dialogPanel, RootSelectionType.SINGLE);
        // "|split" lets the MULTIPLE button share its row with the spinner and the unit label, and
        // the label's "wrap" ends that row.
        rootSelector.addButton(dialogPanel, RootSelectionType.MULTIPLE, "|split");
        dialogPanel.add(rootNumberSpinner);
        dialogPanel.add(new JLabel(HeapWalkerMessages.getString("gc.roots.unit")), "wrap");

        rootSelector.addButton(dialogPanel, RootSelectionType.ALL, "|wrap para");
        dialogPanel.add(searchOptions, "growx");
        return dialogPanel;
    }

    @Override
    protected String getHeaderText() {
        return HeapWalkerMessages.getString("select.options.for.path.to.root.analysis.label");
    }

    @Override
    public void showDialog(boolean opening) {
        // Only when opening, the summary is rebuilt from the current snapshot's reference settings
        // and the frontend status is updated before the base class shows the dialog.
        if (opening) {
            searchOptions.refreshSummary();
            getFrontend().updateStatus();
        }
        super.showDialog(opening);
    }

    /**
     * Each option carries a message label, returned by toString, and an optional description;
     * MULTIPLE has a null description.
     */
    public enum RootSelectionType implements DescribedOption {
        SINGLE(HeapWalkerMessages.getString("root.selection.type.single"),
               HeapWalkerMessages.getText("root.selection.type.single",
                   "When searching for a memory leak, this option is appropriate in most cases because any path to a garbage collector root will prevent the instance from being garbage collected.")),
        MULTIPLE(HeapWalkerMessages.getString("root.selection.type.multiple"), null),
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
