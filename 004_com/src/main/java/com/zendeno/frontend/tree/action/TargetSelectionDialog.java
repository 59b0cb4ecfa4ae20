/*
 * Generic dialog for choosing whether an action targets a new config item or one from a list of
 * existing items. Subclasses supply texts and a list renderer. The dialog builds two radio buttons
 * from TargetType and a scrolled list that is enabled only while EXISTING is selected. Picking a
 * radio button updates the list state, double-clicking a selected entry confirms, and checkInput
 * rejects EXISTING when no entry is selected. setTargets replaces the list contents and tries to
 * keep the prior selection.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.ItemList;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.ScrollPanel;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.backend.ConfigItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.common.dialog.SelectionDialog;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

public abstract class TargetSelectionDialog<T extends ConfigItem> extends SelectionDialog
{
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 400;

    /**
     * These stay null until createComponents runs, so addListeners, createContentPanel and the
     * getters depend on it having run first.
     */
    private RadioButtonGroup<TargetType> typeSelector;
    private ItemList<T> targetList;
    private ScrollPanel listScroll;

    public TargetSelectionDialog(MainWindow mainWindow)
    {
        super(mainWindow, FrontendMessages.getMessage("select.target.title"));
    }

    protected abstract String getTargetLabel();

    protected abstract String getAlertMessage();

    protected abstract ListCellRenderer createCellRenderer();

    public TargetType getSelectedType()
    {
        return typeSelector.getSelectedValue();
    }

    public T getSelectedTarget()
    {
        return (T)targetList.getSelectedValue();
    }

    /**
     * Events from the radio buttons only toggle the list's enabled state; every other event goes
     * to the base dialog's handler.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        if (typeSelector.isSource(src))
        {
            updateListEnabled();
        }
        else
        {
            super.actionPerformed(e);
        }
    }

    /**
     * The parameter shadows the field, hence this.targetList. The current selection is read before
     * the model is swapped and reselected, with scrolling, when it was non-null.
     */
    public void setTargets(List<T> targetList)
    {
        T selection = (T)this.targetList.getSelectedValue();
        DefaultListModel listModel = new DefaultListModel();
        for (T target : targetList)
        {
            listModel.addElement(target);
        }
        this.targetList.setModel(listModel);
        if (selection != null)
        {
            this.targetList.setSelectedValue(selection, true);
        }
    }

    @Override
    protected int getDialogWidth()
    {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDialogHeight()
    {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        // Each button's text combines the subclass's target label with the type. For example, NEW
        // formats message key target.type.create.new.0 with that label as its argument.
        typeSelector = new RadioButtonGroup<TargetType>(TargetType.values())
        {
            @Override
            protected String getButtonText(TargetType value)
            {
                return value.getLabel(getTargetLabel());
            }
        };
        targetList = new ItemList<T>();
        // createCellRenderer is called once, here.
        targetList.setCellRenderer(createCellRenderer());
        listScroll = new ScrollPanel(targetList);
        // The list's enabled state is set right away, to match whichever radio button starts
        // selected.
        updateListEnabled();
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        typeSelector.addActionListener(this);
        targetList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only a double click with an entry selected confirms; single clicks just change
                // the selection.
                if (e.getClickCount() == 2 && targetList.getSelectedValue() != null)
                {
                    confirm();
                }
            }
        });
    }

    @Override
    protected JComponent createContentPanel()
    {
        // One growing column, with a row for each radio button and a third row that grows and
        // fills for the list, which is indented by the radio-button width.
        JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][][grow, fill]"));
        panel.add(typeSelector.getButton(TargetType.NEW));
        panel.add(typeSelector.getButton(TargetType.EXISTING));
        panel.add(listScroll, "grow, gapbefore" + UiConstants.radioButtonWidth);
        return panel;
    }

    private void updateListEnabled()
    {
        targetList.setEnabled(typeSelector.isSelected(TargetType.EXISTING));
    }

    @Override
    protected boolean checkInput()
    {
        // NEW always passes. EXISTING with nothing selected shows the subclass's alert, moves
        // focus to the list and returns false to reject the input.
        if (getSelectedType() == TargetType.EXISTING && getSelectedTarget() == null)
        {
            DialogUtil.showMessage(getDialogComponent(), getAlertMessage(), null, JOptionPane.WARNING_MESSAGE);
            targetList.requestFocus();
            return false;
        }
        return true;
    }
}
