package com.zendeno.frontend.removal;

import com.zendeno.frontend.noderemoval.RemovalMode;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LanguageComboBox;
import com.welneria.framework.gui.TreeEditSupport;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.DialogHolder;

import java.awt.Component;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Panel showing the removal modes as radio buttons, with a scope selector
 * for the all-invocations mode.
 */
public class RemovalModePanel extends DialogHolder {

    /**
     * Radio buttons for the removal modes.
     */
    private EnumRadioGroup<RemovalMode> modeSelector;

    /**
     * Dropdown which allows to select the removal scope when the
     * all-invocations removal mode is selected.
     */
    private LanguageComboBox<ThreadRef> scopeSelector;

    /**
     * Contains the rows/labels once rendered. Allows to update labels if the
     * user selects a different removal scope.
     */
    private EnumMap<RemovalMode, TreeEditSupport> modeRows = new EnumMap<>(RemovalMode.class);

    /**
     * The call tree view the removal applies to.
     */
    private CallTreeView view;

    /**
     * Remembers the aggregation level so that we notice a level change and
     * update the scope accordingly.
     */
    private AggregationLevel lastSelectionType;

    public RemovalModePanel(CallTreeView view) {
        super(view.getOwnerWindow());
        this.view = view;
        initDialog();
    }

    @Override
    protected int getDefaultWidth() {
        return 400;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    public RemovalMode getSelectedMode() {
        return modeSelector.getSelected();
    }

    /**
     * A scope only applies to ALL_INVOCATIONS; for the other modes callers receive null. The
     * combo's value is returned even while the combo is hidden.
     */
    public ThreadRef getSelectedScope() {
        if (modeSelector.isSelected(RemovalMode.ALL_INVOCATIONS)) {
            return scopeSelector.getSelectedValue();
        } else {
            return null;
        }
    }

    @Override
    protected JComponent createContent() {
        modeSelector = new EnumRadioGroup<RemovalMode>(RemovalMode.values()) {
            @Override
            protected String getText(RemovalMode element) {
                return element.getLabel(view.getValueKind());
            }
        };

        // The selectable scopes are updated each time the panel is shown.
        scopeSelector = new LanguageComboBox<>(ThreadRef.values());
        // The ALL_INVOCATIONS description names the chosen scope, so every description is rebuilt
        // when the scope changes.
        scopeSelector.addSelectionListener(event -> {
            refreshLabels();
        });

        // hidemode 3 makes invisible components take no space, so hiding the scope combo collapses
        // it out of the row.
        JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3", "[][]"));
        panel.add(new JLabel(FrontendMessages.getMessage("node.removal.modes.label")), "spanx, wrap para");
        for (RemovalMode mode : RemovalMode.values()) {
            // A skipped SELF_VALUE gets no row and no modeRows entry, so refreshLabels never
            // touches it.
            if (view.isSelfValueUnsupported() && mode == RemovalMode.SELF_VALUE) {
                continue;
            }
            boolean allInvocations = mode == RemovalMode.ALL_INVOCATIONS;
            JRadioButton button = modeSelector.getButton(mode);
            // ALL_INVOCATIONS spans the row and splits the cell so the infix label and scope combo
            // stay on the button's line.
            panel.add(button, "h " + UiConstants.comboBoxHeight + (allInvocations ? ", spanx, split" : ""));
            if (allInvocations) {
                // Add the scope combo next to the mode.
                button.setText(button.getText());
                // The infix label follows the combo's enabled and visible state, so it disappears
                // together with the combo.
                panel.add(GuiUtils.bindEnabledAndVisible((Component) new JLabel(" " + FrontendMessages.getMessage("removal.mode.infix")), (JComponent) scopeSelector),
                        "gapleft 0");
                panel.add(scopeSelector);
            }

            TreeEditSupport editSupport = new TreeEditSupport("", new JComponent[]{button});
            panel.add(editSupport, "wrap");
            modeRows.put(mode, editSupport);
        }

        // Descriptions can only be filled once all rows are in modeRows.
        refreshLabels();

        return panel;
    }

    private void refreshLabels() {
        for (Map.Entry<RemovalMode, TreeEditSupport> entry : modeRows.entrySet()) {
            entry.getValue().setDescription(entry.getKey().getDescription(scopeSelector.getSelectedValue(), view.getValueKind()));
        }
    }

    @Override
    public void setVisible2(boolean b) {
        if (b) {
            // Show the scope selector only if the kind of the selected node's
            // class allows it.
            boolean selectionRemovable = isSelectionRemovable();
            scopeSelector.setVisible(selectionRemovable);

            AggregationLevel currentSelectionType = view.getAggregationLevel();
            // On the first showing lastSelectionType is still null, so the scopes are computed
            // then; later they are only recomputed after the aggregation level changed.
            if (currentSelectionType != lastSelectionType) {
                // Update the selectable scopes.
                scopeSelector.setValues(scopesFor(currentSelectionType));
            }
            // The scope selection is reset on every showing, even when the scope list was kept.
            scopeSelector.resetSelection();

            lastSelectionType = currentSelectionType;
        }
        super.setVisible2(b);
    }

    /**
     * @return true if the selected node has a class whose kind is removable.
     *         The scope selector is only shown in this case.
     */
    private boolean isSelectionRemovable() {
        // Only the first selected path counts; no selection or a component that is not a
        // CallTreeNode means not removable.
        TreePath selectionPath = view.getViewPanel().getTreeTable().getTree().getSelectionPath();
        if (selectionPath != null) {
            Object lastPathComponent = selectionPath.getLastPathComponent();
            if (lastPathComponent instanceof CallTreeNode) {
                ClassRecord cls = ((CallTreeNode) lastPathComponent).getClassDesc();
                return cls != null && FrameType.isRemovable(cls.getKind());
            }
        }
        return false;
    }

    private EnumSet<ThreadRef> scopesFor(AggregationLevel aggregationLevel) {
        // METHOD offers every scope, CLASS and JEE_SPRING offer class or package, PACKAGE
        // only package; any other level throws.
        switch (aggregationLevel) {
            case METHOD:
                return EnumSet.allOf(ThreadRef.class);
            case JEE_SPRING:
            case CLASS:
                return EnumSet.of(ThreadRef.CLASS, ThreadRef.PACKAGE);
            case PACKAGE:
                return EnumSet.of(ThreadRef.PACKAGE);
            default:
                throw new IllegalStateException(aggregationLevel.name());
        }
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("remove.mode.title");
    }

}
