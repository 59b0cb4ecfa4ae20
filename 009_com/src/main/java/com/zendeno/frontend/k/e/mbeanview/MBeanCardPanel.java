/*
 * Hosts a tab strip and a CardLayout panel, with one card per view action from MBeanTabList.
 * Selecting a tab shows that action's card under its title. The TabContent lifecycle callbacks
 * (refresh, reload, reset, detach) and snapshot changes are broadcast to every action. activate
 * goes only to the selected one. Subclasses can hide the tab strip or supply their own default
 * action.
 */
package com.zendeno.frontend.k.e.mbeanview;

import com.welneria.framework.gui.EdtRunner;
import com.zendeno.core.source.snapshots.Snapshot;
import com.zendeno.frontend.views.common.objecttree.TabContent;
import com.zendeno.frontend.views.mbean.MBeanPanel;
import com.zendeno.frontend.views.mbean.mbeanview.general.DefaultMBeanViewAction;

import java.awt.CardLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MBeanCardPanel extends JPanel implements TabContent {

    /**
     * The tab list owns the view actions. cardHolder holds each action's view under its title, and
     * cardLayout switches between them.
     */
    private MBeanTabList tabs;
    private JPanel cardHolder;
    private CardLayout cardLayout;
    private MBeanPanel owner;

    public MBeanCardPanel(MBeanPanel owner) {
        this.owner = owner;

        // Cards must be built before layoutTabs, because the layout adds both the tab list and the
        // card holder that buildCards creates.
        buildCards();

        layoutTabs();
    }

    @Override
    public JComponent asComponent() {
        return this;
    }

    public MBeanPanel getOwner() {
        return owner;
    }

    private void buildCards() {
        tabs = new MBeanTabList(this);
        cardLayout = new CardLayout();
        cardHolder = new JPanel(cardLayout);

        // build up the default cards based on the tab list
        for (MBeanViewAction<?> mBeanViewAction : tabs.getItems()) {
            // Each card is registered under its action's title. showCard later receives the same
            // title from MBeanViewAction.actionPerformed.
            cardHolder.add(mBeanViewAction.getView(), mBeanViewAction.getTitle());
        }

        // display the first card
        tabs.select(tabs.getItems().getFirst());
    }

    protected void layoutTabs() {
        layoutContent(tabs, cardHolder);
    }

    protected void layoutContent(MBeanTabList tabs, JPanel cardHolder) {
        // With tabs, there are three rows: the tab strip, a 5 pixel gap, the separator, an
        // unrelated gap, then the growing card area. Without tabs, only the growing card area
        // remains.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", (showTabs() ? "[]5[]unrel" : "") + "[grow]"));

        if (showTabs()) {
            add(tabs);
            add(EdtRunner.createSeparator(), "spanx, growx");
        }

        add(cardHolder, "grow, spanx");
    }

    /**
     * Subclasses return false to drop the tab strip and separator and show only the cards.
     */
    protected boolean showTabs() {
        return true;
    }

    public void showCard(String id) {
        cardLayout.show(cardHolder, id);
    }

    public void propagateSnapshot(Snapshot snapshot) {
        // Every view receives the snapshot, not only the visible one, so hidden cards are current
        // when shown.
        tabs.getItems().forEach(mBeanViewAction -> mBeanViewAction.onSnapshotSelected(snapshot));
    }

    @Override
    public void activate() {
        // Only the currently selected tab's view is activated.
        tabs.getSelected().getView().activate();
    }

    @Override
    public void onRefresh() {
        tabs.getItems().forEach(mBeanViewAction -> mBeanViewAction.refresh());
    }

    @Override
    public void onReload() {
        tabs.getItems().forEach(mBeanViewAction -> mBeanViewAction.reloadView());
    }

    @Override
    public void onReset() {
        tabs.getItems().forEach(mBeanViewAction -> mBeanViewAction.clearSelection());
    }

    @Override
    public void onDetach() {
        tabs.getItems().forEach(mBeanViewAction -> mBeanViewAction.dispose());
    }

    /**
     * Called from MBeanTabList's constructor while buildCards runs inside this constructor.
     * Overrides therefore run before any subclass fields are initialized.
     */
    protected DefaultMBeanViewAction createDefaultAction() {
        return new DefaultMBeanViewAction(this);
    }

    /**
     * Returns the first action in tab order whose class is viewClass or a subclass. If none
     * matches, it throws a RuntimeException carrying the class name.
     */
    public <C extends MBeanViewAction> C  findView(Class<C> viewClass) {
        for (MBeanViewAction<?> mBeanViewAction : tabs.getItems()) {
            if (viewClass.isAssignableFrom(mBeanViewAction.getClass())) {
                return viewClass.cast(mBeanViewAction);
            }
        }

        throw new RuntimeException(viewClass.getName());
    }
}
