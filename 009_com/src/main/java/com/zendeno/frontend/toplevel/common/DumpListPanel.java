/*
 * Shows a list of dumps of type T with new items inserted at the top, lets the user relabel or
 * remove them, and requests new dumps from the data source. startDump sends the dump command and,
 * when stacks are recorded, places a timeline bookmark; onDumpReceived then adds the returned
 * items on the event thread and links that bookmark to the first item, so removing the item later
 * removes its bookmark. A DumpListHost supplies the frontend and the dump button and is told about
 * selection changes, new dumps and an emptied list. Subclasses supply titles, the item class, and
 * the dump command and result type.
 */
package com.zendeno.frontend.toplevel.common;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.InputDialog;
import com.welneria.framework.gui.lists.ListRenderer;
import com.welneria.framework.gui.lists.StyledListRenderer;
import com.welneria.framework.gui.panels.actions.EditAction;
import com.welneria.framework.gui.panels.actions.RemoveAction;
import com.welneria.framework.gui.panels.editing.EditableListPanel;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.heap.BookmarkType;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.core.heap.DumpInfo;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.requests.BooleanRequest;
import com.zendeno.core.source.results.ItemListResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.base.view.TimeFormatter;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

public abstract class DumpListPanel<T extends DumpInfo> extends EditableListPanel<T> {
    public static final String DUMPS = "dumps";

    private static final Dimension PREFERRED_SIZE = new Dimension(10, 10);

    private DumpListHost<T> host;

    /**
     * Stacks flag of the last startDump call; onDumpReceived passes it as the queue flag of
     * addItems and uses it to decide whether to link the pending bookmark.
     */
    private boolean recordStacks;
    /**
     * Bookmark placed by the last startDump with stacks, held until a non-empty result arrives and
     * then moved into pendingRecordings.
     */
    private TimelineMarker pendingRecording;
    /**
     * Maps a received dump to the bookmark placed for it, so itemsRemoved can take that bookmark
     * out of the session again.
     */
    private Map<T, TimelineMarker> pendingRecordings;

    private InfiniteProgressPanel progressPanel;

    // abstract methods

    public abstract String getTitle();
    public abstract String getDescription();
    protected abstract String getEditDialogTitle();
    protected abstract Class<T> getItemClass();
    protected abstract String getHeaderLabel();
    protected abstract BookmarkType getDumpKind();
    protected abstract CommandType getDumpOperation();
    protected abstract Class<? extends ItemListResult<T>> getDumpCallback();

    public DumpListPanel(DumpListHost<T> host) {
        super(host.getFrontend());
        this.host = host;
    }

    @Override
    public EditAction getEditAction() { return super.getEditAction(); }

    /**
     * Each item is inserted at index 0, so a batch lands at the top in reverse order: adding [a,
     * b] to [x] gives [b, a, x]. The old selection is read first because insertion shifts every
     * index.
     */
    public void addItems(List<T> items, boolean queue) {
        int variableId = getSelectedIndex();
        int[] i = getSelectedIndices();
        boolean empty = getItemCount() == 0;
        for (DumpInfo item : items) {
            insertItem((T) item, 0);
        }
        adjustSelection(items, queue, variableId, i);
        // Selects row 0 once more after adjustSelection when a non-queued batch went into a
        // previously empty list.
        if (!queue && empty) {
            selectIndex(0, true);
        }
    }

    /**
     * Selects the top row for queued batches or when nothing was selected; otherwise shifts the
     * selection down by the batch size so the same item stays selected, e.g. row 2 before adding 3
     * items becomes row 5.
     */
    protected void adjustSelection(List<T> items, boolean queue, int variableId, int[] i) {
        if (queue) {
            selectIndex(0, true);
        } else if (variableId >= 0) {
            selectIndex(variableId + items.size(), true);
        } else {
            selectIndex(0, true);
        }
    }

    /**
     * @return the sublist of items selected by the user.
     */
    public List<T> getSelectedItems() {
        List<T> selected = new ArrayList<>();
        List<T> all  = getItems();
        for (int i : getSelectedIndices()) {
            selected.add(all.get(i));
        }
        return selected;
    }

