/*
 * Base class for tabs that edit a list of methods stored as a MethodSelection in the dialog's
 * settings. Subclasses supply the description, icon, selection, overhead flag and reset callback.
 * Construction creates the MethodListPanel and then lays out the icon, the description and the
 * list. reload copies the selection's methods into the list, and checkSubmittable writes the
 * list's selected methods back and always accepts.
 */
package com.zendeno.frontend.filters;

import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.BaseDialog;
import com.zendeno.interception.hook.MethodSelection;
import com.zendeno.frontend.methodselect.MethodListOwner;
import com.zendeno.frontend.methodselect.MethodListPanel;
import com.zendeno.frontend.settings.ProbePanelBase;
import com.zendeno.frontend.MainWindow;

import javax.swing.Icon;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public abstract class FilterListPanel extends ProbePanelBase implements MethodListOwner {
    private MethodListPanel filterList;

    /**
     * initFilterList must run before buildUi, which adds the list it creates. Both can be
     * overridden and run during construction, so subclass overrides execute before the subclass's
     * instance fields are initialized.
     */
    protected FilterListPanel(FilterSettingsPanel p_filterSettingsPanel) {
        super(p_filterSettingsPanel);
        initFilterList();
        buildUi();
    }

    protected abstract String getDescription();
    protected abstract Icon getIcon();
    protected abstract MethodSelection getFilterSet();
    protected abstract boolean isOverheadTracked();

    protected void initFilterList() {
        filterList = new MethodListPanel(this, true, isOverheadTracked(), createAction());
    }

    protected abstract MethodListPanel.ResetCallback createAction();

    protected void buildUi() {
        setLayout(new MigLayout("insets 0", "[grow]", "[]unrel[grow]"));

        add(new JLabel(getIcon()), "split, aligny top, gapright 10");
        add(new HtmlPane(getDescription()), "growx, wrap");

        add(filterList, "grow");
    }

    /**
     * @see ProbePanelBase#reload()
     */
    @Override
    protected void reload() {
        super.reload();
        filterList.loadMethods(getFilterSet().getMethods());
    }

    /**
     * @see ProbePanelBase#checkSubmittable()
     */
    @Override
    protected boolean checkSubmittable() {
        // There is no validation step, so submitting always overwrites the selection with the list
        // contents.
        getFilterSet().setMethods(filterList.getSelectedMethods());
        return true;
    }

    @Override
    public BaseDialog getParentWindow() {
        return getParentDialog().getActivePanel();
    }

    @Override
    public MainWindow getSessionState() {
        // The cast assumes the dialog's model is a MainWindow.
        return (MainWindow)getParentDialog().getModel();
    }

    @Override
    public void setDirty(boolean dirty) {
        // The flag is ignored: every call, even setDirty(false), marks the parent dialog ready.
        getParentDialog().setReady(true);
    }
}
