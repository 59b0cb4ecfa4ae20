/*
 * Edits a table cell through a panel that holds a label with the cell text and a "..." button
 * whose DialogOpenAction calls openDialog. openDialog builds a modal dialog around a fresh
 * DialogContent, created by the factory's style with the pop-up flag set, and wires OK and cancel
 * actions to it. The chosen value lives in the value field, seeded by setContent and replaced by
 * setValue, until stopCellEditing writes it to the content and returns focus to the table.
 * getTableCellEditorComponent must run before openDialog, because it stores the table that serves
 * as the dialog's parent and placement anchor.
 */
package app.swing.table;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

import app.linked.Graph;
import graph.transform.ObjectFilter;

/**
 * An editor for a value in a cell.
 */
class DialogEditor extends AbstractCellEditor implements ContentHolder, TableCellEditor {

    /**
     * Supplies the cell style and the current message context used when building the dialog.
     */
    private final TableEditorFactory options;
    private JPanel panel;
    private JLabel label;
    protected DialogContent model;
    protected JTable table;
    protected Object value;

    public DialogEditor(TableEditorFactory options) {
        this.options = options;
        label = new JLabel();
        JButton openDialogButton = createButton();
        panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(label, BorderLayout.CENTER);
        panel.add(openDialogButton, BorderLayout.EAST);
        panel.addFocusListener(new ButtonFocusListener(this, openDialogButton));
    }

    protected JButton createButton() {
        JButton button = new JButton("...");
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setPreferredSize(
                new Dimension(button.getPreferredSize().width,
                label.getPreferredSize().height));
        button.addActionListener(new DialogOpenAction(this));
        return button;
    }

    protected void openDialog() {
        int counter = CellSpec.modeCounter;
        CellSpec spec = getContent().getSpec();
        String nativeName = Objects.qualifiedName(spec);
        Frame parentFrame = JOptionPane.getFrameForComponent(table);
        JDialog dialog = new JDialog(parentFrame, localize(nativeName, spec.getName()), true);
        CellStyle2 cellStyle = TableEditorFactory.styleOf(options);
        Map dominoes = new HashMap(1);
        // Marks the new content as shown in a pop-up; readFirstInt and readSecondInt check the
        // same key to switch to the pop-up row and column attributes.
        dominoes.put(TableEditorFactory.asPopUpKey, Boolean.valueOf(true));
        DialogContent dialogModel = cellStyle.createContent(spec, dominoes);
        DialogOkAction okAction = new DialogOkAction(this, dialogModel, dialog);
        DialogCancelAction cancelAction = new DialogCancelAction(this, dialog);
        JButton okButton = getMessages().createButton("OK_ACTION.NAME");
        okButton.addActionListener(okAction);
        JButton cancelButton = getMessages().createButton("CANCEL_ACTION.NAME");
        cancelButton.addActionListener(cancelAction);
        // Enter reaches OK both through this default button and through the binding below; the key
        // bindings apply while focus is anywhere inside the dialog.
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.getRootPane().registerKeyboardAction(cancelAction, "CANCEL_ACTION.NAME", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        dialog.getRootPane().registerKeyboardAction(okAction, "OK_ACTION.NAME", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Ctrl+Enter is bound as well, so the key that commits text in a text editor
        // (EnterKeyListener) also confirms the dialog.
        dialog.getRootPane().registerKeyboardAction(okAction, "OK_ACTION.NAME", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // One row with two equal-width cells and an 11-pixel gap between the buttons.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 11, 0));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        JPanel buttonPanelWrapper = new JPanel();
        buttonPanelWrapper.setBorder(BorderFactory.createEmptyBorder(6, 12, 12, 12));
        buttonPanelWrapper.add(buttonPanel);
        JComponent dialogComponent = dialogModel.getComponent();
        JPanel titledPanel = new JPanel(new BorderLayout());
        titledPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12), new StringBuffer().append(localize(nativeName, spec.getName())).append(":").toString()));
        titledPanel.add(dialogComponent, BorderLayout.CENTER);
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(buttonPanelWrapper, BorderLayout.SOUTH);
        contentPanel.add(titledPanel, BorderLayout.CENTER);
        dialog.setContentPane(contentPanel);
        dialog.pack();
        WindowLocation.place(spec, table, dialog);
        // The dialog is modal, so setVisible blocks until it is closed and the lines below run
        // only after OK or cancel.
        dialog.setVisible(true);
        okButton.requestFocus();
        if (Graph.enabled) {
            counter++;
            CellSpec.modeCounter = counter;
        }
    }

    void setValue(Object object) {
        value = object;
    }

    public DialogContent getContent() {
        return model;
    }

    public void setContent(DialogContent model) {
        this.model = model;
        // Seeds the edited value from the content, so stopping without a dialog commit writes the
        // same value back.
        value = model.getValue();
    }

    public Object getCellEditorValue() {
        return value;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.table = table;
        // Needs setContent first, because toDisplayText reads the content's spec for non-String
        // values.
        label.setText(toDisplayText(value));
        label.setFont(table.getFont());
        label.setBackground(table.getBackground());
        table.repaint(table.getCellRect(row, column, false));
        return panel;
    }

    protected String toDisplayText(Object value) {
        if (value instanceof String) {
            return (String) value;
        } else {
            // A String attribute stands in for every non-String value, null included.
            Object filter = model.getSpec().getAttribute(TableEditorFactory.stringRepresentationKey);
            if (filter instanceof String) {
                return (String) filter;
            } else {
                return value != null ? value.toString() : "";
            }
        }
    }

    protected boolean isValueAllowed(Object obj) {
        Object filter = getContent().getSpec().getAttribute("TableEditor.valueFilter");
        // A missing attribute, or one that is not an ObjectFilter, accepts every value.
        return !(filter instanceof ObjectFilter) || ((ObjectFilter) filter).accept(obj);
    }

    private String localize(String key, String defaultName) {
        EditorEnvironment resources = getMessages();
        String name = resources != null ? resources.translate(key) : key;
        // An unchanged result is taken to mean that no translation exists, so the spec's own name
        // is used instead.
        if (name.equals(key)) {
            name = defaultName;
        }
        return name;
    }

    /**
     * Looks up messages in order: the factory's current context, then the shared default context,
     * then a new BundleResources with fallback on, so the result is never null.
     */
    private EditorEnvironment getMessages() {
        EditorEnvironment resources = options.getCurrentContext();
        if (resources == null) {
            resources = CellContext.getDefault();
        }
        if (resources == null) {
            BundleResources bundle = new BundleResources();
            bundle.setFallbackEnabled(true);
            resources = bundle;
        }
        return resources;
    }

    private void focusTable() {
        if (table != null && !table.hasFocus()) {
            table.requestFocus();
        }
    }

    public boolean stopCellEditing() {
        // Pushes the held value into the content before the superclass tells listeners that
        // editing stopped.
        model.setValue(value);
        return finishEditing();
    }

    /**
     * Ends editing without touching the content, and stopCellEditing adds that write.
     * AbstractCellEditor's stopCellEditing fires editingStopped and returns true.
     */
    boolean finishEditing() {
        focusTable();
        return super.stopCellEditing();
    }

    /**
     * Package-level entry point that lets other classes in this package reach the private
     * focusTable.
     */
    static void refocusTable(DialogEditor editor) {
        editor.focusTable();
    }
}
