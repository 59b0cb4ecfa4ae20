/*
 * OK/cancel dialog that lists items in a searchable list, with an optional quick filter field, for
 * the user to pick one or more. createContent relies on createButtons having run first, since it
 * lays out the list, label and scroll pane built there. Each show resets the selection and
 * disables the primary button until a selection enables it. Hiding disposes the dialog unless a
 * subclass overrides shouldDisposeOnHide.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.quicksearch.SearchableList;
import com.jidesoft.list.QuickListFilterField;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class SelectionListDialog extends OkCancelDialog {
    /**
     * Picks the constructor matching the owner type; any other Window, or null, throws
     * RuntimeException.
     */
    public static SelectionListDialog create(Window owner, List items, String title, String label, int width, int height) {
        if (owner instanceof AppFrame) {
            return new SelectionListDialog((AppFrame) owner, items, title, label, width, height);
        }

        if (owner instanceof AppDialog) {
            return new SelectionListDialog((AppDialog) owner, items, title, label, width, height);
        }

        throw new RuntimeException("owner must be a CustomFrame or CustomDialog");

    }

    /**
     * Package-visible so the list listeners can read the selection; when a filter exists it shows
     * the filter's display model.
     */
    JList list;
    private List items;
    private JScrollPane scrollPane;
    private QuickListFilterField filterField;
    private String title;
    private String labelText;
    private JLabel label;
    private int width;
    private int height;

    /**
     * Both constructors store the arguments and, unless shouldInitOnCreate returns false, build
     * the dialog at once.
     */
    protected SelectionListDialog(AppFrame owner, List items, String title, String labelText, int width, int height) {
        super(owner);
        init(items, title, labelText, width, height);
    }

    protected SelectionListDialog(AppDialog owner, List items, String title, String labelText, int width, int height) {
        super(owner);
        init(items, title, labelText, width, height);
    }

    @Override
    protected String getHelpKey() {
        return null;
    }

    @Override
    protected String getDialogTitle2() {
        return title;
    }

    public Object getSelectedItem() {
        return list.getSelectedValue();
    }

    /**
     * Copies the selected values, in ascending index order, into a new list, which is empty when
     * nothing is selected.
     */
    public List getSelectedItems() {
        Object[] sel = list.getSelectedValues();
        List indx = new ArrayList(sel.length);
        for (Object o : sel) {
            indx.add(o);
        }
        return indx;
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    public void setVisible(boolean flag) {
        // Hiding a visible dialog returns after the base hide and the optional dispose; hiding an
        // already hidden dialog falls through to the plain base call.
        if (!flag && isVisible()) {
            super.setVisible(flag);
            if (shouldDisposeOnHide()) {
                dispose();
            }
            return;
        } else if (flag) {
            // A fresh selection model drops any earlier selection without a selection event, so
            // the primary button is disabled explicitly and the list scrolled to its top.
            list.setSelectionModel(new DefaultListSelectionModel());
            list.setSelectionMode(getSelectionMode());
            list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
            getPrimaryButton().setEnabled(false);
            // Bounds are recomputed on each show.
            setBounds(computeBounds());
        }
        super.setVisible(flag);

    }

    /**
     * Replaces all items in the editable model, which is the filter's source when a filter exists;
     * the filter's display model is then refreshed so the shown list matches.
     */
    public void setItems(List items) {
        DefaultListModel model = getListModel();
        model.removeAllElements();

        for (Object o : items) {
            model.addElement(o);
        }

        if (hasFilter()) filterField.getDisplayListModel().refresh();
    }

    protected JList getList() {
        return list;
    }

    /**
     * With a filter, the JList shows the filter's display model, so the editable DefaultListModel
     * is the one the filter wraps; both casts rely on the models built in createButtons.
     */
    protected DefaultListModel getListModel() {
        if (filterField == null) {
            return (DefaultListModel) list.getModel();
        }
        return (DefaultListModel) filterField.getListModel();
    }

    /**
     * Applied when the list is built and again on every show; subclasses may allow multiple
     * selection.
     */
    protected int getSelectionMode() {
        return ListSelectionModel.SINGLE_SELECTION;
    }

    /**
     * Subclasses return false to keep the dialog and its list for showing again.
     */
    protected boolean shouldDisposeOnHide() {
        return true;
    }

    @Override
    protected int getContentWidth() {
        return width;
    }

    @Override
    protected int getContentHeight() {
        return height;
    }

    /**
     * Extra row constraints placed before the list row, matching rows that customizeTop adds.
     */
    protected String getTopConstraints() {
        return "";
    }

    /**
     * Row constraint for the last row.
     */
    protected String getBottomConstraints() {
        return "[]";
    }

    protected void customizeTop(JPanel top) {
    }

    /**
     * Only stores settings; with shouldInitOnCreate false the list and label stay null until the
     * subclass builds the dialog.
     */
    private void init(List items, String title, String labelText, int width, int height) {
        this.items = items;
        this.title = title;
        this.labelText = labelText;
        this.width = width;
        this.height = height;

        if (shouldInitOnCreate()) {
            buildDialog();
        }
    }

    protected boolean shouldInitOnCreate() {
        return true;
    }

    @Override
    protected JComponent createContent() {
        // With the default hooks the row constraints read "[][grow][][]", one each for label,
        // list, hint and filter rows; without a filter the hint row takes the bottom constraint.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap",
            "[grow]",
            "[]" + getTopConstraints() + "[grow]" + (hasFilter() ? "[]" : "") + getBottomConstraints()));
        // The label and any extra component share the first row, the extra one pushed to the right
        // edge.
        panel.add(label, "split, aligny center");
        JComponent extra = getExtraComponent();
        if (extra != null) {
            panel.add(extra, "gapleft push");
        }

        customizeTop(panel);

        panel.add(scrollPane, "newline, grow");
        JLabel hintLabel = new JLabel("Type into the list to start search");
        hintLabel.setEnabled(false);
        panel.add(hintLabel);
        if (hasFilter()) {
            panel.add(new JLabel("Filter: "), "split, sgx label");
            panel.add(filterField, "growx, wrap");
        }

        wrapWithToolBar(panel);

        return panel;
    }

    protected void wrapWithToolBar(JPanel panel) {
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // The list starts empty and unselected, so the primary button starts disabled.
        list = new SearchableList(new DefaultListModel());
        list.setSelectionMode(getSelectionMode());
        scrollPane = new JScrollPane(list);
        getPrimaryButton().setEnabled(false);

        label = new JLabel(labelText);

        if (hasFilter()) {

            // The filter wraps the list's original DefaultListModel, and the list then shows the
            // filtered display model instead.
            filterField = new QuickListFilterField(list.getModel());
            list.setModel(filterField.getDisplayListModel());
        }

        // Initial items are loaded only when a non-null list was given.
        if (items != null) {
            setItems(items);
        }
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Selection changes toggle the primary button; a double click on a selected row calls
        // cancel.
        list.addListSelectionListener(new ListSelectionHandler(this));
        list.addMouseListener(new ListDoubleClickAdapter(this));
    }

    /**
     * getSelectedIndex returns -1 when no row is selected.
     */
    protected boolean hasSelection() {
        return list.getSelectedIndex() > -1;
    }

    /**
     * Subclasses may return a component to show to the right of the label in the top row.
     */
    protected JComponent getExtraComponent() {
        return null;
    }

    /**
     * Subclasses return false to drop the filter field; the list then holds its DefaultListModel
     * directly.
     */
    protected boolean hasFilter() {
        return true;
    }
}
