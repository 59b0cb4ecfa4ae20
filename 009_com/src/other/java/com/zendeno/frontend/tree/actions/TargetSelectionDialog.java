/*
 * Base dialog for choosing a target: either a new one or an existing one picked from a list.
 * Subclasses supply the target name, the alert text and the list cell renderer. init builds the
 * radio group and the list, and addListeners and createContentPanel both rely on those components
 * being created first. The list is enabled only while EXISTING is chosen, and validateSelection
 * rejects EXISTING when nothing in the list is selected.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.ExtendedList;
import com.welneria.framework.gui.ExtendedScrollPane;
import com.welneria.framework.gui.LayoutGaps;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.toplevel.common.dialog.TargetDialog;
import com.zendeno.model.ConfigItem;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

public abstract class TargetSelectionDialog<T extends ConfigItem> extends TargetDialog {
    private static final int preferredWidth = 500;
    private static final int preferredHeight = 400;

    /**
     * These component fields stay null until init runs, so getSelectedType, setTargets and
     * actionPerformed depend on init having been called first.
     */
    private EnumRadioGroup<TargetType> targetTypeGroup;
    private ExtendedList<T> targetList;
    private ExtendedScrollPane targetScrollPane;
    
    public TargetSelectionDialog(MainFrame mainFrame) {
        super(mainFrame, CommonViewsMessages.getString("select.target.title"));
    }

    protected abstract String getTargetName();

    protected abstract String getAlertMessage();

    protected abstract ListCellRenderer createCellRenderer();
    
    public TargetType getSelectedType() {
        return targetTypeGroup.getSelected();
    }
    
    @SuppressWarnings("unchecked")
    public T getSelectedTarget() {
        return (T)targetList.getSelectedValue();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (targetTypeGroup.isSource(source)) {
            // A radio button change only updates the list's enabled state, and every other event
            // goes to the parent handler.
            updateListState();
        } else {
            super.actionPerformed(e);
        }
    }

    public void setTargets(List<T> targets) {
        // Remembers the selection before the model is replaced, because a new model starts with
        // nothing selected. For example, if B is selected in [A, B] and then [B, C] is set, B is
        // found again by equals, reselected and scrolled into view. If the item is absent, the new
        // list has no selection.
        T selected = (T)targetList.getSelectedValue();

        DefaultListModel listModel = new DefaultListModel();
        // Copies the items in their given order, and an empty list yields an empty model.
        for (T item : targets) {
            listModel.addElement(item);
        }
        targetList.setModel(listModel);

        if (selected != null) {
            targetList.setSelectedValue(selected, true);
        }
    }

    @Override
    protected int getDialogWidth() {
        return preferredWidth;
    }

    @Override
    protected int getDialogHeight() {
        return preferredHeight;
    }

    @Override
    protected void init() {
        super.init();

        // getLabel forwards each constant to getTypeLabel, which formats the subclass's target
        // name. For example, NEW in the method trigger dialog yields the create-new label built
        // from the method trigger target name.
        targetTypeGroup = new EnumRadioGroup(TargetType.values()) {
            protected String getTypeLabel(TargetType targetType) {
                return targetType.format(getTargetName());
            }

            @Override
            protected String getLabel(Enum anEnum) {
                return getTypeLabel((TargetType)anEnum);
            }
        };

        targetList = new ExtendedList<T>();
        targetList.setCellRenderer(createCellRenderer());
        targetScrollPane = new ExtendedScrollPane(targetList);
        
        // Syncs the list's enabled state with the group's initial selection as soon as both
        // components exist.
        updateListState();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        targetTypeGroup.addActionListener(this);
        targetList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click confirms directly, but only when an item is selected, so
                // double-clicking empty space does nothing.
                if (e.getClickCount() == 2 && targetList.getSelectedValue() != null) {
                    confirm();
                }
            }
        });
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel contentPanel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][][grow, fill]"));
        contentPanel.add(targetTypeGroup.getButton(TargetType.NEW));
        contentPanel.add(targetTypeGroup.getButton(TargetType.EXISTING));
        // The list is placed under the two radio buttons, indented by the framework gap, and takes
        // the one row allowed to grow.
        contentPanel.add(targetScrollPane, "grow, gapbefore" + LayoutGaps.INDENT);
        return contentPanel;
    }

    private void updateListState() {
        boolean existing = targetTypeGroup.isSelected(TargetType.EXISTING);
        // NEW disables the list without clearing it, so getSelectedTarget can still return an
        // earlier selection.
        targetList.setEnabled(existing);
    }

    @Override
    protected boolean validateSelection() {
        // Only EXISTING requires a list selection, and NEW always passes.
        if (getSelectedType() == TargetType.EXISTING && getSelectedTarget() == null) {
            Resources.showMessage(getDialogComponent(),
                    getAlertMessage(),
                    null, 2);
            // Moves focus to the list after the alert, and returning false rejects the current
            // selection.
            targetList.requestFocus();
            return false;
        }
        return true;
    }
}
