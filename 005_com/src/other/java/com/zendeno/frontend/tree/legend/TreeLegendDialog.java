/*
 * Non-modal utility window that shows a legend as a property table. The constructor creates the
 * table and its LegendTreeView, runs the base initialize, and then hides both the OK and Cancel
 * buttons. updateLegend is the entry point. A different legend object rebuilds the model from each
 * builder's entries, sorted within each group. The same object only swaps the highlight set and
 * refreshes the rows. The current legend is compared by identity, so a new instance always causes
 * a rebuild even if its contents are equal.
 */
package com.zendeno.frontend.tree.legend;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WindowBoundsStore;
import com.welneria.framework.gui.property2.PropertyValueTable;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.ManagedWindow;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TreeLegendDialog extends ManagedWindow {

    /**
     * Default size in pixels, used when no stored bounds apply.
     */
    private static final int WIDTH = 450;
    private static final int HEIGHT = 600;

    private PropertyValueTable legendTree;
    private LegendTreeView legendView;
    private Legend currentModel;

    public TreeLegendDialog(ActiveViewHolder viewHolder) {
        super(viewHolder);
        initComponents();
        initialize();
        configureButtons();
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel();
        // One growing column: the legend view fills the growing first row and the hint label sits
        // in the second.
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow][]"));
        panel.add(legendView, "grow");

        JLabel nonModalText = new JLabel(com.zendeno.frontend.FrontendMessages.getMessage("dialog.non.modal.label"));
        // Disabled so the label is drawn greyed out, as a hint rather than a control.
        nonModalText.setEnabled(false);
        panel.add(nonModalText);
        return panel;
    }

    @Override
    protected String getDialogTitle() {
        return com.zendeno.frontend.FrontendMessages.getMessage("tree.legend.title");
    }

    @Override
    protected int getDefaultWidth() {
        return WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return HEIGHT;
    }

    @Override
    protected String getHelpTopic() {
        return "TreeLegendDialog";
    }

    @Override
    protected WindowBoundsStore.PlacementMode getLayoutStyle() {
        return WindowBoundsStore.PlacementMode.OFFSET;
    }

    private void initComponents() {
        legendTree = new PropertyValueTable();
        legendView = new LegendTreeView(legendTree);
    }

    private void configureButtons() {
        // The OK button still gets the close text, but both buttons end up hidden, so the window
        // is closed through its frame.
        setModalMode(false);
        getOkButton().setText(FrontendMessages.getMessage("close.action"));
        getCancelButton().setVisible(false);
        getOkButton().setVisible(false);
    }

    @Override
    protected Window.Type getWindowType() {
        return Window.Type.UTILITY;
    }

    public void updateLegend(Legend legend, Set<Object> highlightObjects) {
        // a different legend rebuilds the table, the same legend only refreshes the highlighting
        boolean legendChanged = currentModel != legend;
        if (legendChanged) {
            // A null legend leaves this list empty, so the table is cleared and currentModel
            // becomes null.
            List<LegendProperty> properties = new ArrayList<>();
            if (legend != null) {
                for (LegendBuilder legendBuilder : legend.getBuilders()) {
                    List<LegendProperty> groupProperties = new ArrayList<>();
                    for (LegendEntry entry : legendBuilder.getEntries()) {
                        LegendProperty legendProperty = new LegendProperty(entry, legendBuilder);
                        groupProperties.add(legendProperty);
                    }
                    // Sorting uses LegendProperty.compareTo, so entry order applies within each
                    // builder, while the builders keep the sequence returned by getBuilders.
                    Collections.sort(groupProperties);
                    properties.addAll(groupProperties);
                }
            }
            LegendTableModel model = new LegendTableModel(properties);
            legendTree.setModel(model);
            legendTree.expandAll();
            legendTree.repaintEditor();
            // Recorded only after the new model is installed, so the next call with the same
            // legend takes the refresh-only branch.
            currentModel = legend;
            legendTree.scrollRectToVisible(SwingUtils.EMPTY_RECTANGLE);
        }

        // With a null legend there is nothing to highlight, and the model is not touched.
        if (legend != null) {
            LegendTableModel model = (LegendTableModel) legendTree.getModel();
            model.setHighlightedObjects(highlightObjects);
            // After a rebuild the new model has just been installed and repainted, so only an
            // unchanged legend needs the update event. For example, with 5 rows it covers rows 0
            // through 4.
            if (!legendChanged) {
                model.fireTableRowsUpdated(0, model.getRowCount() - 1);
            }
        }
    }

}
