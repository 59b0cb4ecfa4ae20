/*
 * Hosts a scrolling list in the popup and handles the mechanics shared by completion and problem
 * popups: replacing rows, forwarding editor keystrokes to the list, and accepting a row by mouse
 * or by call. Subclasses supply the cell renderer, the reaction to a chosen item, and whether one
 * click or two accepts a row. An empty item list becomes a single disabled NO_ITEMS_MARKER row.
 * isListEmpty and dispatchKey both read that disabled state.
 */
package com.welneria.codeeditor.completion.popup;

import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.completion2.CompletionPopup;
import com.welneria.codeeditor.completion2.EditorActionSupport;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.framework.gui.FocusAwareList;
import com.welneria.framework.gui.ScrollingList;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

/**
 * Base popup for showing lists of code items (completions, problem suggestions).
 */
public abstract class SuggestionPopupBase extends CompletionPopup {
    /**
     * Placeholder row compared by identity; renderers check for it with ==.
     */
    public static final Object NO_ITEMS_MARKER = new Object();
    /**
     * Zero-size rectangle at the origin, used to scroll the list back to the top.
     */
    protected static final Rectangle EMPTY_BOUNDS = new Rectangle();
    private FocusAwareList<Object> list;
    /**
     * True while setItems rebuilds the list, so the selection events it causes do not reach
     * onItemSelected.
     */
    private boolean updatingItems;

    public SuggestionPopupBase(BaseCodeEditor<? extends EditorActionSupport, ? extends EditorModel> editor) {
        super(editor);
        list = new FocusAwareList<Object>() {
            @Override
            public boolean hasFocus() {
                // The list always reports focus, so its selection paints as focused even though
                // keystrokes stay with the editor and reach the list through dispatchKey.
                return true;
            }
        };
        ScrollingList scrollingList = new ScrollingList(list);
        JViewport viewport = scrollingList.getViewport();
        viewport.setOpaque(false);
        scrollingList.removeBorder();
        scrollingList.setHorizontalScrollBarPolicy(31);
        getContentPane().add(scrollingList, BorderLayout.CENTER);
        list.addListSelectionListener(event -> {
            if (!updatingItems) {
                onItemSelected(list.getSelectedValue());
            }
        });
        // The renderer is created during construction, so createCellRenderer overrides run before
        // subclass fields are set.
        list.setCellRenderer(createCellRenderer());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int requiredClicks = shouldAcceptOnClick() ? 1 : 2;
                // The click count must match exactly, so with two required clicks a triple click
                // does not accept a second time.
                if (e.getClickCount() == requiredClicks) {
                    acceptSelection();
                }
            }
        });
    }

    protected abstract ListCellRenderer createCellRenderer();

    protected abstract void onItemChosen(Object item);

    protected abstract boolean shouldAcceptOnClick();

    protected void onItemSelected(Object item) {
    }

    public void dispatchKey(KeyStroke key) {
        if (!this.list.isEnabled()) {
            return;
        }
        // Looks the keystroke up in the list's own input and action maps, letting the editor drive
        // the list's bindings, such as row navigation, without moving focus.
        Object actionKey = list.getInputMap().get(key);
        if (actionKey != null) {
            Action action = list.getActionMap().get(actionKey);
            if (action != null) {
                action.actionPerformed(new ActionEvent(list, 0, null));
            }
        }
    }

    public boolean acceptSelection() {
        Object item = getSelectedItem();
        if (item != null) {
            // The popup is hidden before onItemChosen runs, so the handler acts on the editor with
            // the popup already closed.
            hidePopup(false);
            onItemChosen(item);
            return true;
        }
        return false;
    }

    private Object getSelectedItem() {
        Object selected = list.getSelectedValue();
        if (selected != null) {
            return selected;
        }
        // With nothing selected, a single row counts as the selection; that row may be
        // NO_ITEMS_MARKER, so onItemChosen must tolerate it.
        if (list.getModel().getSize() == 1) {
            return list.getModel().getElementAt(0);
        }
        return null;
    }

    protected void setItems(List<?> items, int visibleRows, Integer preferredSelectionIndex) {
        this.updatingItems = true;
        try {
            // A fresh selection model drops the old selection before the rows change.
            list.setSelectionModel(new DefaultListSelectionModel());
            list.scrollRectToVisible(EMPTY_BOUNDS);
            DefaultListModel model = new DefaultListModel();
            if (items.isEmpty()) {
                model.addElement(NO_ITEMS_MARKER);
                list.setEnabled(false);
            } else {
                for (Object item : items) {
                    model.addElement(item);
                }
                list.setEnabled(true);
            }
            list.setModel(model);
            // A negative count keeps the current visible row count; otherwise the count is capped
            // at the number of rows, so asking for 8 rows with 3 items shows 3.
            if (visibleRows >= 0) {
                list.setVisibleRowCount(Math.min(visibleRows, model.size()));
            }
            if (!items.isEmpty() && preferredSelectionIndex != null) {
                list.setSelectedIndex(preferredSelectionIndex);
            }
            if (isPopupVisible()) {
                packPopup();
            }
        } finally {
            this.updatingItems = false;
        }
    }

    public boolean isListEmpty() {
        return !this.list.isEnabled();
    }
}
