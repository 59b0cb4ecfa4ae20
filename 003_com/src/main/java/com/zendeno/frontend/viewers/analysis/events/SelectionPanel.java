/*
 * Shows details for the rows selected in a subclass's table by switching among three cards. The
 * no-selection card holds a message, the single-selection card holds a list, and the
 * multiple-selection card holds a type drop-down and detail panels. updateSelection picks the card
 * from the number of selected table rows. For several rows, the selected key decides which detail
 * panel is shown; each panel is created on first use, cached per key in a map and shown through a
 * second card layout inside an overlay that can display a no-data message. Subclasses call
 * setupComponents, which creates components before binding listeners and laying them out.
 */
package com.zendeno.frontend.viewers.analysis.events;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.GuiColors;
import com.welneria.framework.gui.view.SubView;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.viewers.analysis.SelectionList;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.CardLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * This abstract base class holds common functionality for views that display the selected methods or events as lists and
 * allow showing different calltrees or histograms for these
 */
public abstract class SelectionPanel<M extends Enum<M>, K extends SelectionKey> extends JPanel implements SubView {
    /**
     * Name given to the drop-down component so that other code can find it by name.
     */
    public static final String selectionTypeDropDownName = "selectionTypeDropDown";
    private static final Icon selectedNodeIcon = DialogUtil.loadIcon("selected_node.svg");

    private static final String NO_SELECTION_CARD = "noSelection";
    private static final String SINGLE_SELECTION_CARD = "singleSelection";
    private static final String MULTIPLE_SELECTION_CARD = "multipleSelection";
    private CardLayout cardLayout;
    private SelectionList contentSwitcher;

    private EnumComboBox<M> selectionTypeCombo;

    /**
     * Filled lazily: each key gets one detail panel, created the first time it is displayed and
     * reused afterwards.
     */
    private Map<K, DetailPanel> detailsByKey;
    private CardLayout detailCardLayout;
    private JPanel detailsPanel;
    /**
     * Last panel chosen by showDetailForSelection; null until a detail has been shown.
     */
    private DetailPanel currentDetail;
    private DefaultOverlayable overlayPane;
    /**
     * Text shown over the details when the current detail is empty; its wording depends on whether
     * CPU data was recorded.
     */
    private JLabel noCpuDataLabel;

    public interface SelectionListener {

    }

    protected void setupComponents() {
        // Creation must come first because the listener binding and the layout both use the combo
        // box, details panel and overlay created here.
        createComponents();
        bindSelectionListener();
        layoutComponents();
    }

