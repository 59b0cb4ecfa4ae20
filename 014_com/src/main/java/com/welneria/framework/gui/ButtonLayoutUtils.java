/*
 * Builds rows and columns of buttons inside Swing Box containers and adjusts the look and size of
 * single buttons. The two create methods first pass the components through the width equalizer.
 * The equalizer puts a rigid area of the gap size, here 0 by 0, ahead of each JButton and gives
 * every participating button the width of the widest one. The result is then added to a box, with
 * optional glue at the start and at the end. The other helpers fix a component at its preferred
 * size, apply look-and-feel-specific styling or give a button a spacer icon.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

public class ButtonLayoutUtils {
    /**
     * The glue flags are bit masks read by addWithGlue: bit 1 adds glue before the components, bit
     * 2 adds it after them, and GLUE_BOTH combines the two.
     */
    public static final int GLUE_NONE = 0;
    public static final int GLUE_LEADING = 1;
    public static final int GLUE_TRAILING = 2;
    public static final int GLUE_BOTH = 3;
    public static final Icon SPACER_ICON = new BlankIcon(0, 16);
    /**
     * This is a client property read from each JButton. Boolean.FALSE keeps that button out of
     * width equalizing, while a missing value or TRUE includes it.
     */
    public static final String EQUALIZE_PROPERTY = "buttonEqualize";
    public static final String ORIGINAL_ICON_PROPERTY = "originalIcon";
    private static final Dimension ZERO_GAP = new Dimension(0, 0);
    private static final Dimension ZERO_SIZE = new Dimension(0, 0);

    private ButtonLayoutUtils() {
    }

    public static Box createHorizontalBox(Component[] buttonComponents, int glueType) {
        Box buttonRowBox = Box.createHorizontalBox();
        ButtonLayoutUtils.addWithGlue(buttonRowBox, ButtonLayoutUtils.equalizeButtonsWithGap(buttonComponents), Box.createHorizontalGlue(), glueType);
        return buttonRowBox;
    }

    public static Box createVerticalBox(Component[] buttonComponents, int glueType) {
        Box buttonColumnBox = Box.createVerticalBox();
        ButtonLayoutUtils.addWithGlue(buttonColumnBox, ButtonLayoutUtils.equalizeButtons(buttonComponents), Box.createVerticalGlue(), glueType);
        return buttonColumnBox;
    }

    /**
     * Null entries are skipped, so callers may pass arrays with empty slots.
     */
    private static void addWithGlue(Box box, Component[] components, Component glue, int glueType) {
        if ((glueType & 1) != 0) {
            box.add(glue);
        }
        for (Component component : components) {
            if (component == null) continue;
            box.add(component);
        }
        if ((glueType & 2) != 0) {
            box.add(glue);
        }
    }

    public static Component[] equalizeButtons(Component[] buttonComponents) {
        return ButtonLayoutUtils.equalizeButtonWidths(buttonComponents, ZERO_SIZE);
    }

    public static Component[] equalizeButtonsWithGap(Component[] buttonComponents) {
        return ButtonLayoutUtils.equalizeButtonWidths(buttonComponents, ZERO_GAP);
    }

    // Gives all buttons that allow equalizing the width of the widest one
    private static Component[] equalizeButtonWidths(Component[] components, Dimension gap) {
        // The output keeps the input order. Each JButton becomes a rigid area followed by the
        // button, and any other component is copied as is. For example, with preferred widths of
        // 70 and 90 and no opt-outs, both buttons end up fixed at 90 wide, and each keeps its own
        // height.
        LinkedList<Component> result = new LinkedList<Component>();
        LinkedList<JButton> equalizedButtons = new LinkedList<JButton>();
        int maxWidth = 0;
        for (Component component : components) {
            if (component instanceof JButton) {
                JButton button = (JButton)component;
                // Clearing the preferred size of a button with text lets it report its natural
                // width again. Otherwise a width fixed by an earlier equalizing run would count as
                // its width here.
                if (button.getText() != null && button.getText().length() != 0) {
                    button.setPreferredSize(null);
                }
                Boolean equalize = (Boolean)button.getClientProperty(EQUALIZE_PROPERTY);
                if (equalize == null || equalize) {
                    maxWidth = Math.max(maxWidth, ((Component)button).getPreferredSize().width);
                    equalizedButtons.add(button);
                }
                result.add(Box.createRigidArea(gap));
            }
            if (component == null) continue;
            result.add(component);
        }
        // Preferred, minimum and maximum sizes are all set, so a BoxLayout can neither stretch nor
        // shrink the equalized buttons.
        for (JButton button : equalizedButtons) {
            Dimension size = button.getPreferredSize();
            size.width = maxWidth;
            ((Component)button).setPreferredSize(size);
            ((Component)button).setMinimumSize(size);
            ((Component)button).setMaximumSize(size);
        }
        // toArray reuses the given array when the result fits and allocates a new one otherwise.
        // With buttons present, the inserted rigid areas make the result longer: two buttons in
        // give four components out.
        return result.toArray(components);
    }

    /**
     * Copies the current preferred size into size, minimum, maximum and preferred. Later content
     * changes then no longer alter the size the component takes in a layout.
     */
    public static void lockPreferredSize(JComponent component) {
        Dimension preferredSize = component.getPreferredSize();
        component.setSize(preferredSize);
        component.setMinimumSize(preferredSize);
        component.setMaximumSize(preferredSize);
        component.setPreferredSize(preferredSize);
    }

    public static <T extends AbstractButton> T styleButton(T button) {
        return ButtonLayoutUtils.applyButtonStyle(button, false);
    }

    public static <T extends AbstractButton> T applyButtonStyle(T button, boolean useMacBevel) {
        if (SwingLafUtils.isWindowsLaf() || SwingLafUtils.isAquaLaf()) {
            button.setBackground(Color.WHITE);
        }
        // With the bevel option under Aqua, the button grows by 4 pixels in each direction and is
        // fixed at that size. The enlarged size is stored as the preferred size, so each further
        // call adds another 4.
        if (SwingLafUtils.isAquaLaf() && useMacBevel) {
            button.putClientProperty("JButton.buttonType", "bevel");
            button.setMinimumSize(null);
            button.setMaximumSize(null);
            Dimension preferredSize = button.getPreferredSize();
            preferredSize.height += 4;
            preferredSize.width += 4;
            button.setPreferredSize(preferredSize);
            button.setMinimumSize(preferredSize);
            button.setMaximumSize(preferredSize);
        }
        return button;
    }

    public static JButton withSpacerIcon(JButton button) {
        button.setIcon(SwingLafUtils.hideIconOnMac(SPACER_ICON));
        // A gap of 0 keeps the icon from adding a text gap beside the label.
        button.setIconTextGap(0);
        return button;
    }

}
