/*
 * Builds the dialog content for choosing how a call-tree node is removed: one radio button per
 * removal mode with a description beside it, and a scope combo box inline with the all-invocations
 * option. Descriptions are rebuilt whenever the scope changes. Each time the dialog is shown, the
 * combo offers only scopes no finer than the view's naming level, and it is hidden unless the
 * selected tree node is removable. Callers read the result through getSelectedMode and
 * getSelectedScope.
 */
package com.zendeno.frontend.removal;

import com.welneria.framework.gui.DescriptionPanel;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.GuiConstants;
import com.zendeno.core.heap.EntryKind;
import com.zendeno.core.source.aggregation.NameFormat;
import com.zendeno.core.source.aggregation.ScopeKind;
import com.zendeno.frontend.calltree.node.CallTreeNode;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.views.stacktrace.StackTracePanel;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class RemovalModePanel extends StackTracePanel {

    private EnumRadioButtonGroup<RemovalMode> modeGroup;
    private EnumComboBox<ScopeKind> scopeCombo;
    private EnumMap<RemovalMode, DescriptionPanel> panelsByMode;
    private CallTreeView view;
    /**
     * Naming level at the last show. It starts null, so the first show always fills the combo's
     * values.
     */
    private NameFormat lastKind;

    public RemovalModePanel(CallTreeView view) {
        super(view.getFrame());
        this.panelsByMode = new EnumMap<RemovalMode, DescriptionPanel>(RemovalMode.class);
        this.view = view;
        init();
    }

    @Override
    protected int getDialogWidth() {
        return -400;
    }

    @Override
    protected int getDialogHeight() {
        return -1;
    }

    public RemovalMode getSelectedMode() {
        return modeGroup.getSelectedValue();
    }

    public ScopeKind getSelectedScope() {
        // A scope applies only to all-invocations removal; the other modes return null even when
        // the combo holds a value.
        return modeGroup.isSelected(RemovalMode.ALL_INVOCATIONS) ? scopeCombo.getSelectedValue() : null;
    }

    @Override
    protected JComponent createContent() {
        modeGroup = new EnumRadioButtonGroup(RemovalMode.values()) {
            protected String getModeLabel(RemovalMode rm) {
                return rm.getTitle(RemovalModePanel.this.view.getMeasureKind());
            }

            @Override
            protected String getLabel(Enum e) {
                return getModeLabel((RemovalMode) e);
            }
        };
        scopeCombo = new EnumComboBox<>(ScopeKind.values());
        scopeCombo.addSelectionListener(e -> refreshDescriptions());
        JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3", "[][]"));
        panel.add(new JLabel(CommonViewsMessages.getString("node.removal.modes.label")), "spanx, wrap para");
        for (RemovalMode rm : RemovalMode.values()) {
            // Self-value removal is left out of the layout when the view disables self values, so
            // it also gets no description panel.
            if (view.isSelfValueDisabled() && rm == RemovalMode.SELF_VALUE) {
                continue;
            }
            boolean frameComponent = (rm == RemovalMode.ALL_INVOCATIONS);
            JRadioButton button = modeGroup.getRadioButton(rm);
            panel.add(button, "h " + GuiConstants.ROW_HEIGHT + (frameComponent ? ", spanx, split" : ""));
            if (frameComponent) {
                // The label is fetched with a token in place of the scope and then split around
                // that token. The text before the token becomes the radio button's text, the combo
                // follows, and the text after the token goes in a label after the combo.
                String s = CommonViewsMessages.getString("remove.all.invocations.label", "*");
                button.setText(CalculatePanel.getTextBeforeToken(s));
                panel.add(scopeCombo);
                panel.add(new JLabel(CalculatePanel.getTextAfterToken(s)));
            }
            DescriptionPanel descrPanel = new DescriptionPanel("", button);
            panel.add(descrPanel, "wrap");
            panelsByMode.put(rm, descrPanel);
        }
        refreshDescriptions();
        return panel;
    }

    private void refreshDescriptions() {
        for (Map.Entry<RemovalMode, DescriptionPanel> en : panelsByMode.entrySet()) {
            DescriptionPanel panel = en.getValue();
            RemovalMode rm = en.getKey();
            // Only the all-invocations description uses the scope, but all descriptions are
            // rebuilt together.
            panel.setDescription(rm.getDescription(scopeCombo.getSelectedValue(), view.getMeasureKind()));
        }
    }

    @Override
    public void setDialogVisible(boolean visible) {
        if (visible) {
            // With MigLayout's hidemode 3, a hidden combo takes no space in the row.
            scopeCombo.setVisible(isSelectionRemovable());
            NameFormat nameKind = view.getNameFormat();
            if (nameKind != lastKind) {
                // Values are reset only when the naming level changed since the last show, so an
                // earlier choice is kept when the dialog reopens at the same level.
                scopeCombo.setAvailableValues(scopesFor(nameKind));
            }
            scopeCombo.ensureSelection();
            lastKind = nameKind;
        }
        super.setDialogVisible(visible);
    }

    private boolean isSelectionRemovable() {
        TreePath pth = view.getTreePanel().getTreeComponent().getTree().getSelectionPath();
        if (pth != null) {
            Object o = pth.getLastPathComponent();
            if (o instanceof CallTreeNode) {
                var desc = ((CallTreeNode)o).getDescriptor();
                return  desc != null && EntryKind.isRemovable(desc.getEntryKind());
            }
        }
        return false;
    }

    /**
     * Example: a class-level or Spring-style view offers CLASS and PACKAGE, because a method scope
     * would be finer than its nodes, while a method-level view offers every scope.
     */
    private EnumSet<ScopeKind> scopesFor(NameFormat nameKind) {
        return switch (nameKind) {
            case METHOD -> EnumSet.allOf(ScopeKind.class);
            case JEE_SPRING, CLASS -> EnumSet.of(ScopeKind.CLASS, ScopeKind.PACKAGE);
            case PACKAGE -> EnumSet.of(ScopeKind.PACKAGE);
        };
    }

    @Override
    protected String getTitleText() {
        return CommonViewsMessages.getString("remove.mode.title");
    }
}
