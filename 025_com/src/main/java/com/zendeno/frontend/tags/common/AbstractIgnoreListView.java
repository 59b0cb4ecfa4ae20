package com.zendeno.frontend.tags.common;

import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.tags.PanelContext;
import com.zendeno.frontend.tags.common.actions.ListAction;
import com.zendeno.viewfilter.method.MethodList;
import com.zendeno.viewfilter.method.MethodSignature;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Settings page that edits a list of methods of the session, such as the ignored methods: an
 * icon with an explanation above the list editor that createAutoTuningAction() makes. Loading
 * copies the stored methods into the editor, applying writes them back.
 */
public abstract class AbstractIgnoreListView<T extends MethodSignature> extends ConfigPanel {

    private final ListAction<T> listAction;

    protected AbstractIgnoreListView(PanelContext context) {
        super(context);
        listAction = createAutoTuningAction();
        layoutComponents();
        registerListeners();
    }

    /**
     * The HTML explanation shown above the list; a link names the class of the page it opens.
     */
    protected abstract String getInfoText();

    protected abstract Icon getIcon();

    protected abstract ListAction<T> createAutoTuningAction();

    /**
     * The heading of the list.
     */
    protected abstract String getAutoTuningLabel();

    /**
     * The help topic of the page.
     */
    protected abstract String getAutoTuningKey();

    /**
     * The message shown when a method is added that is already in the list.
     */
    public abstract String getAlreadyIgnoredMessage();

    /**
     * The stored list that the page edits.
     */
    protected abstract MethodList getIgnoredMethodStore();

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[]rel[grow]"));
        JLabel iconLabel = new JLabel(getIcon());
        add(iconLabel, "split 2, aligny top, gapright 10");
        add(withLinkHandler(new HtmlLabel(getInfoText())), "growx");
        add(new JLabel(getAutoTuningLabel()));
        add(listAction, "grow");
    }

    /**
     * Registers the listeners of the page. Does nothing by default.
     */
    protected void registerListeners() {
    }

    protected ListAction<T> getListAction() {
        return listAction;
    }

    /**
     * Whether the list may be changed, which is while the page is enabled.
     */
    public boolean isModified() {
        return isEnabled();
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        reloadFilters();
    }

    /**
     * Fills the editor from the stored list again.
     */
    @SuppressWarnings("unchecked")
    public void reloadFilters() {
        listAction.setMethods(new ArrayList<T>((List<T>)getIgnoredMethodStore().getMethods()));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected boolean applyChanges() {
        listAction.stopEditing();
        getIgnoredMethodStore().setMethods((List)listAction.getMethods());
        return true;
    }
}
