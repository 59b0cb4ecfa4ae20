/*
 * Defines the common lifecycle of filter input panels. Each panel builds its components, lays them
 * out and binds listeners, then validates input in applyInput and turns it into a ValueCondition
 * in toQuery. Subclasses fill the three protected hooks and may call bindEnterKey so that Enter
 * reports to the FilterChangeListener.
 */
package com.zendeno.frontend.condition;

import com.zendeno.core.comm.request.filter.ValueCondition;
import com.zendeno.core.model.ReferenceStep;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.condition.editor.ValueException;
import com.welneria.framework.gui.KeyBindings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base class for the value condition panels.
 */
public abstract class FilterPanelBase extends JPanel {
    private FilterChangeListener listener;

    /**
     * Subclasses that need their own constructor state while building pass false, assign that
     * state, and then call buildUi themselves.
     */
    protected FilterPanelBase(FilterChangeListener listener,
            boolean performLayout)
    {
        this.listener = listener;
        if (performLayout) {
            buildUi();
        }
    }

    public void attachTo(SessionController viewContext) {
    }

    /**
     * The order matters: layout adds the components created in the first step, and listener hooks
     * refer to those same components.
     */
    protected void buildUi() {
        createComponents();
        layoutComponents();
        bindListeners();
    }

    public abstract void applyInput() throws ValueException;

    public abstract void focusInput();

    public abstract ValueCondition toQuery(int refCount,
            List<ReferenceStep> references);

    protected void createComponents() {
    }

    protected void layoutComponents() {
    }

    protected void bindListeners() {
    }

    protected FilterChangeListener getListener() {
        return listener;
    }

    /**
     * Binds plain Enter, with no modifiers, while c has focus; the action calls onFilterChanged on
     * the listener given to the constructor.
     */
    protected void bindEnterKey(JComponent c) {
        KeyBindings.bindKeyCode(
                JComponent.WHEN_FOCUSED,
                c,
                c,
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        listener.onFilterChanged();
                    }
                },
                KeyEvent.VK_ENTER,
                0
        );
    }

    /**
     * ReferenceFilterPanel skips its dialog when this is true and the walker is not interactive;
     * the base always returns true.
     */
    public boolean isQueryValid() {
        return true;
    }
}
