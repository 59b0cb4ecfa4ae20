/*
 * Lets the user either create a new target or reuse an existing one from a list, for any config
 * item type T. Subclasses supply the texts and the list renderer. initialize builds the radio
 * group and list, bindListeners wires them, and createContent lays them out, so these components
 * must exist before the last two steps run. The list is enabled only while the existing option is
 * selected. Callers fill the list with setItems and read the outcome with getMode and
 * getSelectedTarget.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.BorderlessScrollPane;
import com.welneria.framework.gui.EnhancedList;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LafMetrics;
import com.welneria.framework.gui.OptionGroup;
import com.zendeno.settings.ConfigItem;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.ui.views.dialogs.DialogBase;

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

public abstract class ProbeSelector<T extends ConfigItem> extends DialogBase {
    /**
     * Fixed initial dialog size, returned by getPreferredWidth and getPreferredHeight.
     */
    private static final int defaultWidth = 500;
    private static final int defaultHeight = 400;

    private OptionGroup<TargetSource> modeSwitch;
    private EnhancedList<T> targetList;
    private BorderlessScrollPane scrollPane;

    public ProbeSelector(Frontend frontend) {
        super(frontend, CommonMessages.getString("select.target.title"));
    }

    protected abstract String getTargetLabel();

    protected abstract String getAlertMessage();

    protected abstract ListCellRenderer createRenderer();

    public TargetSource getMode() {
        return modeSwitch.getSelected();
    }

    public T getSelectedTarget() {
        return targetList.getSelectedValue();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Only events from the radio group are handled here, by re-checking whether the list
        // should be enabled; every other source goes to the base dialog.
        if (modeSwitch.isSource(source)) {
            updateListState();
        }
        else {
            super.actionPerformed(e);
        }
    }

    public void setItems(List<T> items) {
        // The current selection is captured before the model is replaced and then passed back to
        // setSelectedValue, so an equal item stays chosen across a refresh of the items.
        ConfigItem selection = targetList.getSelectedValue();
        DefaultListModel model = new DefaultListModel();

        for (ConfigItem item : items) {
            model.addElement(item);
        }

        targetList.setModel(model);

        if (selection != null) {
            targetList.setSelectedValue(selection, true);
        }
    }

    @Override
    protected int getPreferredWidth() {
        return defaultWidth;
    }

    @Override
    protected int getPreferredHeight() {
        return defaultHeight;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Each radio label combines the TargetSource constant with the subclass's target label, so
        // one wording pattern serves every probe type.
        modeSwitch = new OptionGroup<TargetSource>(TargetSource.values()) {
            protected String getLabel(TargetSource option) {
                return option.withTarget(getTargetLabel());
            }
        };
        targetList = new EnhancedList<T>();
        targetList.setCellRenderer(createRenderer());
        scrollPane = new BorderlessScrollPane(targetList);

        // Brings the list's enabled state in line with the option that is selected at start.
        updateListState();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        modeSwitch.addActionListener(this);
        targetList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double left click confirms the dialog only when an item is actually selected,
                // so a click on empty list space does nothing.
                if (GuiUtils.isDoubleLeftClick(e) && targetList.getSelectedValue() != null) {
                    activateSelection();
                }
            }
        });
    }

    @Override
    protected JComponent createContent() {
        // One column: each radio button gets its own row, and the last row holds the list and
        // grows to fill the spare height; the list is indented so it sits under its option.
        JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][][grow, fill]"));
        panel.add(modeSwitch.getButton(TargetSource.NEW));
        panel.add(modeSwitch.getButton(TargetSource.EXISTING));
        panel.add(scrollPane, "grow, gapbefore" + LafMetrics.getIndentGap());
        return panel;
    }

    private void updateListState() {
        targetList.setEnabled(modeSwitch.isSelected(TargetSource.EXISTING));
    }

    @Override
    protected boolean isSelectionValid() {
        // Confirmation is blocked only in existing mode with nothing selected: a warning appears
        // and focus moves to the list. New mode needs no list selection.
        if (getMode() == TargetSource.EXISTING && getSelectedTarget() == null) {
            DialogUtil.showMessage(getOwner(), getAlertMessage(), null, JOptionPane.WARNING_MESSAGE);
            targetList.requestFocus();
            return false;
        }
        return true;
    }
}
