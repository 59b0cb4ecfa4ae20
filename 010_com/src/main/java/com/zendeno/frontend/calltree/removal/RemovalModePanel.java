/*
 * Side panel where the user chooses how a call tree node is removed. It has one radio button per
 * RemovalMode, a scope combo box embedded in the all-invocations option, and a descriptive tooltip
 * beside each button. The descriptions are rebuilt whenever the scope changes. On each activation
 * the combo is shown only for a removable selection, and its scope choices are reloaded when the
 * view's grouping mode has changed.
 */
package com.zendeno.frontend.calltree.removal;

import com.welneria.framework.text.LabelSplitter;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.HeaderTooltip;
import com.welneria.framework.gui.LafMetrics;
import com.welneria.framework.gui.OptionGroup;
import com.zendeno.core.analysis.grouping.GroupingMode;
import com.zendeno.core.analysis.grouping.ScopeKind;
import com.zendeno.core.tree.NodeInfo;
import com.zendeno.core.tree.NodeKinds;
import com.zendeno.frontend.export.SidePanel;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.ui.tree.CallTreeNode;
import com.zendeno.frontend.ui.tree.CallTreeView;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class RemovalModePanel extends SidePanel {
    private OptionGroup<RemovalMode> modeGroup;
    private EnumComboBox<ScopeKind> scopeGroup;
    /**
     * Filled while the content is built; a mode skipped there has no entry and gets no
     * description.
     */
    private EnumMap<RemovalMode, HeaderTooltip> buttonsByMode = new EnumMap<>(RemovalMode.class);

    private CallTreeView view;
    /**
     * Grouping mode seen at the previous activation; it starts as null, so the first activation
     * always loads the scope values.
     */
    private GroupingMode lastScope;

    public RemovalModePanel(CallTreeView view) {
        super(view.getFrontend());
        // Assigned before buildContent, because the content code in this class reads the view.
        this.view = view;
        buildContent();
    }

    @Override
    protected int getPreferredWidth() {
        return -400;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    public RemovalMode getSelectedMode() {
        return modeGroup.getSelected();
    }

    public ScopeKind getSelectedScope() {
        // A scope applies only to the all-invocations mode; any other mode yields null.
        return modeGroup.isSelected(RemovalMode.ALL_INVOCATIONS) ? scopeGroup.getSelectedValue() : null;
    }

    @Override
    protected JComponent createContent() {
        modeGroup = new OptionGroup<RemovalMode>(RemovalMode.values()) {
            protected String getLabel(RemovalMode mode) {
                return mode.getLabel(view.getSelectedUnit());
            }
        };
        scopeGroup = new EnumComboBox<>(ScopeKind.values());
        // Changing the scope rewrites every tooltip, since the all-invocations description names
        // the chosen scope.
        scopeGroup.addActionListener(e -> updateButtonTexts());

        JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3", "[][]"));
        panel.add(new JLabel(CommonMessages.getString("node.removal.modes.label")), "spanx, wrap para");
        for (RemovalMode mode : RemovalMode.values()) {
            // Views that exclude self values get no self-value option.
            if (view.excludesSelfValue() && mode == RemovalMode.SELF_VALUE) {
                continue;
            }

            boolean hasScopes = mode == RemovalMode.ALL_INVOCATIONS;
            JRadioButton button = modeGroup.getButton(mode);
            panel.add(button, "h " + LafMetrics.getRowHeight() + (hasScopes ? ", spanx, split" : ""));
            if (hasScopes) {
                // the scope combo box is placed where the "*" appears in the label
                String label = CommonMessages.getString("remove.all.invocations.label", "*");
                // The button carries the text before the marker, and a label placed after the
                // combo carries the rest, so the row reads as one sentence with the combo inside
                // it.
                button.setText(LabelSplitter.textBefore(label));
                panel.add(scopeGroup);
                panel.add(new JLabel(LabelSplitter.textAfter(label)));
            }
            HeaderTooltip tooltip = new HeaderTooltip("", new JComponent[] {button});
            panel.add(tooltip, "wrap");
            buttonsByMode.put(mode, tooltip);
        }
        // Fills the tooltips once, after all of them exist.
        updateButtonTexts();
        return panel;
    }

    private void updateButtonTexts() {
        for (Map.Entry<RemovalMode, HeaderTooltip> entry : buttonsByMode.entrySet()) {
            entry.getValue().setDescription(entry.getKey().getDescription(scopeGroup.getSelectedValue(), view.getSelectedUnit()));
        }
    }

    @Override
    public void onActivated(boolean active) {
        if (active) {
            boolean enabled = isSelectionRemovable();
            // The combo is hidden when no node is selected, when the selection is not a
            // CallTreeNode, when it has no info, or when its kind is not removable.
            scopeGroup.setVisible(enabled);

            GroupingMode mode = view.getGroupingMode();
            if (mode != lastScope) {
                scopeGroup.setValues(scopesFor(mode));
            }
            // Runs on every activation, whether or not the values were replaced.
            scopeGroup.updateSelection();
            lastScope = mode;
        }
        super.onActivated(active);
    }

    private boolean isSelectionRemovable() {
        TreePath selectionPath = view.getTreeContainer().getTreePanel().getTree().getSelectionPath();
        if (selectionPath != null) {
            Object last = selectionPath.getLastPathComponent();
            if (last instanceof CallTreeNode) {
                NodeInfo info = ((CallTreeNode) last).getInfo();
                return info != null && NodeKinds.isRemovable(info.getKind());
            }
        }
        return false;
    }

    /**
     * Method grouping offers every scope, class and JEE_SPRING grouping offer class and package,
     * and package grouping offers package only; any other grouping mode throws.
     */
    private EnumSet<ScopeKind> scopesFor(GroupingMode mode) {
        EnumSet<ScopeKind> result;
        switch (mode) {
            case METHOD:
                result = EnumSet.allOf(ScopeKind.class);
                break;
            case CLASS:
                result = EnumSet.of(ScopeKind.CLASS, ScopeKind.PACKAGE);
                break;
            case PACKAGE:
                result = EnumSet.of(ScopeKind.PACKAGE);
                break;
            case JEE_SPRING:
                result = EnumSet.of(ScopeKind.CLASS, ScopeKind.PACKAGE);
                break;
            default:
                throw new MatchException(null, null);
        }
        return result;
    }

    @Override
    protected String getTitle() {
        return CommonMessages.getString("remove.mode.title");
    }
}
