package com.welneria.framework.gui.navigation;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * A column (or row) of toggle buttons, one for each {@link NavigationNode}. Selecting a button
 * shows the node's component in the content panel, which the owner places next to the list.
 */
public class NavigationList extends JPanel {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private final int buttonWidth;
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private final List<NavigationNode> nodes = new ArrayList<>();
    private final List<JToggleButton> toggles = new ArrayList<>();
    private final CardLayout cards = new CardLayout();
    private final JPanel contentPanel = new JPanel(cards);
    private final JPanel buttonPanel = new JPanel();
    private Orientation orientation = Orientation.VERTICAL;
    private NavigationNode selectedNode;

    /**
     * @param buttonWidth the width of the buttons in a vertical list
     * @param header a component shown before the buttons, or null
     */
    public NavigationList(int buttonWidth, JComponent header) {
        this.buttonWidth = buttonWidth;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        if (header != null) {
            header.setAlignmentX(LEFT_ALIGNMENT);
            add(header);
        }
        buttonPanel.setOpaque(false);
        buttonPanel.setAlignmentX(LEFT_ALIGNMENT);
        add(buttonPanel);
        add(Box.createVerticalGlue());
        applyOrientation();
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        applyOrientation();
    }

    private void applyOrientation() {
        boolean vertical = orientation == Orientation.VERTICAL;
        buttonPanel.setLayout(new BoxLayout(buttonPanel, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        for (JToggleButton toggle : toggles) {
            applyButtonLayout(toggle);
        }
        revalidate();
    }

    private void applyButtonLayout(JToggleButton toggle) {
        if (orientation == Orientation.VERTICAL) {
            toggle.setVerticalTextPosition(SwingConstants.BOTTOM);
            toggle.setHorizontalTextPosition(SwingConstants.CENTER);
            Dimension size = new Dimension(buttonWidth, toggle.getPreferredSize().height);
            toggle.setMinimumSize(size);
            toggle.setPreferredSize(size);
            toggle.setMaximumSize(new Dimension(buttonWidth, Integer.MAX_VALUE));
        } else {
            toggle.setVerticalTextPosition(SwingConstants.CENTER);
            toggle.setHorizontalTextPosition(SwingConstants.TRAILING);
            toggle.setMinimumSize(null);
            toggle.setPreferredSize(null);
            toggle.setMaximumSize(null);
        }
    }

    /**
     * The panel that shows the component of the selected node.
     */
    public JPanel getContentPanel() {
        return contentPanel;
    }

    public ButtonGroup getButtonGroup() {
        return buttonGroup;
    }

    /**
     * Appends a button for the node, or a separator for a separator node.
     */
    public void addNode(final NavigationNode node) {
        if (node.isSeparator()) {
            buttonPanel.add(new JSeparator(orientation == Orientation.VERTICAL ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL));
            return;
        }
        String key = String.valueOf(nodes.size());
        final JToggleButton toggle = new JToggleButton(node.getDisplayName(), node.getIcon(false));
        toggle.setSelectedIcon(node.getIcon(true));
        toggle.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        toggle.setFocusable(false);
        toggle.addActionListener(e -> select(node));
        applyButtonLayout(toggle);
        buttonGroup.add(toggle);
        buttonPanel.add(toggle);
        contentPanel.add(node.getComponent(), key);
        nodes.add(node);
        toggles.add(toggle);
        node.setToggle(toggle);
        revalidate();
    }

    /**
     * Selects the first node, if there is one.
     */
    public void selectFirst() {
        if (!nodes.isEmpty()) {
            select(nodes.get(0));
        }
    }

    /**
     * Selects the node's button, shows its component and activates it. The node that was selected
     * before is deactivated. Nodes that were not added are ignored.
     */
    public void select(NavigationNode node) {
        int index = nodes.indexOf(node);
        if (index < 0) {
            return;
        }
        toggles.get(index).setSelected(true);
        if (selectedNode != null && selectedNode != node) {
            selectedNode.deactivate();
        }
        selectedNode = node;
        cards.show(contentPanel, String.valueOf(index));
        node.activate();
    }
}
