/*
 * After each normal validation pass, validates the panel a second time whenever shouldRevalidate
 * returns true, which it does by default. The revalidating flag keeps that nested validate from
 * starting yet another pass.
 */
package com.welneria.framework.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

@SuppressWarnings ("serial")
public class ValidatingPanel extends JPanel {

    private boolean revalidating;

    public ValidatingPanel(LayoutManager layout, boolean isDoubleBuffered) {

        super(layout, isDoubleBuffered);
    }

    public ValidatingPanel(LayoutManager layout) {

        super(layout);
    }

    public ValidatingPanel(boolean isDoubleBuffered) {

        super(isDoubleBuffered);
    }

    public ValidatingPanel() {

    }

    @Override
    protected void validateTree() {

        super.validateTree();
        if (shouldRevalidate() && !revalidating) {
            revalidating = true;
            try {
                // validate does nothing on a container that is already valid, so the panel is
                // invalidated first to force the second layout pass.
                invalidate();
                validate();
            }
            finally {
                // The flag is cleared in finally so an exception during layout does not switch off
                // later second passes.
                revalidating = false;
            }
        }
    }

    protected boolean shouldRevalidate() {

        return true;
    }
}
