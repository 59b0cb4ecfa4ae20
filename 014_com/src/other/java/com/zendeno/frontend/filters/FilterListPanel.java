/*
 * Base for the method-list tabs of the filter settings dialog. Construction creates the editor
 * through createFilterModel and then lays out the title group, explanation and editor. loadData
 * fills the editor from getFilterList, and applyChanges flushes open edits and writes the editor's
 * pending entries back to that list.
 */
package com.zendeno.frontend.filters;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.frontend.split.AbstractMethodEntryPanel;
import com.zendeno.frontend.split.MethodSource;
import com.zendeno.viewfilter.method.MethodCollection;
import com.zendeno.viewfilter.method.MethodSignature;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public abstract class FilterListPanel<T extends MethodSignature> extends SessionAwarePanel implements MethodSource {
    private AbstractMethodEntryPanel<T> filterModel;

    /**
     * initModel and initLayout run from this constructor, so subclass overrides are invoked before
     * subclass instance fields are assigned and may use only static data or the page.
     */
    protected FilterListPanel(FilterSettingsDialog ownerDialog) {
        super(ownerDialog);
        initModel();
        initLayout();
    }

    protected abstract String getExplanation();

    protected abstract Icon getIcon();

    protected abstract MethodCollection<T> getFilterList();

    protected abstract AbstractMethodEntryPanel<T> createFilterModel();

    protected abstract String getTitleKey();

    protected abstract String getHelpKey();

    /**
     * Must precede initLayout, which adds filterModel to the panel.
     */
    protected void initModel() {
        filterModel = createFilterModel();
    }

    protected void initLayout() {
        setLayout(new MigLayout("insets 0", "[grow]", "[]unrel[grow]"));

        ComponentGroup primaryGroup = new ComponentGroup(ComponentGroup.describeLearnMore(getTitleKey(), getHelpKey()));
        primaryGroup.setIcon(getIcon());
        add(primaryGroup, "split, aligny top, gapright 10");

        HtmlTextPane describeList = new HtmlTextPane(getExplanation());

        add(describeList, "growx, wrap");
        add(filterModel, "grow");
    }

    protected AbstractMethodEntryPanel<T> getFilterModel() {
        return filterModel;
    }

    @Override
    protected void loadData() {
        super.loadData();
        filterModel.setEntries(getFilterList().getMethods());
    }

    @Override
    protected boolean applyChanges() {
        // Edits still open in the editor are flushed first so they are part of the pending
        // entries; applying never reports failure.
        filterModel.flushEdits();
        getFilterList().setMethods(filterModel.getPendingEntries());
        return true;
    }

    @Override
    public StackedDialog getParentTab() {
        return getPage().getDialogParent();
    }

    @Override
    public SessionFrame getSessionFrame() {
        // The cast requires the page's content model to be a SessionFrame.
        return (SessionFrame) getPage().getContentModel();
    }

    @Override
    public void setModified(boolean modified) {
        getPage().setBusy(true);
    }
}