    // UI Setup

    @Override
    protected void setupComponents() {
        super.setupComponents();

        // onDumpReceived, itemsRemoved and allItemsRemoved all use this map, so setupComponents
        // must run before any of them.
        pendingRecordings = new HashMap<>();
        installSelectionModel(new DefaultListSelectionModel() {
            {
                setSelectionMode(MULTIPLE_INTERVAL_SELECTION);
            }

            // keeps at least one item selected
            @Override
            public void removeSelectionInterval(int index0, int index1) {
                // Ignores deselection requests unless more than one index is selected, so the last
                // selected row stays selected.
                if (getSelectedIndices().length > 1) {
                    super.removeSelectionInterval(index0, index1);
                }
            }
        });

        progressPanel = new InfiniteProgressPanel() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(20, 20);
            }
        };
        // The spinner starts stopped and hidden; startProgress shows it, and onDumpReceived hides
        // it again once a non-empty result arrives.
        progressPanel.stop();
        progressPanel.setVisible(false);
    }

    @Override
    protected String getListKey() {
        return DUMPS;
    }

    @Override
    protected void updateActionStates() {
        super.updateActionStates();
        // Relabeling handles one item at a time, so edit is enabled only for a single selection.
        getEditAction().setEnabled(getSelectedIndices().length == 1);
    }

    @Override
    protected boolean hasEditAction() {
        return true;
    }

    @Override
    protected String getPanelTitle() {
        return getTitle();
    }

    @Override
    protected String getPanelDescription() {
        return getDescription();
    }

    @Override
    protected ListRenderer createCellRenderer() {
        return new DumpCellRenderer();
    }

    @Override
    protected boolean hasMoveActions() {
        return false;
    }

    @Override
    protected boolean hasAddAction() {
        return false;
    }

    @Override
    protected boolean hasCopyAction() {
        return false;
    }

    @Override
    public RemoveAction getRemoveAction() {
        return super.getRemoveAction();
    }

    // Overrides: JComponent methods

    @Override
    public Dimension getPreferredSize() {
        return PREFERRED_SIZE;
    }

    // Overrides: ListSelectionListener methods

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);

        // The index is clamped to the last item; no selection (-1) or an empty list both leave
        // dump null, and the host then receives null.
        int index = getSelectedIndex();
        T dump = null;

        List<T> list = getItems();
        index = Math.min(list.size() - 1, index);
        if (index >= 0) {
            dump = list.get(index);
        }

        host.onSelectionChanged(dump);
    }

    // Editing

    @Override
    protected void editSelectedItem() {
        T dump = (T) getSelectedItem();
        if (dump == null) {
            return;
        }

        String oldLabel = dump.getLabel();
        InputDialog editor = (InputDialog) new InputDialog(host.getFrontend().getOwnerWindow()).setTitle(CommonViewsMessages.getString("edit.label.title")).setMessage(getEditDialogTitle());
        String newLabel = ((InputDialog) editor.setInitialValue(oldLabel)).showDialog();
        // A cancelled dialog returns null and an unchanged label does nothing; only a real change
        // is written to the item and redrawn.
        if (newLabel != null && !newLabel.equals(oldLabel)) {
            dump.setLabel(newLabel);
            updateItem(dump);
        }
    }

    @Override
    public void modified() {
        super.modified();
        // Once the last item has gone, the main frame's actions are refreshed and the host reloads
        // its view.
        if (getItemCount() == 0) {
            ((FrontendFrame)host.getFrontend().getMainFrame()).refreshActions();
            host.reload();
        }
    }

    // Support from outside

    public void startProgress() {
        progressPanel.start();
        progressPanel.setVisible(true);
    }

    // Label provider

    private class DumpCellRenderer extends StyledListRenderer {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            clearStyleRanges();
            // Each row shows the dump time minus the data source's start time, plus the label in
            // brackets when it is not blank.
            T item = getItemClass().cast(value);

            StringBuilder sb = new StringBuilder();
            sb.append(FrontendMessages.getMessage("at.0.time.label", new Object[]{TimeFormatter.format(item.getTime() - ((FrontendFrame)host.getFrontend().getContainer().getMainFrame()).getDataSource().getStartTime(), true, TimeFormatter.Unit.MICROSECONDS)}));
            String label = item.getLabel();
            if (!label.isBlank()) {
                sb.append(" [").append(label).append("]");
            }
            StyledLabelBuilder.setStyledText(this, sb.toString());
        }
    }

    // dump support

    public Component createToolbar() {
        JPanel panel = new JPanel(new MigLayout("insets 5, fillx", "[]unrel:push[][]para[]0[]0[]0[]", "[]"));
        panel.add(new JLabel(getHeaderLabel()), "gapright 5");
        panel.add(progressPanel);
        panel.add(host.getDumpPanel().createButton(false));
        addActions(panel);

        return panel;
    }

    protected void addActions(JPanel panel) {
        panel.add(getEditAction().createButton(false));
        panel.add(getRemoveAction().createButton(false));
    }

    public void startDump(boolean stacks) {
        FrontendFrame f = (FrontendFrame) host.getFrontend().getMainFrame();
        // Runs before the request is sent so the host can prepare for the incoming dump.
        host.beforeNewDump();

        // The stacks flag travels with the request as a BooleanRequest, and the result arrives
        // through onDumpReceived.
        f.getDataSource().execute(getDumpOperation(), new BooleanRequest(stacks), getDumpCallback(), this::onDumpReceived);
        recordStacks = stacks;

        if (stacks) {
            SessionPanel session = f.getSessionPanel();
            // The bookmark is placed at the session's current time when the dump is requested,
            // with this panel passed as its source, and waits in pendingRecording until the result
            // comes in.
            pendingRecording = new TimelineMarker(getDumpKind(), session.getCurrentTime());
            session.addBookmark(pendingRecording, this);
        }
    }

    private void onDumpReceived(ItemListResult<T> telemetry) {
        // An empty result is dropped without touching the list, and the progress panel keeps its
        // current state.
        if (telemetry.getItems().isEmpty()) {
            return;
        }

        // invokeLater moves the list and progress updates onto the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            if (progressPanel.isVisible()) {
                progressPanel.stop();
                progressPanel.setVisible(false);
            }

            host.dataReceived();

            List<T> heapDumps = telemetry.getItems();
            addItems(heapDumps, recordStacks);
            if (recordStacks) {
                if (pendingRecording != null && !heapDumps.isEmpty()) {
                    // The bookmark is linked to the first item of the result, so removing that
                    // dump also removes the bookmark.
                    T heapDump = heapDumps.getFirst();
                    pendingRecordings.put(heapDump, pendingRecording);
                    pendingRecording = null;
                }
            }
        });
    }

    @Override
    protected void itemsRemoved(int[] oldIndices, List<T> r) {
        super.itemsRemoved(oldIndices, r);

        SessionPanel session = ((FrontendFrame)host.getFrontend().getMainFrame()).getSessionPanel();
        // Only removed dumps that have a linked bookmark cause a removal from the session.
        for (DumpInfo heapDump : r) {
            TimelineMarker label = pendingRecordings.remove(heapDump);
            if (label != null) {
                session.removeBookmark(label, session);
            }
        }
    }

    @Override
    protected void allItemsRemoved() {
        super.allItemsRemoved();
        pendingRecordings.clear();
    }

    // dump list callback

    public interface DumpListHost<T extends DumpInfo> {
        void onSelectionChanged(T item);
        ViewPanel<FrontendFrame> getFrontend();
        ButtonSpec getDumpPanel();
        void reload();

        default void beforeNewDump() {
        }

        /**
         * By default the frontend fires an "enabled" state change once new data has arrived.
         */
        default void dataReceived() {
            getFrontend().fireStateChange("enabled");
        }
    }
}
