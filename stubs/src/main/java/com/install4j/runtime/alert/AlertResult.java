// Stand-in for the installer runtime's com.install4j.runtime.alert.AlertResult (not the real product): only the members this project calls.
package com.install4j.runtime.alert;

/**
 * What the user did with an alert.
 *
 * @param <T> the type of the buttons' values
 */
public class AlertResult<T> {
    private final int selectedIndex;
    private final T selectedButton;
    private final boolean suppressionSelected;

    AlertResult(int selectedIndex, T selectedButton, boolean suppressionSelected) {
        this.selectedIndex = selectedIndex;
        this.selectedButton = selectedButton;
        this.suppressionSelected = suppressionSelected;
    }

    /**
     * Index of the chosen button among the added buttons, or -1.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public T getSelectedButton() {
        return selectedButton;
    }

    /**
     * Whether the "do not show again" box was ticked.
     */
    public boolean isSuppressionSelected() {
        return suppressionSelected;
    }
}
