/*
 * A dialog that shows one editor per tab: a column of toggle buttons picks which card is shown
 * beside it. Tabs are registered by buildTabs during initialize, and each tab's editor is created
 * only when its tab is first selected. Until then a loading card shows while a shared single
 * background thread requests the editor; its creation runs on the event thread, and the component
 * is added and shown in later event-thread steps. A pending title and pending action are handed to
 * the next editor created or selected, then cleared. Validation, modification checks, refresh and
 * disposal cover only loaded editors.
 */
package com.sylanex.widgets;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.CommonIcons;

import java.awt.CardLayout;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class TabbedPanel<T extends EditorAction> extends StartupBaseDialog implements ActionListener {
    /**
     * Cards are looked up by name, so no tab may use this name.
     */
    private static final String LOADING_CARD = "$loading$";

    private static final Border emptyBorder = BorderFactory.createEmptyBorder(5,0,0,0);
    /**
     * Shared by all instances and created on first layout; with a single thread, tab loads run one
     * at a time in submit order, at priority NORM_PRIORITY + 2.
     */
    private static ExecutorService executor;

    private static void ensureExecutor() {
        if(executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setPriority(Thread.NORM_PRIORITY + 2);
                    return t;
                }
            });
        }
    }

    private ButtonGridPanel tabButtons;

    private JPanel cardPanel;

    private JPanel loadingPanel;
    private CardLayout cardLayout;

    private List<TabEntry<T>> tabs;
    private TabEntry<T> selectedTab;

    private String pendingTabName;
    private String pendingTitle;
    /**
     * True while selectTab selects a button itself, so the button's item listener does not call
     * selectTab again.
     */
    private boolean ignoreSelection;

    private EditorAction.ItemHook pendingAction;

    public TabbedPanel(BaseFrame owner) {
        super(owner);
    }

    public TabbedPanel(BaseDialog owner) {
        super(owner);
    }

    @Override
    protected void initialize() {
        // Filling tabs before the inherited setup keeps the entries available to later steps such
        // as layoutComponents, which makes one button per entry.
        tabs = new ArrayList<TabEntry<T>>();
        buildTabs();
        super.initialize();
    }

    public void setInitialTab(String tabName) {
        this.pendingTabName = tabName;
    }

    public void setPendingAction(EditorAction.ItemHook pendingAction) {
        this.pendingAction = pendingAction;
    }

    public void setPendingTitle(String pendingTitle) {
        this.pendingTitle = pendingTitle;
    }

    protected abstract void buildTabs();

    protected void addTab(TabEntry<T> entry) {
        tabs.add(entry);
    }

    @Override public void setVisible(boolean visible) {
        if(visible) prepareShow();
        super.setVisible(visible);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        ensureExecutor();

        tabButtons = new ButtonGridPanel(1);
        // Buttons follow registration order; only the loading card is added here, and each editor
        // card is added once loaded.
        for(TabEntry<T> entry : tabs) {
            tabButtons.add(createTabButton(entry));
        }

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setMinimumSize(CommonIcons.MINIMUM_SIZE);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(0,3,0,3));

        loadingPanel = createLoadingPanel();
        cardPanel.add(loadingPanel, LOADING_CARD);
    }

    private JPanel createLoadingPanel() {
        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.add(new JLabel("Loading ..."), "align 50% 50%");
        return panel;
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent windowEvent) {
                // Opens the first tab if nothing was selected before opening; at least one tab
                // must exist.
                if(selectedTab == null) {
                    selectTab(tabs.get(0));
                }
            }
        });
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel panel = new JPanel(new MigLayout(
                "insets 5",
                "[][fill, grow]",
                "[fill, grow]"));
        panel.add(tabButtons);
        panel.add(cardPanel);
        return panel;
    }

    private JToggleButton createTabButton(final TabEntry<T> entry) {
        JToggleButton button = new JToggleButton(entry.getTitle(), entry.getIcon());
        button.setName(entry.getName());
        button.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Deselection events are ignored; only a button becoming selected switches tabs.
                if(!ignoreSelection && e.getStateChange() == ItemEvent.SELECTED) {
                    selectTab(entry);
                }
            }
        });
        entry.setButton(button);
        return button;
    }

    /**
     * Compares by identity and checks only loaded entries, so it never starts a load; with no
     * match nothing happens.
     */
    public void selectTabFor(EditorAction item) {
        for(TabEntry<T> entry : tabs) {
            if(entry.isLoaded()) {
                if(entry.getItem() == item) {
                    selectTab(entry);
                    break;
                }
            }
        }
    }

    private void selectTab(final TabEntry<T> entry) {
        if(selectedTab != null && selectedTab != entry) {
            selectedTab.getItem().onDeselected();
        }

        JToggleButton button = entry.getButton();
        // Keeps the button in step when the tab is chosen in code rather than by a click.
        if(!button.isSelected()) {
            ignoreSelection = true;
            try{ button.setSelected(true); } finally { ignoreSelection = false; }
        }
        selectedTab = entry;

        final String name = entry.getName();
        // For an unloaded tab the pending title and action are applied inside getItem when the
        // editor is created; for a loaded one they are applied below.
        if(!entry.isLoaded()) {
            cardLayout.show(cardPanel, LOADING_CARD);

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        //Get the item *outside* of the event queue.
                        final T item = entry.getItem();

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                //Get component and add to panel *as* *event* *thread*.
                                final JComponent c = item.getContentComponent();
                                c.setBorder(null);
                                if(!item.hasCustomBorder()) {
                                    item.getInnerPanel().setBorder(emptyBorder);
                                }
                                cardPanel.add(c, name);
                                // The user may have picked another tab while loading; the card is
                                // still added under its name, so selecting this tab later just
                                // shows it.
                                if(selectedTab == entry) {
                                    EventQueue.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            //Show the card in a later event.
                                            cardLayout.show(cardPanel, name);
                                            cardPanel.invalidate();
                                            cardPanel.validate();
                                        }
                                    });
                                }
                            }
                        });
                    } catch(Throwable t) {
                        // On failure the loading card stays up.
                        t.printStackTrace();
                    }
                }
            });
        } else {
            T item = entry.getItem();
            applyPendingTitle(item);
            applyPendingAction(item);

            cardLayout.show(cardPanel, name);
        }
    }

    private void applyPendingTitle(EditorAction item) {
        // Passes null when nothing is pending; clearing ensures each pending value reaches one
        // editor only.
        item.applyTitle(pendingTitle);
        pendingTitle = null;
    }

    private void applyPendingAction(EditorAction item) {
        item.applyAction(pendingAction);
        pendingAction = null;
    }

    /**
     * Runs the inherited validation without the loaded-tab checks and shouldValidate.
     */
    protected void validateBase() {
        super.validateTabs();
    }

    @Override
    protected void validateTabs() {
        //Stop if any loaded tab is not valid.
        for(T item : getLoadedTabs()) {
            if(!item.isValidInput()) {
                return;
            }
        }

        if(shouldValidate()) {
            super.validateTabs();
        }
    }

    /**
     * In tab order; entries not yet loaded are left out, so no editor is created here.
     */
    protected Collection<T> getLoadedTabs() {
        List<T> result = new ArrayList<T>(tabs.size());
        for(TabEntry<T> entry : tabs) {
            if(entry.isLoaded()) {
                result.add(entry.getItem());
            }
        }
        return result;
    }

    /**
     * Tabs never loaded count as unmodified.
     */
    public boolean isModified() {
        for(T item : getLoadedTabs()) {
            if(item.isModified()) {
                return true;
            }
        }
        return false;
    }

    protected boolean shouldValidate() {
        return true;
    }

    @Override
    protected void disposeTabs() {
        // Loaded editors are disposed before the inherited disposal.
        for(T item : getLoadedTabs()) {
            item.disposeTab();
        }
        super.disposeTabs();
    }

    protected TabEntry<T> getSelectedTab() {
        return selectedTab;
    }

    private void prepareShow() {
        // Bounds are reset every time the dialog is shown.
        setBounds(getInitialBounds());

        // On the first show without a pending name, windowOpened picks the first tab instead. When
        // re-showing with no pending name, findTab(null) finds nothing, so the first tab is
        // selected again; an unknown name falls back the same way.
        if(selectedTab != null || pendingTabName != null) {
            TabEntry<T> tabToShow = findTab(pendingTabName);
            if(tabToShow == null) tabToShow = tabs.get(0);
            selectTab(tabToShow);
            pendingTabName = null;
        }

        for(T item : getLoadedTabs()) {
            item.refresh();
        }
    }

    /**
     * Exact, case-sensitive match; a null name matches nothing.
     */
    private TabEntry<T> findTab(String tabName) {
        for(TabEntry<T> entry : tabs) {
            if(entry.getName().equals(tabName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Non-static so getItem can apply the enclosing dialog's pending title and action; its T is a
     * separate type parameter.
     */
    public abstract class TabEntry<T extends EditorAction> {
        private String name;

        private Icon icon;
        private String title;

        private T item;
        private JToggleButton button;

        protected TabEntry(String name, Icon icon, String title) {
            this.name = name;
            this.icon = icon;
            this.title = title;
        }

        protected abstract T createItem();

        public String getName() {
            return name;
        }

        public Icon getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public JToggleButton getButton() {
            return button;
        }

        public void setButton(JToggleButton button) {
            this.button = button;
        }

        /**
         * Stays false if createItem returned null.
         */
        public boolean isLoaded() {
            return item != null;
        }

        /**
         * Creates the editor lazily on the event thread and blocks the caller until done.
         * invokeAndWait cannot be called from the event thread, so there only loaded entries may
         * be asked. If waiting is interrupted or creation throws, the error is printed and the
         * result may be null.
         */
        public T getItem() {
            if(item == null) {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            item = createItem();

                            // The pending values reach the editor before initItem sets its owner
                            // and refreshes it.
                            applyPendingTitle(item);
                            applyPendingAction(item);

                            initItem(item);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return item;
        }

        /**
         * Overridable hook run once per editor, right after creation on the event thread.
         */
        protected void initItem(T item1) {
            item1.setOwner(TabbedPanel.this);
            item1.refresh();
        }
    }
}
