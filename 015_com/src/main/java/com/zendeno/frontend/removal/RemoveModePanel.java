/*
 * Builds the option panel where the user picks how a selected node is removed: a radio button per
 * mode, a node-kind combo box beside the all-invocations choice, and a description under each
 * button. Mode labels and descriptions depend on the owning view's tree scope and the chosen kind,
 * and the descriptions are rewritten whenever the kind changes. Each activation shows the combo
 * box only for removable class types and narrows the allowed kinds to the view's current profile
 * scope.
 */
package com.zendeno.frontend.removal;

import com.welneria.framework.gui.DescriptionLabel;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.SegmentedSelector;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.core.request.NodeKind;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.model.ClassType;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.frontend.ui.common.OptionPanel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class RemoveModePanel extends OptionPanel {
    private SegmentedSelector<RemoveMode> modeGroup;
    private EnumComboBox<NodeKind> scopeBox;
    /**
     * Keyed by mode; the self-value mode gets no entry when the view hides self values, so
     * refreshDescriptions skips it.
     */
    private EnumMap<RemoveMode, DescriptionLabel> buttons = new EnumMap<RemoveMode, DescriptionLabel>(RemoveMode.class);
    private ThreadTreeView owner;
    /**
     * Profile scope seen at the last activation; it starts null, so the first activation always
     * sets the allowed kinds.
     */
    private ProfileScope lastSource;

    public RemoveModePanel(ThreadTreeView owner) {
        super(owner.getContext());
        this.owner = owner;
        init();
    }

    @Override
    protected int getPreferredWidth() {
        return 400;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    public RemoveMode getMode() {
        return modeGroup.getSelectedValue();
    }

    public NodeKind getScope() {
        // Returns null for the partial modes, since only all-invocations uses a node kind.
        return modeGroup.isSelected(RemoveMode.ALL_INVOCATIONS) ? scopeBox.getSelectedValue() : null;
    }


    @Override
    protected JComponent createContent() {
        modeGroup = new SegmentedSelector<RemoveMode>(RemoveMode.values()) {
            @Override
            protected String getLabel(RemoveMode option) {
                return option.labelFor(owner.getTreeScope());
            }
        };
        scopeBox = new EnumComboBox<NodeKind>(NodeKind.values());
        // Descriptions embed the selected kind, so they must be rewritten on every change.
        scopeBox.addSelectionListener(event -> refreshDescriptions());
        
        JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3", "[][]"));
        panel.add(new JLabel("There are several ways to remove the selected node:"), "spanx, wrap para");
        for (RemoveMode r : RemoveMode.values()) {
            if (owner.isSelfValueHidden() && r == RemoveMode.SELF_VALUE) {
                continue;
            }
            // Only the all-invocations row shares its line with the " of the" label and the combo
            // box; the split keeps them on the radio's row.
            boolean split = r == RemoveMode.ALL_INVOCATIONS;
            JRadioButton radio = modeGroup.getButton(r);
            panel.add(radio, "h " + SizeConstants.ROW_HEIGHT + (split ? ", spanx, split" : ""));
            if (split) {
                radio.setText(radio.getText());
                panel.add(EditorUiUtils.attachLabel(new JLabel(" of the"), scopeBox), "gapleft 0");
                panel.add(scopeBox);
            }
            DescriptionLabel box = new DescriptionLabel("", new JComponent[]{radio});
            panel.add(box, "wrap");
            buttons.put(r, box);
        }
        // Fills the description labels, created with empty text, before the panel is first shown.
        refreshDescriptions();
        return panel;
    }

    private void refreshDescriptions() {
        for (Map.Entry<RemoveMode, DescriptionLabel> e : buttons.entrySet()) {
            DescriptionLabel displayBox = e.getValue();
            displayBox.setDescription(e.getKey().describe(scopeBox.getSelectedValue(), owner.getTreeScope()));
        }
    }

    @Override
    public void setActive(boolean on) {
        if (on) {
            // The combo box is hidden unless the selected tree node has method info of a removable
            // class type.
            boolean classNode = isRemovableSelection();
            scopeBox.setVisible(classNode);

            ProfileScope currentSource = owner.getProfileScope();
            // Allowed kinds are reset only when the profile scope has changed, so the user's
            // choice survives repeated activations in the same scope.
            if (currentSource != lastSource) {
                scopeBox.setAllowedValues(allowedScopes(currentSource));
            }
            scopeBox.ensureSelection();
            lastSource = currentSource;
        }
        super.setActive(on);
    }

    private boolean isRemovableSelection() {
        TreePath pathUnderMouse = owner.getTreePanel().getTreeComponent().getTree().getSelectionPath();
        if (pathUnderMouse != null) {
            Object o = pathUnderMouse.getLastPathComponent();
            if (o instanceof ThreadTreeNode) {
                MethodInfo info = ((ThreadTreeNode) o).getMethodInfo();
                return info != null && ClassType.isRemovable(info.getType());
            }
        }
        return false;
    }

    /**
     * METHOD allows every kind, CLASS and J2EE components allow CLASS and PACKAGE, and PACKAGE
     * allows only PACKAGE; any other scope throws.
     */
    private EnumSet<NodeKind> allowedScopes(ProfileScope currentSource) {
        switch (currentSource) {
            case METHOD:
                return EnumSet.allOf(NodeKind.class);
            case J2EE_COMPONENTS:
            case CLASS:
                return EnumSet.of(NodeKind.CLASS, NodeKind.PACKAGE);
            case PACKAGE:
                return EnumSet.of(NodeKind.PACKAGE);
        }
        throw new IllegalStateException(currentSource.name());
    }

    @Override
    protected String getTitle() {
        return "Remove Mode";
    }
}
