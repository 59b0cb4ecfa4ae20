/*
 * Shows an "N of M" position with previous and next buttons for stepping through instances, taking
 * the count from the sort panel. A button press or its ALT-arrow shortcut moves the index within
 * bounds, asks the listener to show the instance, clears the dump's selection history, refreshes
 * the display and re-activates the dump view. The position lives in a static field, so all
 * navigators share one index. The constructor must create the buttons before laying them out,
 * wiring them and binding shortcuts.
 */
package com.zendeno.frontend.heap.fields;

import com.common.gui.platform.SystemChecks;
import com.common.gui.swing.ButtonUtil;
import com.common.gui.swing.KeyBindings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.selection.panels.SelectionPanel;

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

public class InstanceNavigator extends JPanel implements ActionListener
{
    private static final Icon previousIcon = FrontendApplication.getIcon("browser_backward_16.png");
    private static final Icon nextIcon = FrontendApplication.getIcon("browser_forward_16.png");
    private static final Dimension BUTTON_SIZE = new Dimension(26, 26);
	/**
	 * Static, so every navigator instance reads and writes the same position. It is 0-based, while
	 * the label shows it 1-based.
	 */
	private static int index = 0;
    private JLabel positionLabel;
    private JLabel totalLabel;
    private JButton previousButton;
    private JButton nextButton;
	/**
	 * While false, button actions and display refreshes are ignored.
	 */
	private boolean enabled = true;
    private NavigationListener listener;
	private SortOrderPanel sortPanel;

    public InstanceNavigator(SortOrderPanel sortPanel, NavigationListener listener)
    {
		this.sortPanel = sortPanel;
        this.listener = listener;
        createButtons();
        layoutComponents();
        registerListeners();
        bindShortcuts();
    }

	/**
     * Returns the index of the instance currently shown in the browser.
     */
    public int getIndex()
	{
		return index;
	}

    /**
     * Writes the shared index without refreshing the labels or notifying the listener; call
     * updateDisplay afterwards to show the new position.
     */
    public void setIndex(int newIndex)
    {
    	InstanceNavigator.index = newIndex;
    }

	public void resetIndex()
	{
		index = 0;
        updateDisplay();
	}

	public void setNavigationEnabled(boolean navigationEnabled)
	{
        // Focus moves to the next button only when that button was disabled before this call and
        // the application is not busy. The focus request waits until pending events have been
        // processed.
        boolean wasDisabled = !nextButton.isEnabled();
        nextButton.setEnabled(navigationEnabled);
		previousButton.setEnabled(navigationEnabled);
		enabled = navigationEnabled;
        if(wasDisabled && !FrontendApplication.getInstance().isBusy())
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    nextButton.requestFocus();
                }
            });
    }

    public void actionPerformed(ActionEvent event)
	{
		if(!enabled)
			return;
		Object source = event.getSource();
		// Bounds keep the index between 0 and count-1: with 3 instances at index 2, next does
		// nothing. Presses that don't move the index return before the history is cleared.
		if(source == previousButton && index > 0)
		{
			index--;
			listener.showInstance();
		} else
		if(source == nextButton && index < sortPanel.getInstanceCount() - 1)
		{
			index++;
			listener.showInstance();
		} else
			return;
		sortPanel.getDumpContext().getSelectionHistory().clear();
		updateDisplay();
		sortPanel.getDumpView().onActivate();
	}

    public void updateDisplay()
	{
		if(!enabled)
			return;
		// With no heap info the count is 0, so both buttons disable and the labels read 1 of 0.
		previousButton.setEnabled(index > 0);
		nextButton.setEnabled(index < sortPanel.getInstanceCount() - 1);
		positionLabel.setText(String.valueOf(index + 1));
        totalLabel.setText(String.valueOf(sortPanel.getInstanceCount()));
        listener.updateNavigation();
    }

    private void createButtons()
	{
		positionLabel = new JLabel("1");
		totalLabel = new JLabel("1");
        previousButton = new JButton(previousIcon);
		ButtonUtil.initIconButton(previousButton);
		previousButton.setToolTipText("Show the previous instance (ALT-LEFT)");
		styleButton(previousButton);
		nextButton = new JButton(nextIcon);
		ButtonUtil.initIconButton(nextButton);
		nextButton.setToolTipText("Show the next instance (ALT-RIGHT)");
		styleButton(nextButton);
    }

    private void layoutComponents()
	{
		setBackground(Color.white);
        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        // A gridx of RELATIVE puts each added component in the next column of row 0; anchor 16 is
        // SOUTHWEST, with no fill.
        gridBagConstraints.gridx = -1;
        gridBagConstraints.weightx = 0.0D;
        gridBagConstraints.fill = 0;
        gridBagConstraints.anchor = 16;
        add(positionLabel, gridBagConstraints);
        add(new JLabel(" of "), gridBagConstraints);
        add(totalLabel, gridBagConstraints);
        // Only the previous button gets a 5-pixel left gap from the labels; the next button sits
        // flush against it.
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
		add(previousButton, gridBagConstraints);
        gridBagConstraints.insets.left = 0;
        add(nextButton, gridBagConstraints);
    }

    private void registerListeners()
	{
		previousButton.addActionListener(this);
		nextButton.addActionListener(this);
    }

    private void bindShortcuts()
	{
        int global = 1;
		SelectionPanel selectionPanel = sortPanel.getDumpView();
		// ALT-RIGHT / ALT-LEFT (modifier mask 8)
		KeyBindings.register(global, nextButton, selectionPanel, this, KeyEvent.VK_RIGHT, 8);
		KeyBindings.register(global, previousButton, selectionPanel, this, KeyEvent.VK_LEFT, 8);
    }

    private void styleButton(JButton button)
	{
	    // Setting the preferred, minimum and maximum sizes fixes both buttons at 26 by 26 pixels.
	    button.setPreferredSize(BUTTON_SIZE);
	    button.setMaximumSize(BUTTON_SIZE);
        button.setMinimumSize(BUTTON_SIZE);
        ButtonUtil.applyToolbarStyle(button);
        if(SystemChecks.isMacOs())
            button.putClientProperty("JButton.buttonType", "toolbar");
    }

}
