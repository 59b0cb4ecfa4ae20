/*
 * Panel that places a view component below optional extra components and merges its bindings with
 * those of a source view. createBindings chains each of the three bindings of the source view with
 * the matching binding of the wrapped view. Each getCombined method re-points its chain's delegate
 * to the wrapped view's current binding before returning the chain. Content requests go to the
 * wrapped view.
 */
package com.zendeno.frontend.view.profiling.statistics;

import com.welneria.framework.gui.binding.Binding;
import com.welneria.framework.gui.binding.BindingChain;
import com.welneria.framework.gui.binding.ItemBinding;
import com.welneria.framework.gui.binding.ItemBindingChain;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.ui.common.display.DisplayPanel;

import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

public abstract class ViewPanel<F extends FrontendWindow> extends DisplayPanel<F> {

    private ViewComponent<F> view;
    private BindingChain firstBinding;
    private BindingChain secondBinding;
    private ItemBindingChain thirdBinding;

    protected ViewPanel(ViewComponent<F> sourceView, ViewComponent<F> view) {
        super(sourceView);
        this.view = view;
        // Both calls run inside the constructor, so overrides of createBindings or customizeLayout
        // run before subclass fields are initialized.
        createBindings();
        layoutComponents();
    }

    @Override
    public Binding getCombinedFirstBinding() {
        // The delegate is reset on every call, so the chain always follows the wrapped view's
        // current binding.
        firstBinding.setDelegate(view.getFirstBinding());
        return firstBinding;
    }

    @Override
    public Binding getCombinedSecondBinding() {
        secondBinding.setDelegate(view.getSecondBinding());
        return secondBinding;
    }

    @Override
    public ItemBinding getCombinedThirdBinding() {
        thirdBinding.setDelegate(view.getThirdBinding());
        return thirdBinding;
    }

    protected ViewComponent<F> getView() {
        return view;
    }

    protected void createBindings() {
        firstBinding = new BindingChain(
                getSourceView().getFirstBinding(),
                view.getFirstBinding());
        secondBinding = new BindingChain(
                getSourceView().getSecondBinding(),
                view.getSecondBinding());
        thirdBinding = new ItemBindingChain(
                getSourceView().getThirdBinding(),
                view.getThirdBinding());
    }

    protected void layoutComponents() {
        // Uses a single growing column with wrapping and no insets. Components added in
        // customizeLayout appear above the view, which then takes the remaining space.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]0"));
        customizeLayout();
        add(view, "grow, push");
    }

    protected void customizeLayout() {
    }

    @Override
    public JComponent getContentComponent() {
        // Content comes from the wrapped view, not from this panel.
        return view.getContentComponent();
    }
}