    private static JPanel createTransparentPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        return panel;
    }

    @Override
    public void activate() {
    }

    @Override
    public boolean isClosable() {
        return false;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public boolean isDetachable() {
        return false;
    }

    @Override
    public Icon getIcon(boolean selected) {
        return selectedNodeIcon;
    }

    @Override
    public String getTitle() {
        return ProbeMessages.getString("selection.label");
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * @return the table whose selected rows are shown
     */
    protected abstract JTable getTable();

    /**
     * @return the session
     */
    protected abstract FrontendSession getSessionView();

    /**
     * @return the class for the different entities that populate the drop down selection list.
     */
    protected abstract Class<M> getEnumClass();

    protected M getDefaultSelectionType() {
        // Returns whatever the combo box currently holds, so createComponents must already have
        // run.
        return selectionTypeCombo.getSelection();
    }

    /**
     * Create the components for this view
     */
    protected void createComponents() {
        detailsByKey = new HashMap<>();

        cardLayout = new CardLayout();

        contentSwitcher = new SelectionList(getSessionView());

        // Every constant of the subclass's enum becomes a drop-down entry.
        selectionTypeCombo = new EnumComboBox<>(getEnumClass().getEnumConstants());

        selectionTypeCombo.setName(selectionTypeDropDownName);

        M initialSelectionType = getInitialSelectionType();

        // A null initial type, the default here, leaves the combo box on its own default
        // selection.
        if (initialSelectionType != null) {
            selectionTypeCombo.setSelection(initialSelectionType);
        }

        detailsPanel = createTransparentPanel();
        detailCardLayout = new CardLayout();
        overlayPane = new DefaultOverlayable(detailsPanel);
        overlayPane.setOpaque(false);

        noCpuDataLabel = new JLabel();
        noCpuDataLabel.setEnabled(false);
        overlayPane.addOverlayComponent(noCpuDataLabel, SwingConstants.CENTER);

        // The overlay starts hidden; refreshOverlay decides later whether it is shown.
        overlayPane.setOverlayVisible(false);
    }

    protected M getInitialSelectionType() {
        return null;
    }

    protected boolean showsSelectionDropDown() {
        return true;
    }

    /**
     * Layout components for this view
     */
    protected void layoutComponents() {
        setLayout(cardLayout);
        setOpaque(false);

        add(createNoSelectionPanel(), NO_SELECTION_CARD);
        add(createSingleSelectionPanel(), SINGLE_SELECTION_CARD);

        detailsPanel.setLayout(detailCardLayout);
        JPanel multipleSelectionPanel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));
        multipleSelectionPanel.setOpaque(false);

        // With the split constraint, any extra components from subclasses share the drop-down's
        // row; the overlay then starts a new row and takes the remaining height.
        if (showsSelectionDropDown()) {
            multipleSelectionPanel.add(selectionTypeCombo, "split");
        }

        addExtraComponents(multipleSelectionPanel);

        multipleSelectionPanel.add(overlayPane, "newline, grow, pushy");
        add(multipleSelectionPanel, MULTIPLE_SELECTION_CARD);
    }

    protected void addExtraComponents(JPanel multipleSelectionPanel) {
    }

    protected abstract boolean allowsMultipleSelection();

    protected abstract ListModel<Object> getListModel();

    /**
     * Bind listener for selection changes
     */
    protected void bindSelectionListener() {
        selectionTypeCombo.addSelectionListener(e -> {
            // Changing the type in the drop-down shows the detail for the new key and applies the
            // multiple-selection state again.
            showDetailForSelection();
        });
    }

    private JPanel createNoSelectionPanel() {
        JPanel noSelectionPanel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[grow]"));
        noSelectionPanel.setBackground(GuiColors.getPanelBackground());
        // The message depends on whether the subclass allows selecting several rows.
        JLabel noEventSelectedLabel = new JLabel(allowsMultipleSelection() ?
                ProbeMessages.getString("no.event.selected.with.multiple.label") : ProbeMessages.getString("no.event.selected.label"));
        noEventSelectedLabel.setVerticalAlignment(JLabel.CENTER);
        noEventSelectedLabel.setHorizontalAlignment(JLabel.CENTER);
        noSelectionPanel.add(noEventSelectedLabel, "grow");
        noSelectionPanel.add(contentSwitcher.getComponent(), "grow");
        return noSelectionPanel;
    }

    private JPanel createSingleSelectionPanel() {
        JPanel singleSelectedNodePanel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][grow]"));
        singleSelectedNodePanel.setBackground(GuiColors.getPanelBackground());
        singleSelectedNodePanel.add(new JLabel(ProbeMessages.getString("stack.trace.label")), "gapleft 5");
        singleSelectedNodePanel.add(contentSwitcher.getComponent(), "grow");
        return singleSelectedNodePanel;
    }

    private void showMultipleSelection(boolean setProgrammatically) {
        showCard(MULTIPLE_SELECTION_CARD);

        // On the first multiple selection no detail panel exists yet. showDetailForSelection
        // creates one and calls back into this method; by then the panel count is one, so the
        // nested call does not recurse again, and the state is applied once in each call.
        if (detailsPanel.getComponentCount() == 0) {
            showDetailForSelection();
        }

        DetailPanel currentDetail = getCurrentDetail();

        applyDetailState(currentDetail, setProgrammatically);
    }

    protected void applyDetailState(DetailPanel currentDetail, boolean setProgrammatically) {
        // Subclasses may override this to apply more state; the flag comes from the caller or,
        // when reached through showDetailForSelection, from shouldAutoSelect.
        currentDetail.setActive(setProgrammatically);
    }

    public void refreshOverlay() {
        // Relies on a detail already existing for the selected key, since getCurrentDetail only
        // reads the cache.
        boolean cpuRecorded = getSessionView().getRecordingState().isCpuRecorded();

        noCpuDataLabel.setText(cpuRecorded ? CommonMessages.getString("no.cpu.data.recorded.label") : CommonMessages.getString("enable.cpu.recording.for.data.label"));

        boolean empty = getCurrentDetail().isEmpty();

        if (empty) {
            overlayPane.setOverlayVisible(false);
        }

        // The overlay ends up visible exactly when the current detail reports it is empty.
        overlayPane.setOverlayVisible(empty);
    }

    private DetailPanel getCurrentDetail() {
        return detailsByKey.get(getSelectedKey());
    }

    private void showCard(String card) {
        cardLayout.show(this, card);
    }

    protected void showDetailForSelection() {
        K selectedKey = getSelectedKey();

        // The key's card name is the name under which createDetailFor registers the panel, so the
        // show call below finds the card it just added.
        currentDetail = detailsByKey.computeIfAbsent(selectedKey, this::createDetailFor);

        detailCardLayout.show(detailsPanel, selectedKey.getCardName());

        // Unlike updateSelection, this path always passes shouldAutoSelect, which returns true
        // unless a subclass overrides it.
        showMultipleSelection(shouldAutoSelect());
    }

    protected boolean shouldAutoSelect() {
        return true;
    }

    protected abstract K getSelectedKey();

    private DetailPanel createDetailFor(K key) {
        DetailPanel detail = createDetail(key);

        // Registering the component under the key's card name lets detailCardLayout switch to it
        // later.
        detailsPanel.add(detail.getComponent(), key.getCardName());

        return detail;
    }

    protected abstract DetailPanel createDetail(K selectedKey);

    /**
     * Executes the given Runnable. If at least one row is selected and the selection would change as a result of
     * execution, it is automatically restored.
     */
    public void runPreservingSelection(Runnable runnable) {
        // The list index is captured before running so it can be applied again afterwards.
        int selectionIndex = contentSwitcher.getSelectedIndex();
        runnable.run();
        if (getTable().getSelectedRowCount() > 0) {
            // The index is restored only if the table still has selected rows and the old index is
            // below the new list model's size; for example, index 4 is dropped when the model now
            // holds four entries.
            if (selectionIndex < contentSwitcher.getModel().getSize()) {
                contentSwitcher.setSelectedIndex(selectionIndex);
            }
        }
    }

    public void updateSelection(boolean setProgrammatically) {
        int[] rows = getTable().getSelectedRows();
        // Zero or one selected row also refreshes the session's views; several rows only switch to
        // the multiple-selection card.
        if (rows.length == 0) {
            // No rows selected
            showCard(NO_SELECTION_CARD);
            refreshSessionView();
        } else if (rows.length > 1) {
            // Multiple rows selected: Show detail
            showMultipleSelection(setProgrammatically);
        } else {
            // Only one row selected: Show trace for that event
            showSingleSelection();
            refreshSessionView();
        }
    }

    private void showSingleSelection() {
        // The list model is fetched from the subclass on every single selection so it follows the
        // newly selected row.
        contentSwitcher.setModel(getListModel());
        showCard(SINGLE_SELECTION_CARD);
    }

    @Override
    public void focusDefaultComponent() {
        // Focus goes to the list when it is on screen; otherwise transferFocus moves focus from
        // the current detail's component to the next focusable one.
        if (contentSwitcher.isShowing()) {
            contentSwitcher.requestFocus();
        } else if (currentDetail != null) {
            currentDetail.getComponent().transferFocus();
        }
    }

    protected void forEachDetail(Consumer<DetailPanel> consumer) {
        for (DetailPanel detail : detailsByKey.values()) {
            consumer.accept(detail);
        }
    }

    public void refreshAllDetails() {
        // Calls dispose on every cached detail; the map keeps its entries, so later selections
        // reuse these same panel objects.
        forEachDetail(DetailPanel::dispose);
    }

    protected DetailPanel getCurrentDetailView() {
        return currentDetail;
    }

    @Override
    public Collection<? extends SubView> getChildViews() {
        return null;
    }

    private void refreshSessionView() {
        getSessionView().refreshViews();
    }
}
