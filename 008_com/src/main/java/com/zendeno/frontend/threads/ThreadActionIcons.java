/*
 * A list panel of thread dumps for a ThreadView, with the newest dumps inserted at the top. The
 * copy button, the copy menu item and the copy shortcut all call back to the view's
 * copyDump(false). Every selection change passes the selected dump, or null, to the view's
 * selectDump. A custom selection model allows several dumps to be selected but ignores deselection
 * when only one is selected. addListeners and registerKeys use copyButton, so they need
 * createComponents to have run first.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.KeyBindings;
import com.sylanex.base.widgets.AbstractListPanel;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.sylanex.base.widgets.StyledTextEscaper;
import com.welneria.framework.gui.KeyBindings;
import com.sylanex.widgets.ButtonIcons;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.TimeSlice;
import com.zendeno.frontend.ui.views.TimeFormatter;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

public class ThreadActionIcons extends AbstractListPanel<TimeSlice> {

    /**
     * Shared with other classes as public constants, and used both for the button tooltip and for
     * the menu accelerator.
     */
    public static final Icon COPY_ICON = GuiHelper.loadIcon("copy_16.png");
    public static final KeyStroke COPY_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyBindings.SHORTCUT_MASK);
    /**
     * getPreferredSize returns this whatever the content is, so the panel asks for only 10 by 10
     * pixels and any larger size comes from the container's layout.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(10, 10);
    /**
     * Owning view that receives copy requests and selected dumps.
     */
    private ThreadView dumpView;
    private JButton copyButton;
    private JMenuItem copyMenuItem;

    public ThreadActionIcons(ThreadView view) {
        super(view);
        dumpView = view;
        getList().setName("threadDumps");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Both copy controls copy the whole dump (false means not only the selected thread). Any
        // other source goes to the base panel's handling.
        if (source == copyButton || source == copyMenuItem) dumpView.copyDump(false);
        else super.actionPerformed(e);
    }

    /**
     * Each dump is inserted at index 0 in turn, so the last element of the list ends up on top.
     * For example, adding [a, b] to [x] gives b, a, x.
     */
    public void addDumps(List<TimeSlice> dumps, boolean select) {
        // Read before inserting, because every insertion shifts the old rows down.
        int selectedIndex = getSelectedIndex();
        for (TimeSlice item : dumps) insertItem(item, 0);
        if (select) {
            // When select is set, the newest dump is selected.
            selectIndex(0, true);
        } else {
            // The old selection moves down by the number added. For example, index 2 with 3 new
            // dumps becomes 5, so the same dump stays selected. With no selection (-1), the top
            // dump is selected.
            if (selectedIndex >= 0) selectIndex(selectedIndex + dumps.size(), true);
            else selectIndex(0, true);
        }
    }

    /**
     * Maps the selected indices to their items in index order. With an empty selection it returns
     * an empty list.
     */
    public List<TimeSlice> getSelectedDumps() {
        List<TimeSlice> selectedItems = new ArrayList<TimeSlice>();
        List<TimeSlice> items = getItems();
        int[] selectedIndices = getSelectedIndices();
        for (int index : selectedIndices) selectedItems.add(items.get(index));
        return selectedItems;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        copyButton = new JButton(COPY_ICON);
        copyButton.setToolTipText("Copy the selected thread dump to the clipboard" + KeyBindings.formatKeyStroke(COPY_KEY_STROKE));
        ButtonIcons.styleButton(copyButton);

        copyMenuItem = new JMenuItem("Copy To Clipboard", COPY_ICON);
        copyMenuItem.setAccelerator(COPY_KEY_STROKE);
        // The instance initializer sets multiple-interval selection as soon as the model is built.
        setSelectionModel(new DefaultListSelectionModel() {{
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }

            @Override
            public void removeSelectionInterval(int index0, int index1) {
                // Removal is skipped while one index or none is selected, so deselecting cannot
                // empty a single-dump selection. Replacing the selection still works as usual.
                int[] selectedIndices = ThreadActionIcons.this.getSelectedIndices();
                if (selectedIndices.length > 1) super.removeSelectionInterval(index0, index1);
            }
        });
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        copyButton.addActionListener(this);
        copyMenuItem.addActionListener(this);
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);

        builder.addComponent(copyMenuItem, MenuBuilder.PRIORITY_HIGH + 50);
    }

    @Override
    protected void registerKeys() {
        super.registerKeys();

        // Binds the copy keystroke on the list with this panel as the listener. WHEN_FOCUSED makes
        // it work only while the list has focus.
        KeyBindings.bindKeyCode(JComponent.WHEN_FOCUSED, copyButton, getList(), this,
                COPY_KEY_STROKE.getKeyCode(), COPY_KEY_STROKE.getModifiers());
    }

    @Override
    protected void updateEnabled() {
        super.updateEnabled();

        // The copy controls are enabled exactly when at least one dump is selected.
        boolean itemSelected = getSelectedIndices().length > 0;
        copyButton.setEnabled(itemSelected);
        copyMenuItem.setEnabled(itemSelected);
    }

    @Override
    protected ListCellRenderer createRenderer() {
        return new DumpCellRenderer();
    }

    @Override
    protected boolean showsHeader() {
        return false;
    }

    @Override
    protected boolean showsStatus() {
        return false;
    }

    @Override
    protected String getItemLabel(boolean plural) {
        return plural ? "thread dumps" : "thread dump";
    }

    @Override
    protected boolean isReorderable() {
        return false;
    }

    /**
     * ThreadView puts this button into its own button row.
     */
    @Override
    public JButton getAddButton() {
        return super.getAddButton();
    }

    public JButton getCopyButton() {
        return copyButton;
    }

    @Override
    public Dimension getPreferredSize() {
        return PREFERRED_SIZE;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);

        int selectedIndex = getSelectedIndex();
        TimeSlice dump = null;
        List<TimeSlice> items = getItems();
        // Clamps the index to the last item. For example, with 3 items an index of 5 becomes 2.
        // With an empty list or no selection the result is negative, and selectDump gets null.
        selectedIndex = Math.min(items.size() - 1, selectedIndex);
        if (selectedIndex >= 0) dump = items.get(selectedIndex);
        dumpView.selectDump(dump);
    }

    /**
     * Draws each dump as bold text reading "at <time>", with the time in microsecond precision.
     */
    private class DumpCellRenderer extends StyledListCellRenderer {

        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The renderer is reused for every cell, so styles from the previous cell are cleared
            // first.
            clearStyleRanges();

            TimeSlice dump = (TimeSlice) value;
            StringBuilder format = new StringBuilder();
            format.append("at {");
            // The dump timestamp minus the session controller's getBytesReceived value is
            // formatted, as formatDumpTime in ThreadView does. It is escaped so that the formatted
            // text is not read as style markup inside the braces.
            format.append(StyledTextEscaper.escape(
                    TimeFormatter.format(dump.getTimestamp() - ((MainWindow)dumpView.getParentView().getMainWindow()).getSessionController().getBytesReceived(),
                            true, TimeFormatter.Precision.MICROSECONDS)));
            // ":b}" closes the styled section and marks it bold.
            format.append(":b}");

            StyledLabelBuilder.setStyledText(this, format.toString());
        }
    }
}
