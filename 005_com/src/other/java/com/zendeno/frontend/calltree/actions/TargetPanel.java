/*
 * Generic dialog panel for choosing a target, either by creating a new one or by picking an
 * existing item of type T from a list. Subclasses supply the target name used in both radio
 * labels, the alert text and the list renderer. createControls builds the mode selector and the
 * list, bindEvents wires them up, and createContent lays them out. The list is enabled only in
 * EXISTING mode, and isInputValid rejects EXISTING without a selection; callers read the result
 * through getMode and getSelectedTarget.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.TypedList;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.table.bar.TitledActionPanel;
import com.zendeno.settings.AbstractPathSettings;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

public abstract class TargetPanel<T extends AbstractPathSettings> extends TitledActionPanel {
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 400;

    private EnumRadioButtonGroup<TargetMode> modeSelector;
    private TypedList<T> targetList;
    private ScrollPane scrollPane;

    public TargetPanel(FrontendContext context) {
        super(context, CommonMessages.getString("select.target.title"));
    }

    protected abstract String getTargetName();

    protected abstract String getAlertMessage();

    protected abstract ListCellRenderer createCellRenderer();

    public TargetMode getMode() {
        return modeSelector.getSelected();
    }

    public T getSelectedTarget() {
        return targetList.getSelectedValue();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // Clicks on the mode buttons only toggle whether the list is enabled; every other action
        // event goes to the base panel.
        if (modeSelector.ownsSource(source)) {
            updateListEnabled();
        }
        else {
            super.actionPerformed(e);
        }
    }

    /**
     * Rebuilds the list model from targets and tries to reselect the previous selection. JList
     * matches it by equals, so if it is missing from the new list nothing stays selected.
     * targetList must already exist, so createControls has to have run first.
     */
    public void setTargets(List<T> targets) {
        T selected = targetList.getSelectedValue();
        DefaultListModel<T> listModel = new DefaultListModel<>();

        for (T t : targets) {
            listModel.addElement(t);
        }
        targetList.setModel(listModel);

        if (selected != null) {
            targetList.setSelectedValue(selected, true);
        }
    }

    @Override
    protected int getDialogWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDialogHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected void createControls() {
        super.createControls();

        // Each radio label comes from TargetMode.formatLabel applied to the subclass's target
        // name.
        modeSelector = new EnumRadioButtonGroup<TargetMode>(TargetMode.values()) {
            @Override
            protected String getLabel(TargetMode mode) {
                return mode.formatLabel(getTargetName());
            }
        };
        targetList = new TypedList<>();
        targetList.setCellRenderer(createCellRenderer());

        scrollPane = new ScrollPane(targetList);
        // Sets the list's initial enabled state from whichever mode the selector starts with.
        updateListEnabled();
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        modeSelector.addActionListener(this);
        targetList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click accepts the dialog, but only when an entry is selected.
                if (e.getClickCount() == 2 && targetList.getSelectedValue() != null) {
                    acceptDialog();
                }
            }
        });
    }

    @Override
    protected JComponent createContent() {
        // One growing column with three rows; the third row, which holds the list, takes the
        // remaining height.
        JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][][grow, fill]"));

        panel.add(modeSelector.getButton(TargetMode.NEW));
        panel.add(modeSelector.getButton(TargetMode.EXISTING));
        // Indents the list under the radio buttons by the theme's indent gap.
        panel.add(scrollPane, "grow, gapbefore" + ThemeColors.indentGap);
        return panel;
    }

    private void updateListEnabled() {
        targetList.setEnabled(modeSelector.isSelected(TargetMode.EXISTING));
    }

    @Override
    protected boolean isInputValid() {
        // Only EXISTING needs a selection, so NEW always passes. On failure the alert is shown and
        // focus moves to the list so the user can pick an entry.
        if (getMode() == TargetMode.EXISTING && getSelectedTarget() == null) {
            DialogUtil.showMessage(getParentComponent(), getAlertMessage(), null, 2);
            targetList.requestFocus();
            return false;
        }
        return true;
    }
}
