/*
 * A start-center dialog that shows four content panels as non-closable vertical tabs: sessions,
 * quick attach, app server and snapshot. Each panel is created only when first needed and is
 * registered as a property-change source when created. Only the selected tab's openEnabled changes
 * affect the OK button, which is labeled "start". OK runs the selected panel's checkInput and
 * stores its attach model in selectedType; Cancel stores TYPE_CANCELED. Both also store the
 * session panel's state, and callers read selectedType and the getters after the dialog closes.
 */
package com.zendeno.frontend.start;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.app.ApplicationSupport;
import com.welneria.framework.gui.CroppedIcon;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.Lazy;
import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.SessionConfigProvider;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.attach.QuickAttachPanel;
import com.zendeno.frontend.windows.AboutDialog;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class StartCenterFrame extends AbstractDialog implements PropertyChangeListener {
    private static final Icon centerIcon = FrontendUtil.loadImage("startcenter.png");
    private static final Icon openIcon = FrontendUtil.loadImage("startcenter_open_32.png");
    private static final Icon attachIcon = FrontendUtil.loadImage("startcenter_attach_32.png");
    private static final Icon newIcon = FrontendUtil.loadImage("startcenter_new_32.png");
    private static final Icon snapshotIcon = FrontendUtil.loadImage("startcenter_snapshot_32.png");

    private com.welneria.framework.gui.tabs.TabbedContainer tabs;
    private Collection<Lazy<ContentPanel>> panels;
    /**
     * Result of the last dialog run. It is TYPE_NONE before the first show, reset to TYPE_CANCELED
     * on each show, and overwritten by okPressed or closeForSession.
     */
    private AttachModel selectedType = AttachModel.TYPE_NONE;

    private FrameSession owner;

    public StartCenterFrame(FrameSession owner) {
        super(owner.getWindow());
        this.owner = owner;

        initDialog();
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("start.center.title");
    }

    @Override
    protected JComponent getContentComponent() {
        return tabs.getComponent();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Only a panel that reports an open request triggers OK; any other source gets the default
        // dialog handling.
        if (src instanceof ContentPanel && ((ContentPanel) src).isOpenRequested()) {
            okPressed();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        Object src = e.getSource();

        // Events from panels in background tabs are ignored, so a hidden panel cannot change the
        // OK button.
        if (e.getPropertyName().equals("openEnabled") && tabs.getSelectedTab().getContent() == src) {
            getOkButton().setEnabled((Boolean) e.getNewValue());
        }
    }

    public void showQuickAttach() {
        tabs.selectTab(QuickAttachPanel.class);
    }

    public AttachModel getSelectedType() {
        return selectedType;
    }

    public AttachableInfo getAttachInfo() {
        return getAttachPanel().getAttachInfo();
    }

    /**
     * Reads the snapshot configuration from the ContentElement tab.
     */
    public SnapshotConfig getSessionConfig() {
        return getSnapshotPanel().getSnapshotConfig();
    }

    /**
     * Takes the config from whichever tab is selected at the time of the call.
     */
    public SessionConfig getSessionConf2() {
        return getSelectedPanel().getSessionConfig();
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Preset to cancelled so that closing by any path other than OK or closeForSession
            // reports a cancellation.
            selectedType = AttachModel.TYPE_CANCELED;
            // Only panels that were already created are reset; tabs never opened stay uncreated.
            Lazy.forEachCreated(panels, ContentPanel::reset);
            // Recomputes the selection flags and the OK state before the selected tab is
            // activated.
            updateSelection();
            tabs.getSelectedTab().activate();
        } else {
            tabs.getSelectedTab().deactivate();
        }
        super.setVisible(b);
    }

    public void openWithConfig(SessionConfig sessionConfig) {
        // Clears the session tab, selects the given config in it, and then brings that tab to the
        // front.
        SessionPanel ontent = getQuickAttachPanel();

        ontent.reset();
        ontent.selectConfig(sessionConfig);
        tabs.selectTab(SessionPanel.class);
    }

    /**
     * Returns the SessionPanel tab, whose state okPressed and cancel store.
     */
    private SessionPanel getQuickAttachPanel() {
        return tabs.getPanel(SessionPanel.class);
    }

    private QuickAttachPanel getAttachPanel() {
        return tabs.getPanel(QuickAttachPanel.class);
    }

    private ContentElement getSnapshotPanel() {
        return tabs.getPanel(ContentElement.class);
    }

    public void closeForSession() {
        // Marks the run as a session start before hiding, so the hide only deactivates the tab and
        // this value is kept.
        selectedType = AttachModel.TYPE_SESSION;
        this.setVisible(false);
    }

    public boolean canUseConfig(SessionConfig sessionConfig) {
        return getQuickAttachPanel().canUseConfig(sessionConfig);
    }

    public void handleMousePressed(MouseEvent e) {
        tabs.handleMousePressed(e);
    }

    public void handleMouseReleased(MouseEvent e) {
        tabs.handleMouseReleased(e);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        getOkButton().setText(FrontendMessages.getMessage("start.action"));
        getCancelButton().setText(FrontendMessages.getMessage("close.action"));

        tabs = new com.welneria.framework.gui.tabs.TabbedContainer(100, null);
        tabs.setOrientation(com.welneria.framework.gui.tabs.TabbedContainer.Orientation.VERTICAL);
        
        panels = new ArrayList<>();
        // Each panel is wrapped in Lazy so it is built only when first needed; addPanel also
        // arranges its listener registration at that point.
        addPanel(SessionPanel.SESSION_TITLE, SessionPanel.class,
                new Lazy<>(() -> new SessionPanel(owner, this, true)), openIcon);
        addPanel(QuickAttachPanel.toolbarTitle, QuickAttachPanel.class,
                new Lazy<>(() -> new QuickAttachPanel(owner, this, new SessionConfigProvider() {
                    SessionConfig sessionConfig = new SessionConfig();
                    @Override
                    public SessionConfig getSessionConf() {
                        return sessionConfig;
                    }
                }, true)), attachIcon);
        addPanel(AppServerPanel.APP_SERVER_TITLE, AppServerPanel.class,
                new Lazy<>(() -> new AppServerPanel(owner, this)), newIcon);
        addPanel(ContentElement.SNAPSHOT_TITLE, ContentElement.class,
                new Lazy<>(() -> new ContentElement(owner, this)), snapshotIcon);

        tabs.finishSetup();
    }

    private void addPanel(String title, Class<? extends ContentPanel> clz, Lazy<ContentPanel> lPanel, final Icon icon) {
        // The listener is attached when the panel is created, so panels built later on demand are
        // connected as well.
        lPanel.whenCreated(p -> p.addPropertyChangeListener(StartCenterFrame.this));
        panels.add(lPanel);
        tabs.addTab(new com.welneria.framework.gui.tabs.TabDescriptor<ContentPanel>(title, clz, lPanel) {
            @Override
            public boolean isCloseable() {
                return false;
            }

            @Override
            public Icon getIcon(boolean big) {
                return icon;
            }
        });
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        tabs.addChangeListener((e) -> {
            updateSelection();
        });
    }

    @Override
    protected void onFirstActivated() {
        super.onFirstActivated();

        getContentPane().requestFocus();
        ApplicationSupport.notifyShown(FrontendApplication.getInstance());
    }

    @Override
    protected int getDefaultWidth() {
        return 670;
    }

    @Override
    protected int getDefaultHeight() {
        return 500;
    }

    @Override
    protected JPanel createHeader() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]push[]"));
        panel.setBackground(AboutDialog.BACKGROUND_COLOR);

        int height = centerIcon.getIconHeight();
        int width = centerIcon.getIconWidth();
        // Splits the header image into left and right halves, which the push column pushes to
        // opposite edges; a 600-pixel image gives two 300-pixel halves starting at x 0 and 300,
        // and with an odd width such as 601 the last pixel column is dropped.
        panel.add(new JLabel(new CroppedIcon(centerIcon, 0, 0, width / 2, height)));
        panel.add(new JLabel(new CroppedIcon(centerIcon, width / 2, 0, width / 2, height)));

        // A separator on its own row, spanning both columns, closes off the header.
        panel.add(SwingLafUtils.createHorizontalSeparator(), "newline 0, spanx, growx");

        return panel;
    }

    @Override
    protected void okPressed() {
        ContentPanel contentPanel = getSelectedPanel();
        // Invalid input keeps the dialog open and leaves selectedType unchanged.
        if (contentPanel.checkInput()) {
            selectedType = contentPanel.getAttachModel();
            // The session panel's state is stored whether the dialog is closed with OK or with
            // Cancel.
            getQuickAttachPanel().storeState();
            super.okPressed();
        }
    }

    @Override
    protected void cancel() {
        selectedType = AttachModel.TYPE_CANCELED;
        getQuickAttachPanel().storeState();
        super.cancel();
    }

    private void updateSelection() {
        ContentPanel selectedPanel = getSelectedPanel();
        // Marks each created panel as selected or not, comparing it by identity with the current
        // tab, then recomputes the OK state from the selected panel.
        Lazy.forEachCreated(panels, p -> p.setSelected(p == selectedPanel));
        selectedPanel.updateOpenEnabled(true);
    }

    public void openPanelFor(PanelType panelType) {
        if (panelType != null) {
            // A null type is ignored; otherwise the matching tab is brought up and told which type
            // was requested.
            Class clz = panelClassFor(panelType);
            tabs.selectTab(clz);
            getSelectedPanel().initForType(panelType);
        }
    }

    private Class<? extends ContentPanel> panelClassFor(PanelType panelType) {
        switch (panelType) {
        case APPSERVER:
            return AppServerPanel.class;
        case LOCAL_ATTACH:
            return QuickAttachPanel.class;
        case SNAPSHOT:
            return ContentElement.class;
        default:
            // Any other panel type falls back to the session panel.
            return SessionPanel.class;
        }
    }

    @Override
    protected void setupButtonPanel(JPanel parent) {
        super.setupButtonPanel(parent);
        // Each panel may add its own controls to the shared button panel.
        Lazy.forEachValue(panels, p -> p.setupButtonPanel(parent));
    }

    private ContentPanel getSelectedPanel() {
        // The cast works because every tab is added through addPanel, which takes a ContentPanel
        // class.
        return (ContentPanel) tabs.getSelectedComponent();
    }

}
