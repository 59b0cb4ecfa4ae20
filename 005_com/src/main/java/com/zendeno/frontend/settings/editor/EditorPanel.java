/*
 * Base panel for filter editors that holds a host and a column context. onInput passes arguments
 * to applyArguments and commits only when they are accepted, and addEditor ties Enter on a child
 * component to the same commitValue.
 */
package com.zendeno.frontend.settings.editor;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.d.b.grid.ColumnBase;

import java.awt.EventQueue;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public abstract class EditorPanel<T> extends JPanel {
    private EditorHost<T> host;
    private ColumnBase<T> context;

    public EditorPanel(EditorHost<T> host, ColumnBase<T> context) {
        this.host = host;
        this.context = context;

        setOpaque(false);
        setLayout(new MigLayout("insets 0", "[nogrid]"));
    }

    protected abstract boolean applyArguments(RangeComparisonMode comparisonMode, List<Object> args);

    protected abstract void commitValue();

    public void onInput(RangeComparisonMode comparisonMode, List<Object> args) {
        // Empty input never reaches applyArguments, so subclasses can count on at least one
        // argument.
        if (args.isEmpty()) {
            return;
        }

        if (applyArguments(comparisonMode, args)) {
            commitValue();
        }
    }

    protected ColumnBase<T> getContext() {
        return context;
    }

    protected EditorHost<T> getHost() {
        return host;
    }

    protected <C extends JComponent> C addEditor(C c) {
        return addEditor(c, null);
    }

    /**
     * applyValue, when given, runs before commitValue, so any state it pushes from the component
     * is seen by the commit.
     */
    protected <C extends JComponent> C addEditor(C comp, Consumer<C> applyValue) {
        JComponent focusable = toFocusable(comp);

        focusable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only a plain Enter commits; Enter with Shift, Ctrl or any other modifier is
                // ignored.
                if (e.getKeyCode() != KeyEvent.VK_ENTER || e.getModifiersEx() != 0) {
                    return;
                }

                if (applyValue != null) {
                    applyValue.accept(comp);
                }

                commitValue();

                // Focus is requested on a later event, after the commit and the current key
                // handling have finished.
                EventQueue.invokeLater(focusable::requestFocus);
            }
        });

        return comp;
    }

    /**
     * Keys go to the inner combo box of an EnumComboPanel or to a spinner's text field. A spinner
     * whose editor is not a JSpinner.DefaultEditor throws ClassCastException.
     */
    private <C extends JComponent> JComponent toFocusable(C c) {
        if (c instanceof EnumComboPanel<?> panel) {
            return panel.getComboBox();
        }

        if (c instanceof JSpinner spinner) {
            return ((JSpinner.DefaultEditor) (spinner.getEditor())).getTextField();
        }

        return c;
    }

    public void reset() {

    }
}
