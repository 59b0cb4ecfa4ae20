/*
 * Shows the page position as "n of m" with previous and next buttons, also bound to Alt-Left and
 * Alt-Right, for an owner heap view whose page count comes from model.getSortMode(). A click moves
 * currentPage and calls model.onBeforeSort. It then applies the snapshot settings and refreshes
 * the labels and buttons through update, which calls model.onAfterSort. Last, it calls
 * owner.onShown. currentPage is static, so every PageNavigator reads and writes the same page.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.FrontendUtil;

import com.app.core.PlatformInfo;
import com.app.ui.ButtonUtils;
import com.app.ui.KeyBindings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.heapview.AbstractHeapViewPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PageNavigator extends JPanel implements ActionListener {

    private static final Icon backIcon = FrontendUtil.loadImage("browser_backward_16.png");
    private static final Icon forwardIcon = FrontendUtil.loadImage("browser_forward_16.png");
    private static final Dimension buttonSize = new Dimension(26, 26);
    /**
     * Static, so all instances share it; setCurrentPage, reset and both buttons change this one
     * value.
     */
    private static int currentPage = 0;

    private JLabel currentPageLabel;
    private JLabel totalPagesLabel;
    private JButton previousButton;
    private JButton nextButton;
    private boolean navigationEnabled = true;
    private SortableView model;
    private AbstractHeapViewPanel owner;

    public PageNavigator(AbstractHeapViewPanel owner, SortableView model) {
        this.owner = owner;
        this.model = model;
        createComponents2();
        layoutComponents();
        addListeners();
        registerKeyBindings();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        // Only stores the value; buttons and labels change on the next update call.
        PageNavigator.currentPage = currentPage;
    }

    public void reset() {
        currentPage = 0;
        update();
    }

    public void setNavigationEnabled(boolean navigationEnabled) {
        boolean enable = !nextButton.isEnabled();
        nextButton.setEnabled(navigationEnabled);
        previousButton.setEnabled(navigationEnabled);
        this.navigationEnabled = navigationEnabled;

        if (enable && !FrontendApplication.getInstance().isHeadless()) {
            // the next button was disabled before, so request the focus for it
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    nextButton.requestFocus();
                }
            });
        }
    }

    public void actionPerformed(ActionEvent event) {
        // While navigation is disabled, button actions are ignored.
        if (!navigationEnabled) {
            return;
        }

        Object source = event.getSource();

        // Example: when getSortMode() returns 3, pages run from 0 to 2. Next is ignored on page 2
        // and previous on page 0, and both cases leave all state untouched.
        if (source == previousButton && currentPage > 0) {
            currentPage--;
            model.onBeforeSort();
        } else if (source == nextButton && currentPage < model.getSortMode() - 1) {
            currentPage++;
            model.onBeforeSort();
        } else {
            return;
        }

        // Settings are applied after the page changes and before update and onShown.
        owner.getContainer().getSnapshot().getSettings().apply();
        update();
        owner.onShown();
    }

    public void update() {
        // Returning early keeps the buttons in the state that setNavigationEnabled(false) left
        // them in.
        if (!navigationEnabled) {
            return;
        }

        previousButton.setEnabled(currentPage > 0);
        nextButton.setEnabled(currentPage < model.getSortMode() - 1);
        // The label is one-based while currentPage is zero-based.
        currentPageLabel.setText(String.valueOf(currentPage + 1));
        totalPagesLabel.setText(String.valueOf(model.getSortMode()));
        model.onAfterSort();
    }

    private void createComponents2() {
        currentPageLabel = new JLabel("1");
        totalPagesLabel = new JLabel("1");
        previousButton = new JButton(backIcon);
        ButtonUtils.whiteBackground(previousButton);
        String sortTitle = model.getSortTitle();
        previousButton.setToolTipText("Show the previous " + sortTitle + " (ALT-LEFT)");
        styleButton(previousButton);
        nextButton = new JButton(forwardIcon);
        ButtonUtils.whiteBackground(nextButton);
        nextButton.setToolTipText("Show the next " + sortTitle + " (ALT-RIGHT)");
        styleButton(nextButton);
    }

    private void layoutComponents() {
        setBackground(Color.white);
        setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        constraints.gridx = GridBagConstraints.RELATIVE;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        add(currentPageLabel, constraints);
        add(new JLabel(" of "), constraints);
        add(totalPagesLabel, constraints);
        // add copies the constraints, so this 5-pixel left inset applies only to the previous
        // button once it is reset to 0.
        constraints.insets = new Insets(0, 5, 0, 0);
        add(previousButton, constraints);
        constraints.insets.left = 0;
        add(nextButton, constraints);
    }

    private void addListeners() {
        previousButton.addActionListener(this);
        nextButton.addActionListener(this);
    }

    private void registerKeyBindings() {
        // Alt-Right triggers next and Alt-Left triggers previous, matching the tooltips.
        KeyBindings.createActionBinding(1, nextButton, owner, this, KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK);
        KeyBindings.createActionBinding(1, previousButton, owner, this, KeyEvent.VK_LEFT, KeyEvent.ALT_MASK);
    }

    private void styleButton(JButton button) {
        // Preferred, minimum and maximum sizes are all 26 by 26, which fixes the button size under
        // any layout.
        button.setPreferredSize(buttonSize);
        button.setMaximumSize(buttonSize);
        button.setMinimumSize(buttonSize);
        ButtonUtils.applyAlloyIcons(button);
        if (PlatformInfo.isAquaLookAndFeel()) {
            button.putClientProperty("JButton.buttonType", "toolbar");
        }
    }

}
