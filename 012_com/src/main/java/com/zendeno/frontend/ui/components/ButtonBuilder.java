package com.zendeno.frontend.ui.components;

import javax.swing.AbstractButton;

/**
 * This class combines two button providers.
 */
public class ButtonBuilder implements ButtonProvider {
    private ButtonProvider first;
    private ButtonProvider second;
    private AbstractButton[] cache;

    /**
     * Creates a combined button provider from two base
     * providers. If one is null, the returned buttons
     * are just from the other providers.
     *
     * @param first  The first buttons
     * @param second The second buttons
     */
    public ButtonBuilder(ButtonProvider first, ButtonProvider second) {
        this.first = first;
        this.second = second;
    }

    /**
     * See {@link ButtonProvider#isDirty isDirty} for details.
     *
     * @return true if at least one of the underlying providers was dirty
     */
    public boolean isDirty() {
        // Only the children's flags count. A null child is treated as clean.
        return (first != null && first.isDirty()) || (second != null && second.isDirty());
    }

    /**
     * Combines the result of the child providers. If both return
     * buttons, the first button of the second provider gets the
     * "spacer" property.
     *
     * @return The combined array
     */
    public AbstractButton[] getButtons() {
        // Reuses the cache only when neither child reports a change.
        if(!isDirty() && cache != null) {
            return cache;
        }
        if(first == null && second == null) {
            cache = new AbstractButton[0];
        }
        else if(first == null) {
            cache = second.getButtons();
        }
        else if(second == null) {
            cache = first.getButtons();
        }
        else {
            // Each child is asked in turn. A child that reports dirty rebuilds its own array.
            AbstractButton[] firstButtons = first.getButtons();
            AbstractButton[] secondButtons = second.getButtons();
            // The separator flag goes on the second provider's first button only when both sides
            // are non-empty. That avoids a leading separator. The flag is set on that button
            // object itself.
            if(firstButtons.length > 0 && secondButtons.length > 0) {
                secondButtons[0].putClientProperty("spacer", Boolean.TRUE);
            }
            // The result is the first provider's buttons followed by the second's. For example, 3
            // and 2 buttons give a 5-element array.
            cache = new AbstractButton[firstButtons.length + secondButtons.length];
            System.arraycopy(firstButtons, 0, cache, 0, firstButtons.length);
            System.arraycopy(secondButtons, 0, cache, firstButtons.length, secondButtons.length);
        }
        return cache;
    }

}
