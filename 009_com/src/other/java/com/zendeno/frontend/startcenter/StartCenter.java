/*
 * Shows the start pages (sessions, quick attach, app server, snapshot) in a vertical ViewRegistry
 * inside a blocking OK/cancel dialog. Each page is created lazily. addPage registers its factory
 * and icon, plus a hook that subscribes this dialog to the page's property changes. A page's
 * "openEnabled" property drives the OK button only while that page is selected. An action event
 * from a ready page accepts the dialog. After closing, callers read getSelectedType and the
 * page-specific getters.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.CroppedIcon;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.pages.Lazy;
import com.welneria.framework.gui.pages.ViewDescriptor;
import com.welneria.framework.gui.switcher.ViewRegistry;
import com.welneria.framework.util.AppUtil;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.attach.JvmInstance;
import com.zendeno.attach.connection.ConnectionOptions;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.frame.ProbeData;
import com.zendeno.frontend.frame.UiColors;
import com.zendeno.frontend.startcenter.attach.QuickAttachPanel;
import com.zendeno.model.ProfileData;
import com.zendeno.model.SessionConfig;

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
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class StartCenter extends OkCancelDialog {
    private static final Icon              logoIcon               = Resources.loadIcon("startcenter.png");
    private static final Icon              openIcon               = Resources.loadIcon("startcenter_open_32.png");
    private static final Icon              attachIcon             = Resources.loadIcon("startcenter_attach_32.png");
    private static final Icon              newIcon                = Resources.loadIcon("startcenter_new_32.png");
    private static final Icon              snapshotIcon           = Resources.loadIcon("startcenter_snapshot_32.png");
    private static final Color             backgroundColor        = new LightOrDarkColor(Color.WHITE, new Color(50, 50, 50));

    private ViewRegistry                   pageSwitcher;
    /**
     * Holds TYPE_NONE only before the first setVisible(true). It is then TYPE_CANCELED until
     * accept stores the page's attach filter, or until switchToSession stores TYPE_SESSION.
     */
    private PageType                       currentType            = PageType.TYPE_NONE;
    /**
     * The same factories the switcher uses. They are kept here so that already-built pages can be
     * reset or activated through applyToCreated without building the others.
     */
    private Collection<Lazy<StartPage>> pageFactories;

    private ProbeData                      frontend;

    public StartCenter(final ProbeData frontend) {
        super(frontend.getOwnerWindow());

        this.frontend = frontend;

        // initComponents must run first, because initLayout, initListeners and refreshPages all
        // use pageSwitcher.
        initComponents();
        initLayout();
        initListeners();

        refreshPages();
    }

    @Override
    protected Color getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    protected String getDialogTitle() {
        return Messages.getMessage("start.center.title");
    }

    @Override
    protected JComponent getContent() {
        return pageSwitcher.getComponent();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        // An action from a page accepts the dialog only when that page reports ready. Everything
        // else goes to the superclass.
        if (src instanceof StartPage && ((StartPage) src).isReady()) {
            onAccept();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object src = evt.getSource();

        // Unselected pages may fire openEnabled too; only the selected page's state is allowed to
        // change the OK button.
        if (evt.getPropertyName().equals("openEnabled") && pageSwitcher.getSelectedView().getInstance() == src) {
            getOkButton().setEnabled((Boolean) evt.getNewValue());
        } else {
            super.propertyChange(evt);
        }
    }

    public void showLocalAttach() {
        pageSwitcher.showView(QuickAttachPanel.class);
    }

    public PageType getSelectedType() {
        return currentType;
    }

    public JvmInstance getAttachTarget() {
        // Reads from the quick attach page even when another page is selected.
        return getLocalAttachPanel().getAttachedJvm();
    }

    public ConnectionOptions getConnectionConfig() {
        return getLocalAttachPanel().getConnectionOptions();
    }

    public SnapshotSettings getSnapshotSettings() {
        return getSnapshotPanel().getSnapshotSettings();
    }

    public SessionConfig getSessionConf() {
        return getCurrentPage().getSessionConf();
    }

    @Override
    public void setVisible(boolean value) {
        if (value) {
            // Starts as cancelled, so closing without accepting reports a cancel.
            currentType = PageType.TYPE_CANCELED;
            // Only pages already built are reset; pages built later start fresh.
            Lazy.applyToCreated(pageFactories, p -> p.reset());
            refreshPages();
            pageSwitcher.getSelectedView().onShow();

            // requests the attach page later on the event dispatch thread
            SwingUtilities.invokeLater(this::getLocalAttachPanel);
        } else {
            pageSwitcher.getSelectedView().onHide();
        }

        super.setVisible(value);
    }

    public void openSessionConf(SessionConfig config) {
        SessionPanel panel = getSessionPanel();
        panel.reset();
        panel.load(config);
        pageSwitcher.showView(SessionPanel.class);
    }

    private SessionPanel getSessionPanel() {
        return pageSwitcher.getViewInstance(SessionPanel.class);
    }

    private QuickAttachPanel getLocalAttachPanel() {
        return pageSwitcher.getViewInstance(QuickAttachPanel.class);
    }

    private SnapshotPage getSnapshotPanel() {
        return pageSwitcher.getViewInstance(SnapshotPage.class);
    }

    public void switchToSession() {
        currentType = PageType.TYPE_SESSION;
        // Hiding directly after setting TYPE_SESSION bypasses onAccept, so the value is not
        // overwritten by a page's attach filter.
        setVisible(false);
    }

    public boolean validateSessionConf(SessionConfig session) {
        return getSessionPanel().isValid(session);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        pageSwitcher.mousePressed(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        pageSwitcher.mouseReleased(e);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        getOkButton().setText(Messages.getMessage("start.action"));

        getCancelButton().setText(Messages.getMessage("close.action"));

        pageSwitcher = new ViewRegistry(100);
        pageSwitcher.setOrientation(ViewRegistry.Orientation.VERTICAL);

        pageFactories = new ArrayList<>();

        Lazy<StartPage> sessionFactory = new Lazy<StartPage>(() -> new SessionPanel(frontend, this, true));
        addPage(SessionPanel.ID, SessionPanel.class, sessionFactory, openIcon);

        // The quick attach page gets its own ProfileData holding a new SessionConfig, made once
        // per page instance.
        addPage(QuickAttachPanel.TOOLBAR_TITLE, QuickAttachPanel.class,
                new Lazy<StartPage>(() -> new QuickAttachPanel(frontend, this, new ProfileData() {
                    private SessionConfig sessionConf = new SessionConfig();

                    @Override
                    public SessionConfig getSessionConf() {
                        return sessionConf;
                    }
                })), attachIcon);

        addPage(AppServerPage.ID, AppServerPage.class, new Lazy<StartPage>(() -> new AppServerPage(frontend, this)),
                newIcon);

        addPage(SnapshotPage.ID, SnapshotPage.class,
                new Lazy<StartPage>(() -> new com.zendeno.frontend.startcenter.SnapshotPage(frontend, this)), snapshotIcon);

        // Must follow every addPage call so that all registered views are laid out.
        pageSwitcher.layoutViews();
    }

    private void addPage(String id, Class<? extends StartPage> c, Lazy<StartPage> f, Icon i) {
        // Runs when the page is first built, so every page, however late it is created, reports
        // openEnabled changes to propertyChange.
        f.onCreate(page -> page.addPropertyChangeListener(this));
        pageFactories.add(f);
        pageSwitcher.addView(new ViewDescriptor<StartPage>(id, c, f) {
            @Override
            public Icon getIcon(boolean selected) {
                // The same icon is used whether or not the view is selected.
                return i;
            }
        });
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        getContentPane().add(createHeader(), "North");
    }

    @Override
    protected boolean isBlocking() {
        return true;
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Every page switch re-runs refreshPages, so only the newly selected page stays active.
        pageSwitcher.addChangeListener((ChangeListener) e -> {
            refreshPages();
        });
    }

    @Override
    protected void onOpened() {
        super.onOpened();

        getContentPane().requestFocus();

        AppUtil.applicationReady(FrontendApplication.getInstance());
    }

    @Override
    protected ButtonsType getButtonsType() {
        return ButtonsType.NONE;
    }

    @Override
    protected int getPreferredWidth() {
        return 800;
    }

    @Override
    protected int getPreferredHeight() {
        return 600;
    }

    private JPanel createHeader() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]push[]"));
        panel.setBackground(UiColors.HEADER_BACKGROUND);

        int h = logoIcon.getIconHeight();
        int w = logoIcon.getIconWidth();
        // The logo is split into halves that the "[]push[]" columns place at opposite ends, with
        // the separator spanning below. A width of 400 gives two 200-pixel crops starting at 0 and
        // 200. An odd width such as 401 also gives 200-pixel crops, so the last pixel column is
        // dropped.
        panel.add(new JLabel(new CroppedIcon(logoIcon, 0, 0, w / 2, h)));
        panel.add(new JLabel(new CroppedIcon(logoIcon, w / 2, 0, w / 2, h)));
        panel.add(EdtRunner.createSeparator(), "newline 0, spanx, growx");

        return panel;
    }

    @Override
    protected void onAccept() {
        StartPage page = getCurrentPage();
        // Accept is refused, and the dialog stays open, while the selected page cannot attach. On
        // success the session panel is disposed before the superclass accepts.
        if (page.isAttachEnabled()) {
            currentType = page.getAttachFilter();
            getSessionPanel().dispose();
            super.onAccept();
        }
    }

    @Override
    protected void onCancel() {
        // Cancel also disposes the session panel, like accept does.
        currentType = PageType.TYPE_CANCELED;
        getSessionPanel().dispose();
        super.onCancel();
    }

    private void refreshPages() {

        // Requires a selected view, because the page is dereferenced below.
        StartPage currentPage = getCurrentPage();

        // Touches only pages already built: the selected one becomes active and the rest inactive.
        Lazy.applyToCreated(pageFactories, page -> page.setActive(page == currentPage));

        currentPage.onVisibilityChanged(true);
    }

    public void openPage(PageKind kind) {
        // A null kind leaves the current page as it is.
        if (kind != null) {
            Class<? extends StartPage> pageClass = pageClassOf(kind);
            pageSwitcher.showView(pageClass);
            // The view is shown first, so getCurrentPage returns the target page, which then
            // receives the requested kind.
            getCurrentPage().setRequestedPage(kind);
        }
    }

    private Class<? extends StartPage> pageClassOf(PageKind kind) {
        switch (kind) {
        case APPSERVER:
            return AppServerPage.class;
        case LOCAL_ATTACH:
            return QuickAttachPanel.class;
        case SNAPSHOT:
            return SnapshotPage.class;
        // Any kind not listed above falls back to the session page.
        default:
            return SessionPanel.class;
        }
    }

    @Override
    protected void initPanel(JPanel panel) {
        super.initPanel(panel);

        // Uses applyToAll rather than applyToCreated, so every registered page contributes its
        // panels.
        Lazy.applyToAll(pageFactories, page -> page.addPanelsTo(panel));
    }

    private StartPage getCurrentPage() {
        return (StartPage) pageSwitcher.getSelectedInstance();
    }
}
