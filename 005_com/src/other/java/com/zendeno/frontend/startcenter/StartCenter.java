/*
 * Start-center dialog offering four pages in a vertical tree navigator: open a saved session,
 * attach, create a session, open a snapshot. It records the user's choice in resultType. Each
 * page's LazyHolder is configured to add this dialog as a property listener, so an openEnabled
 * change enables OK, but only for the current page. Tab changes and showing the dialog run
 * updatePages, which tells created pages whether they are visible and activates the current one.
 * Callers show the dialog, then read getResultType with the matching getter, such as getAttachInfo
 * or getSnapshotConfig.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.ConfirmDialog;
import com.welneria.framework.gui.CroppedIcon;
import com.welneria.framework.gui.LazyHolder;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.nodes.ItemNode;
import com.welneria.framework.gui.nodes.TreeBase;
import com.welneria.framework.update.UpdateManager;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.jfr.JfrRecording;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.attach.containers.AttachTabs;
import com.zendeno.frontend.menu.AboutDialog;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionConfig2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class StartCenter extends ConfirmDialog {

    private static final Icon startIcon = Dialogs.loadIcon("startcenter.png");
    private static final Icon openIcon = Dialogs.loadIcon("startcenter_open_32.png");
    private static final Icon attachIcon = Dialogs.loadIcon("startcenter_attach_32.png");
    private static final Icon newIcon = Dialogs.loadIcon("startcenter_new_32.png");
    private static final Icon snapshotIcon = Dialogs.loadIcon("startcenter_snapshot_32.png");
    private static final Color backgroundColor = new LightOrDarkColor(Color.WHITE, new Color(50, 50, 50));

    private TreeBase tabs;
    private Collection<LazyHolder<AbstractStartPanel>> pageHolders;
    /**
     * TYPE_NONE until first shown. Then it becomes TYPE_CANCELED on show or cancel, TYPE_SESSION
     * from closeWithSession, or the current page's action type when applySize accepts that page.
     */
    private ActionType resultType = ActionType.TYPE_NONE;
    private ActiveViewHolder context;

    public StartCenter(ActiveViewHolder context) {
        super(context.getFrame());
        this.context = context;
        // addListeners attaches to tabs, so createButtons, which builds tabs and registers the
        // pages, has to run first.
        createButtons();
        buildLayout();
        addListeners();
        registerKeyBindings();
    }

    @Override
    protected Color getTitleBarColor() {
        return backgroundColor;
    }

    @Override
    protected String createTitle() {
        return Messages2.getString("start.center.title");
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        return tabs.getView();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // A page that confirms on action is applied directly through applySize; any other action
        // takes the inherited path.
        if (source instanceof AbstractStartPanel && ((AbstractStartPanel) source).confirmsOnAction()) {
            applySize();
            return;
        }
        super.actionPerformed(e);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        Object source = e.getSource();
        // Only the current page's openEnabled reaches the OK button; the same event from any other
        // page goes to the superclass.
        if (e.getPropertyName().equals("openEnabled") && tabs.getCurrentItem().getComponent() == source) {
            getOkButton().setEnabled((Boolean) e.getNewValue());
            return;
        }
        super.propertyChange(e);
    }

    public void showAttachPage() {
        tabs.showPage(AttachTabs.class);
    }

    public ActionType getResultType() {
        return resultType;
    }

    public AgentSettings getAttachInfo() {
        // Both attach getters read the attach page no matter which page is current.
        return getAppServerPage().getAttachInfo();
    }

    public JfrRecording getAttachSettings() {
        return getAppServerPage().getAttachProfile();
    }

    public SnapshotSelection getSnapshotConfig() {
        return getSnapshotPage().getSelectedSnapshot();
    }

    public SessionConfig2 getSessionConf4() {
        return currentPage().getSelectedSession();
    }

    public void closeWithSession() {
        // The result is set before hiding, so it is already TYPE_SESSION once the dialog is
        // hidden.
        resultType = ActionType.TYPE_SESSION;
        setVisible(false);
    }

    public boolean isLoadable(SessionConfig2 sessionConf) {
        return getSessionPage().editSession(sessionConf);
    }

    @Override
    public void setVisible(final boolean visible) {
        if (visible) {
            // On show the result starts as canceled and created pages reset their open state.
            // Visibility is then redistributed, and the current navigator item is activated before
            // the dialog appears.
            resultType = ActionType.TYPE_CANCELED;
            LazyHolder.forEachCreated(pageHolders, AbstractStartPanel::resetOpenEnabled);
            updatePages();
            tabs.getCurrentItem().activate();
            // Runs on a later event-dispatch pass. The returned page is discarded, so only the
            // lookup's side effects matter.
            SwingUtilities.invokeLater(this::getAppServerPage);
        }
        else {
            // On hide the current navigator item is disposed before the superclass hides the
            // dialog.
            tabs.getCurrentItem().dispose();
        }

        super.setVisible(visible);
    }

    public void openWithConf(SessionConfig2 conf) {
        OpenSessionPanel sessionPanel = getSessionPage();
        sessionPanel.resetOpenEnabled();
        // The session is selected on the freshly reset page before that page is shown.
        sessionPanel.selectSession(conf);
        tabs.showPage(OpenSessionPanel.class);
    }

    private OpenSessionPanel getSessionPage() {
        return tabs.getPage(OpenSessionPanel.class);
    }

    private AttachTabs getAppServerPage() {
        return tabs.getPage(AttachTabs.class);
    }

    private SnapshotPanel getSnapshotPage() {
        return tabs.getPage(SnapshotPanel.class);
    }

    @Override
    public void forwardMousePressed(MouseEvent mouseEvent) {
        tabs.dispatchMousePressed(mouseEvent);
    }

    @Override
    public void forwardMouseReleased(MouseEvent mouseEvent) {
        tabs.dispatchMouseReleased(mouseEvent);
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        getOkButton().setText(Messages2.getString("start.action"));
        getCancelButton().setText(Messages2.getString("close.action"));
        tabs = new TreeBase(100, null);
        tabs.setOrientation(TreeBase.Orientation.VERTICAL);
        this.pageHolders = new ArrayList<>();

        // The order of the addPage calls sets the navigator order: open, attach, new, snapshot.
        addPage(OpenSessionPanel.TOOLBAR_TITLE, OpenSessionPanel.class, new LazyHolder<>(() -> new OpenSessionPanel(context, this, true)), openIcon);
        // The attach page gets its own ConfigSource holding a fresh SessionConfig2, created
        // together with the page.
        addPage(AttachTabs.title, AttachTabs.class, new LazyHolder<>(() -> new AttachTabs(context, this, new ConfigSource() {
            SessionConfig2 sessionConf = new SessionConfig2();

            @Override
            public SessionConfig2 getSessionConf() {
                return sessionConf;
            }
        })), attachIcon);
        addPage(NewSessionPanel.TOOLBAR_TITLE, NewSessionPanel.class, new LazyHolder<>(() -> new NewSessionPanel(context, this)), newIcon);
        addPage(SnapshotPanel.TOOLBAR_TITLE, SnapshotPanel.class, new LazyHolder<>(() -> new SnapshotPanel(context, this)), snapshotIcon);

        tabs.build();
    }

    private void addPage(String title, Class<? extends AbstractStartPanel> panelClass, LazyHolder<AbstractStartPanel> panel, final Icon icon) {
        // Registered through the holder, so the listener is attached to whichever page instance
        // the holder creates.
        panel.configure(startPanel -> startPanel.addPropertyChangeListener(this));
        pageHolders.add(panel);
        // Items never report busy and show the same icon whether selected or not.
        tabs.addItem(new ItemNode<AbstractStartPanel>(title, panelClass, panel) {
            @Override
            public boolean isBusy() {
                return false;
            }

            @Override
            public Icon getIcon(boolean isSelected) {
                return icon;
            }
        });
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        getContentPane().add(createHeader2(), BorderLayout.NORTH);
    }

    @Override
    protected boolean needsMinimumSizeReset() {
        return true;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        tabs.addChangeListener(e -> updatePages());
    }

    @Override
    protected void onFirstActivated() {
        super.onFirstActivated();
        getContentPane().requestFocus();
        UpdateManager.init(FrontendApplication.getInstance());
    }

    @Override
    protected LayoutMode getLayoutMode() {
        return LayoutMode.NONE;
    }

    @Override
    protected int getBaseWidth() {
        return 750;
    }

    @Override
    protected int getBaseHeight() {
        return 550;
    }

    private JPanel createHeader2() {
        JPanel header = new JPanel(new MigLayout("insets 0", "[]push[]"));
        header.setBackground(AboutDialog.BACKGROUND);
        int iconHeight = startIcon.getIconHeight();
        int fullWidth = startIcon.getIconWidth();
        // The start image is cut into two halves that the "[]push[]" columns push to opposite
        // edges. For a width of 801, both halves are 400 wide, starting at 0 and 400, so the last
        // pixel column is dropped.
        int halfWidth = fullWidth / 2;
        JLabel leftLabel = new JLabel(new CroppedIcon(startIcon, 0, 0, halfWidth, iconHeight));
        header.add(leftLabel);
        JLabel rightLabel = new JLabel(new CroppedIcon(startIcon, halfWidth, 0, halfWidth, iconHeight));
        header.add(rightLabel);
        // A zero-gap new row holds a separator spanning both columns.
        header.add(SwingUtils.createHorizontalSeparator(), "newline 0, spanx, growx");
        return header;
    }

    @Override
    protected void applySize() {
        AbstractStartPanel currentPanel = currentPage();
        // A page that is not selectable leaves the result untouched and skips applying. Otherwise
        // its action type becomes the result and the session list is refreshed before applying.
        if (currentPanel.isSelectable()) {
            resultType = currentPanel.getActionType();
            getSessionPage().refreshSessions();
            super.applySize();
        }
    }

    @Override
    protected void cancel() {
        resultType = ActionType.TYPE_CANCELED;
        // Cancel refreshes the session list just as applying does.
        getSessionPage().refreshSessions();
        super.cancel();
    }

    private void updatePages() {
        final AbstractStartPanel currentPanel = currentPage();
        // Only pages already created are notified; the current page then gets setActive(true)
        // directly.
        LazyHolder.forEachCreated(pageHolders, page -> {
            page.onVisibilityChanged(page == currentPanel);
        });
        currentPanel.setActive(true);
    }

    public void showAttachMode(QuickStartOption attachMode) {
        // A null option leaves the current page unchanged.
        if (attachMode != null) {
            Class<? extends AbstractStartPanel> pageClass = pageFor(attachMode);
            tabs.showPage(pageClass);
            currentPage().onOptionSelected(attachMode);
        }
    }

    private Class<? extends AbstractStartPanel> pageFor(QuickStartOption quickStartOption) {
        // APPSERVER maps to the new-session page, LOCAL_ATTACH to the attach page and SNAPSHOT to
        // the snapshot page. Any other option falls back to the open-session page.
        switch (quickStartOption) {
            case APPSERVER:
                return NewSessionPanel.class;

            case LOCAL_ATTACH:
                return AttachTabs.class;

            case SNAPSHOT:
                return SnapshotPanel.class;
        }
        return OpenSessionPanel.class;
    }

    @Override
    protected void addButtonPanelExtras(JPanel buttonPanel) {
        super.addButtonPanelExtras(buttonPanel);
        // Uses forEach over all holders, unlike the forEachCreated calls elsewhere, so every page
        // receives the button panel.
        LazyHolder.forEach(pageHolders, page -> page.onPanelAdded(buttonPanel));
    }

    private AbstractStartPanel currentPage() {
        // Assumes the navigator's selected component is an AbstractStartPanel, which holds for
        // every page added in createButtons.
        return (AbstractStartPanel) tabs.getSelectedComponent();
    }

}
