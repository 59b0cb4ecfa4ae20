/*
 * Hosts a method table that a subclass supplies, fills it from a subclass-provided data source and
 * writes the edited list back. The constructor runs initTable before layoutComponents, so the
 * table exists when it is laid out. loadData copies getDataSource().getEntries() into the table,
 * and isNewSession stops editing and stores the table's edited items back into the same source.
 * The panel is also the SessionConfigHolder the table reports to: the table's change notifications
 * reach setSelected, which marks the settings host modified.
 */
package com.zendeno.frontend.view;

import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.TextLabel;
import com.welneria.framework.gui.TreeEditSupport;
import com.zendeno.backend.config.Config;
import com.zendeno.backend.config.ConfigBase;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.settings.SettingsPanel;
import com.zendeno.frontend.methodselection.MethodActionBase;
import com.zendeno.frontend.methodselection.SessionConfigHolder;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public abstract class EntityListPanel<T extends Config> extends SettingsPanel implements SessionConfigHolder {

    /**
     * Set once by initTable during construction and used by loadData, isNewSession and the layout.
     */
    private MethodActionBase<T> table;

    protected EntityListPanel(SettingsHost host) {
        super(host);
        initTable();
        layoutComponents();
    }

    protected abstract String getTitle();
    protected abstract Icon getIcon();
    protected abstract ConfigBase<T> getDataSource();
    protected abstract MethodActionBase<T> createTable();
    protected abstract String getTitleText();
    protected abstract String getSubtitleText();

    protected void initTable() {
        // This runs inside the superclass constructor chain, so a createTable implementation
        // cannot rely on the subclass's own instance fields having been initialised yet.
        table = createTable();
    }
    
    protected void layoutComponents() {
        // One growing column and two rows: a natural-height header row, an unrelated gap, then a
        // row that takes all remaining height.
        setLayout(new MigLayout("insets 0", "[grow]", "[]unrel[grow]"));
        TreeEditSupport editSupport = new TreeEditSupport(TreeEditSupport.createTitleText(getTitleText(), getSubtitleText()));
        editSupport.setIcon(getIcon());
        // "split" keeps this component and the title label added next in the same header cell;
        // "wrap" on the label ends the header row.
        add(editSupport, "split, aligny top, gapright 10");
        add(withHyperlinks(new TextLabel(getTitle())), "growx, wrap");
        add(table, "grow");
    }

    protected MethodActionBase<T> getTable() {
        return table;
    }

    @Override
    public void loadData() {
        super.loadData();
        table.setItems(getDataSource().getEntries());
    }

    @Override
    protected boolean isNewSession() {
        // Any edit still in progress is finished first, so getEditedItems reflects it before the
        // list replaces the data source entries.
        table.stopEditing();
        getDataSource().setEntries(table.getEditedItems());
        return true;
    }

    @Override
    public StackedDialog getActions() {
        return getHost().getDialog();
    }

    @Override
    public MainWindow getSession() {
        // Throws ClassCastException if the host's frontend context is not a MainWindow; the table
        // uses this for profiled-class searches.
        return (MainWindow) getHost().getFrontendContext();
    }

    @Override
    public void setSelected(boolean flag) {
        // The flag is ignored, so every call, including the table's modified(), marks the host as
        // changed.
        getHost().setModified(true);
    }
}
