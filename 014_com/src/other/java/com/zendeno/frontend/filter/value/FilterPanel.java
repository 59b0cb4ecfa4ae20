/*
 * Base panel for the value filter editors, running a fixed setup order: createComponents, then
 * layoutComponents, then postLayout. A subclass passes true to run this inside the constructor, or
 * false to call initialize() itself once its own fields are set. Subclasses supply validation,
 * focus handling and building the EvaluationRequest, and the host drives them through those three
 * methods.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.KeyBindings;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.filter.value.editor.ValueEditException;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class FilterPanel extends JPanel{

    private FilterHost owner;

    /**
     * When true, the overridden setup methods run before any subclass field initializers, so they
     * may use only state the base class has already set.
     */
    protected FilterPanel(FilterHost owner, boolean initialize){
        this.owner = owner;
        if(initialize){
            initialize();
        }
    }

    /**
     * Called by the dialog each time the panel is shown; by default it does nothing.
     */
    public void update(ProfilingController controller){
    }

    protected void initialize(){
        createComponents();
        layoutComponents();
        postLayout();
    }

    public abstract void checkInput() throws ValueEditException;

    public abstract void focusInput();

    public abstract EvaluationRequest createFilter(int messageId, List<NamedReference> filters);

    protected void createComponents(){
    }

    protected void layoutComponents(){
    }

    protected void postLayout(){
    }

    protected FilterHost getOwner() {
        return owner;
    }

    protected void addHelpLink(JComponent target){
        // Pressing Enter in the target calls the host's onLinkActivated, which confirms in
        // ValueFilterDialog.
        KeyBindings.bindKeyCode(0, target, target, e -> owner.onLinkActivated(), KeyEvent.VK_ENTER, 0);
    }

    /**
     * When true, the dialog first checks for primitive data on open snapshots and may return
     * without showing the panel.
     */
    public boolean isFilterable(){
        return true;
    }

    /**
     * Called by ValueFilterDialog.disposeEditors on cached panels; by default there is no state to
     * clear.
     */
    public void reset(){
    }
}
