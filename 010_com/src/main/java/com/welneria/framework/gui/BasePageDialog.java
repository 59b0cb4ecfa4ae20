/*
 * Hosts a set of BasePage panels in a dialog, either as tabs of a FlatLaf tabbed pane or, when
 * tabbed is off before createComponents runs, in a single scrollable panel. Pages registered with
 * addPage(String, BasePage) are kept in order in pages, and that list drives validation on OK,
 * reset on Cancel and the refresh each time the dialog is shown. Showing the dialog sizes it,
 * calls beforeShow and afterShow on every page, selects the default page unless suppressed, and
 * then clears the dirty flag that pages raise through PageHost.setDirty.
 */
package com.welneria.framework.gui;

import com.formdev.flatlaf.extras.components.FlatTabbedPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public abstract class BasePageDialog extends BaseDialog2 implements PageHost {

    /**
     * Read by createComponents to decide whether tabs or singlePane is built, so it must be set
     * before components are created.
     */
    private boolean tabbed = true;
    private JPanel contentPanel;
    private FlatTabbedPane tabs;
    private ScrollablePanel singlePane;
    private List<BasePage> pages = new ArrayList<>();
    /**
     * One-shot flag: when set, the next refreshPages keeps the current tab instead of selecting
     * the default page, then clears itself.
     */
    private boolean suppressSelect;
    private boolean dirty;

    /**
     * Matched by exact class in findPage; null or an unmatched class makes the first registered
     * page the default.
     */
    private Class defaultPage;

    protected BasePageDialog(Window owner) {
        super(owner);
    }

    public void setDefaultPage(Class p) {
        this.defaultPage = p;
    }

    @Override
    public void addPage(BasePage page) {
        // Through PageHost this only brings the page's tab to the front; a page is put into pages
        // only by addPage(String, BasePage).
        selectPage(page);
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isTabbed() {
        return tabbed;
    }

    public void setTabbed(boolean tabbed) {
        this.tabbed = tabbed;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Runs before super.setVisible so bounds, page state and the dirty flag are ready
            // before the dialog appears.
            prepareShow();
        }
        super.setVisible(visible);
    }

    protected void setSuppressSelect(boolean suppressSelect) {
        this.suppressSelect = suppressSelect;
    }

    public void selectPage(BasePage page) {
        if (tabs != null) {
            tabs.setSelectedComponent(page.getScrollView());
        }
    }

    @Override
    public BaseDialog getContext() {
        return this;
    }

    protected JPanel newPanel(String constraints) {
        return SpinnerFactory.createPanel(constraints);
    }

    protected JPanel newHeaderPanel(String constraints) {
        return SpinnerFactory.createHeaderPanel(constraints);
    }

    public static JPanel newSectionPanel(String constraints) {
        return SpinnerFactory.createSectionPanel(constraints);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        if (tabbed) {
            tabs = new FocusAwareTabbedPane() {
                // Widens the preferred size to fit every tab header in one row: tab-area insets
                // 4+4, pane insets 1+1 and tabs 90 and 110 wide give 210, which replaces a
                // preferred width of 180.
                @Override
                public Dimension getPreferredSize() {
                    Dimension pref = super.getPreferredSize();
                    int tabCount = tabs.getTabCount();
                    int tabWidth = 0;
                    Insets tabAreaInsets = UIManager.getInsets("TabbedPane.tabAreaInsets");
                    Insets tabBorder = tabs.getInsets();
                    tabWidth += tabAreaInsets.left + tabAreaInsets.right + tabBorder.left + tabBorder.right;
                    for (int i = 0; i < tabCount; i++) {
                        tabWidth += tabs.getBoundsAt(i).width;
                    }
                    pref.width = Math.max(pref.width, tabWidth);
                    return pref;
                }

            };
            // On each selection change every other page gets onTabDeselected before the selected
            // page gets onTabSelected.
            tabs.addChangeListener((l) -> {
                BasePage curPage = getSelectedPage();
                for (var page : pages) {
                    if (page != curPage) {
                        page.onTabDeselected();
                    }
                }
                curPage.onTabSelected();
            });
        } else {
            singlePane = new ScrollablePanel(
                    new MigLayout("insets 0, wrap, hidemode 3", "[grow, fill]"));
        }

        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setMinimumSize(GuiUtils.ZERO_DIMENSION);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        if (tabbed) {
            contentPanel.add(tabs, BorderLayout.CENTER);
        } else {
            contentPanel.add(singlePane.getScrollView(), BorderLayout.CENTER);
        }
    }

    @Override
    protected JComponent getCenterComponent() {
        return contentPanel;
    }

    public JPanel getSinglePane() {
        return singlePane;
    }

    protected BasePage getSelectedPage() {
        // Relies on every tab holding a page's scroll view, as addPage(String, BasePage) adds it,
        // so the viewport's view is the page itself.
        return (BasePage) ((BorderlessScrollPane) tabs.getSelectedComponent())
                .getViewport().getView();
    }

    protected void addPage(String title, BasePage page) {
        if (tabs != null) {
            tabs.addTab(title, page.getScrollView());
        }
        // Pages are kept even without tabs, so validation, reset and refresh still reach them;
        // this method does not place the page in the single pane.
        pages.add(page);
    }

    @Override
    protected void onOk() {
        // An invalid page leaves the dialog open with that page's tab selected; beforeCommit and
        // the base OK handling run only when every page passes.
        if (!validatePages()) {
            return;
        }
        beforeCommit();
        super.onOk();
    }

    boolean validatePages() {
        for (var page : pages) {
            if (!page.isPageValid()) {
                if (tabs != null) {
                    tabs.setSelectedComponent(page.getScrollView());
                }
                return false;
            }
        }
        return true;
    }

    protected void beforeCommit() {

    }

    @Override
    protected void onCancel() {
        resetPages();
        super.onCancel();
    }

    void resetPages() {
        for (var page : pages) {
            page.reset();
        }
    }

    protected BasePage getDefaultPage() {
        BasePage page = findPage(defaultPage);
        if (page == null) {
            // Throws on an empty list; refreshPages only calls this when pages is not empty.
            page = pages.getFirst();
        }
        return page;
    }

    protected BasePage findPage(Class pageClass) {
        for (var page : pages) {
            if (page.getClass() == pageClass) {
                return page;
            }
        }
        return null;
    }

    private void prepareShow() {
        setBounds(computeBounds());
        refreshPages();
        // Cleared after the refresh so changes made by the pages' beforeShow and afterShow hooks
        // do not count as edits.
        setDirty(false);
    }

    void refreshPages() {
        for (var page : pages) {
            // Each page gets beforeShow then afterShow in registration order, all before the
            // dialog becomes visible.
            page.beforeShow();
            page.afterShow();
        }
        if (!pages.isEmpty() && tabs != null && !suppressSelect) {
            selectPage(getDefaultPage());
        }
        suppressSelect = false;
    }

}
