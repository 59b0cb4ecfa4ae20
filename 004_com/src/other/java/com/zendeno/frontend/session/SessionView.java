/*
 * Main session page for the profiled JVM. It edits the session name, shows the session ID, lets
 * the user pick a session kind and attach mode, hosts one settings panel per attach mode in a card
 * layout, and edits the class, source and native library paths. The selected attach mode comes
 * from two levels of buttons: a toggle per IconKind and, for each kind, a button group of modes.
 * actionPerformed keeps the attach cards, the path cards and the hint visibility in step with
 * those buttons. populate copies a SessionConfig into the widgets, and isNewSession validates the
 * widgets and copies them back, delegating mode-specific settings to the attach panels.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.EnumButtonGroup;
import com.welneria.framework.gui.EnumToggleGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpTextLabel;
import com.welneria.framework.gui.InvalidDataListener;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.PanelDecorations;
import com.welneria.framework.gui.SizingCardLayout;
import com.welneria.framework.util.LabeledItem;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.config.AttachMode;
import com.zendeno.backend.config.IconKind;
import com.zendeno.backend.jre.Jre;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.settings.DirectoryPathEditor;
import com.zendeno.frontend.settings.JarPathEditor;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.settings.SettingsPanel;
import com.zendeno.frontend.settings.ValueKind;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class SessionView extends SettingsPanel implements InvalidDataListener, ActionListener {

    public static final String SESSION_NAME_FIELD = "sessionName";
    private static final String OFFLINE_LINK_TARGET = "zendeno.offline";
    public static final String IDE_LINK_TARGET = "zendeno.ide";
    public static final String TITLE = FrontendMessages.getMessage("profiled.jvm.view.title");
    private JPanel attachPanel;
    private JTextField sessionNameField;
    private JLabel sessionIdLabel;
    private EnumToggleGroup<IconKind> typeToggles;
    /**
     * Holds one settings panel per attach mode; EnumMap iterates in AttachMode declaration order,
     * which fixes the order of the cards and of the onOpen, onSave, load and save calls.
     */
    private EnumMap<AttachMode, SessionSettingsPanel> attachPanels;
    /**
     * For each IconKind, the group of attach modes belonging to it; the group of the selected kind
     * supplies the current attach mode.
     */
    private EnumMap<IconKind, EnumButtonGroup<AttachMode>> typeSelectors;
    private EnumButtonGroup<PathType> pathTypeSelector;
    private JPanel pathCards;
    private CardLayout pathLayout;
    private JarPathEditor classPathPanel;
    private ValueKind sourcePathPanel;
    private DirectoryPathEditor libraryPathPanel;
    private JLabel bytecodeHintLabel;
    private CardLayout attachLayout;
    private DefaultComboBoxModel<Jre> jdkModel;


    /**
     * Listeners are added last, after layoutComponents has set attachLayout and pathLayout, which
     * the handlers use.
     */
    public SessionView(SettingsHost host) {
        super(host);
        initComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object eventSource = event.getSource();
        // A click on a kind toggle or on any mode button switches the attach card, and a click on
        // a path type switches the path card; in either case the bytecode hint and the library
        // path button are updated afterwards.
        if (typeToggles.containsButton(eventSource)
                || matchesTypeSelector(eventSource)) {
            showAttachMode(getAttachMode());
        } else if (pathTypeSelector.containsButton(eventSource)) {
            showPathPanel();
        }
        updateVisibility();
    }

    private void showPathPanel() {
        pathLayout.show(pathCards, pathTypeSelector.getSelectedValue().name());
    }

    private boolean matchesTypeSelector(Object eventSource) {
        for (EnumButtonGroup<AttachMode> typeSelector : typeSelectors.values()) {
            if (typeSelector.containsButton(eventSource)) {
                return true;
            }
        }
        return false;
    }

    private void showAttachMode(AttachMode attachMode) {
        attachLayout.show(attachPanel, attachMode.name());

        for (Map.Entry<IconKind, EnumButtonGroup<AttachMode>> selectorEntry : typeSelectors.entrySet()) {
            EnumButtonGroup<AttachMode> selector = selectorEntry.getValue();
            IconKind iconKind = selectorEntry.getKey();
            // Each mode group is enabled exactly when its own kind toggle is selected.
            selector.setEnabled(typeToggles.isValueSelected(iconKind));
        }
    }

    @Override
    protected boolean isNewSession() {
        // Validation comes first; the path lists and the general fields are written before the
        // attach panels save.
        if (!validateInput()) {
            return false;
        }
        savePathLists();
        SessionConfig sessionSettings = getSessionSettings();
        sessionSettings.setSessionName(sessionNameField.getText());
        sessionSettings.setAttachMode(getAttachMode());
        sessionSettings.setLibraryPath(libraryPathPanel.getPaths());
        sessionSettings.setJvmName(getJvmName());

        for (SessionSettingsPanel panel : attachPanels.values()) {
            // Every attach panel saves, not only the visible one, and each receives isShowing,
            // which is true for the displayed card while this page is on screen. The first panel
            // that returns false stops the loop, and the fields written above stay in the session.
            if (!panel.saveSettings(sessionSettings, panel.isShowing())) {
                return false;
            }
        }

        return true;
    }

    public AttachMode getAttachMode() {
        // The mode takes two lookups: the selected IconKind picks a group from typeSelectors, and
        // that group's selected value is the attach mode.
        IconKind iconKind = typeToggles.getSelectedValue();
        return typeSelectors.get(iconKind).getSelectedValue();
    }

    public String getJvmName() {
        Jre selectedJre = (Jre) jdkModel.getSelectedItem();
        // An empty selection yields an empty name rather than null.
        return selectedJre == null ? "" : selectedJre.getName();
    }

    private void savePathLists() {
        SessionConfig sessionSettings = getSessionSettings();
        sessionSettings.setClassPath(classPathPanel.getPaths());
        sessionSettings.setSourcePath(sourcePathPanel.getPaths());
    }

    @Override
    protected boolean validateChanges() {
        // The path lists are copied into the session before the base check, so that check sees the
        // paths currently held in the editors.
        savePathLists();
        return super.validateChanges();
    }

    public JarPathEditor getClassPathPanel() {
        return classPathPanel;
    }

    public boolean isApplicationMode() {
        return getAttachMode() == AttachMode.APPLICATION;
    }

    @Override
    public void onOpen() {
        for (SessionSettingsPanel panel : attachPanels.values()) {
            panel.onOpen();
        }
    }

    @Override
    public void onSave() {
        for (SessionSettingsPanel panel : attachPanels.values()) {
            panel.onSave();
        }
        // The JRE list is rebuilt after all attach panels have saved.
        JreChoices.reload(jdkModel);
    }

    @Override
    public void invalidData(String message, JComponent component) {
        // validateInput reports a blank session name through this method; the component passed in
        // receives focus after the message.
        selectPanel();
        DialogUtil.showMessage(getOwnerWindow(), message, null, 2);
        component.requestFocus();
    }

    @Override
    public void populate() {
        SessionConfig sessionSettings = getSessionSettings();
        sessionNameField.setText(sessionSettings.getSessionName());
        String sessionId = sessionSettings.getSessionId();
        // A value such as "12345678" parses to at least the threshold and is replaced by the
        // temporary label. A non-numeric or too large value such as "abc" or "99999999999" throws
        // NumberFormatException and is shown as it stands, and an empty ID skips the parse.
        try {
            // numeric IDs from this value on are shown as temporary
            if (!sessionId.isEmpty() && Integer.parseInt(sessionId) >= 10000000) {
                sessionId = "<" + FrontendMessages.getMessage("temporary.label") + ">";
            }
        } catch (NumberFormatException e) {
        }
        sessionIdLabel.setText(sessionId);
        classPathPanel.setPaths(sessionSettings.getClassPath());
        sourcePathPanel.setPaths(sessionSettings.getSourcePath());
        libraryPathPanel.setPaths(sessionSettings.getLibraryPath());
        AttachMode attachMode = sessionSettings.getAttachMode();
        IconKind iconKind = attachMode.getIconKind();
        typeToggles.setSelectedValue(iconKind);
        // The selected kind's group receives the stored mode and every other group is cleared, so
        // getAttachMode and showAttachMode see one consistent selection.
        for (Map.Entry<IconKind, EnumButtonGroup<AttachMode>> selectorEntry : typeSelectors.entrySet()) {
            EnumButtonGroup<AttachMode> selector = selectorEntry.getValue();
            IconKind selectorIconKind = selectorEntry.getKey();
            if (selectorIconKind == iconKind) {
                selector.setSelectedValue(attachMode);
            } else {
                selector.deselectAll();
            }
        }
        showAttachMode(attachMode);
        // The JRE list is reloaded before the stored JVM name is looked up and selected in it.
        JreChoices.reload(jdkModel);
        String jvmName = sessionSettings.getJvmName();
        jdkModel.setSelectedItem(ConfigManager.getInstance().getJvmConfigurations().findJre(jvmName));
        for (SessionSettingsPanel panel : attachPanels.values()) {
            panel.loadSettings(sessionSettings);
        }
        // The path area always reopens on the class path card, and only after the attach panels
        // have loaded.
        pathTypeSelector.setSelectedValue(PathType.CLASS_PATH);
        showPathPanel();
        updateVisibility();
    }

    private void initComponents() {
        sessionNameField = new JTextField(" ");
        sessionNameField.setName(SESSION_NAME_FIELD);
        sessionIdLabel = new JLabel(" ");
        typeToggles = new EnumToggleGroup<IconKind>(IconKind.values());
        for (IconKind iconKind : IconKind.values()) {
            JToggleButton toggle = typeToggles.getButton(iconKind);
            toggle.setIcon(IconProvider.getIcon(iconKind));
            toggle.setHorizontalTextPosition(SwingConstants.CENTER);
            toggle.setVerticalTextPosition(SwingConstants.BOTTOM);
        }
        typeSelectors = new EnumMap<IconKind, EnumButtonGroup<AttachMode>>(IconKind.class);
        for (IconKind iconKind : IconKind.values()) {
            // AttachMode.forIconKind supplies the modes in each kind's group; a group with a
            // single mode gets a different row layout in addTypeRow.
            typeSelectors.put(iconKind, new EnumButtonGroup<AttachMode>(AttachMode.forIconKind(iconKind)));
        }
        pathTypeSelector = new EnumButtonGroup<PathType>(PathType.values());
        classPathPanel = new JarPathEditor(getOwnerWindow());
        sourcePathPanel = new ValueKind(getOwnerWindow());
        libraryPathPanel = new DirectoryPathEditor(getOwnerWindow());
        jdkModel = new DefaultComboBoxModel<Jre>();
        attachPanels = new EnumMap<AttachMode, SessionSettingsPanel>(AttachMode.class);
        // Each AttachMode key here becomes a card name in createAttachPanel and a lookup key for
        // attachPanels.get in validateInput.
        attachPanels.put(AttachMode.LOCAL_ATTACH, new LocalAttachPanel(this));
        attachPanels.put(AttachMode.REMOTE_ATTACH, new RemoteAttachPanel(this));
        attachPanels.put(AttachMode.APPLICATION, new ApplicationPanel(this));
        attachPanels.put(AttachMode.WEBSTART, new WebStartPanel(this));
        // The hint label starts empty; updateVisibility sets its text and whether it is visible.
        bytecodeHintLabel = GuiUtils.withSmallFont(new JLabel(""));
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][][][grow]"));

        add(new JLabel(FrontendMessages.getMessage("session.name.label")), "gapleft 3, split");
        add(sessionNameField, "growx");
        add(new JLabel(FrontendMessages.getMessage("session.id.label")));
        add(sessionIdLabel);
        add(new HelpTextLabel(FrontendMessages.getHtml("config.session.id.description",
            "The session ID is needed if you start the profiled JVM without the ZendeNo GUI " +
                "and want to tell the profiling agent what profiling settings it should use. " +
                "With the ID you can choose the session for <a href=\"" + OFFLINE_LINK_TARGET + "\">offline profiling</a> " +
                "or for remote profiling with the\"nowait\" option.")),
            "wrap");
        add(createTypePanel(), "growx");
        attachPanel = createAttachPanel();
        add(attachPanel, "growx");
        add(createPathPanel(), "grow");
    }

    private void addListeners() {
        typeToggles.addActionListener(this);
        for (EnumButtonGroup<AttachMode> typeSelector : typeSelectors.values()) {
            typeSelector.addActionListener(this);
        }
        pathTypeSelector.addActionListener(this);
    }

    private JPanel createTypePanel() {
        JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("session.type.title"));
        panel.setLayout(new MigLayout("insets 0", "[]unrel[grow]", "[grow][grow][grow][grow]"));

        boolean first = true;
        // Rows follow IconKind declaration order because typeSelectors is an EnumMap; only the
        // first row leaves out the newline constraint.
        for (Map.Entry<IconKind, EnumButtonGroup<AttachMode>> typeEntry : typeSelectors.entrySet()) {
            EnumButtonGroup<AttachMode> selector = typeEntry.getValue();
            addTypeRow(panel, typeEntry.getKey(), selector, first);
            first = false;
        }

        return panel;
    }

    private void addTypeRow(JPanel panel, IconKind iconKind, EnumButtonGroup<AttachMode> selector, boolean first) {
        JToggleButton toggle = typeToggles.getButton(iconKind);
        // Each toggle spans two rows and shares a width size group with the other kind toggles.
        panel.add(toggle, (first ? "" : "newline, ") + "spany 2, sgx buttons");

        // A kind with a single mode gets only a title, centred over both rows. Otherwise the title
        // sits at the bottom of the first row, and the second row holds a description followed by
        // the kind's mode buttons.
        boolean singleChild = selector.getButtonCount() == 1;
        MultiLineLabel label = new MultiLineLabel(iconKind.getTitle());
        panel.add(label.getComponent(), "growx, " + (singleChild ? "spany 2, aligny center" : "aligny bottom"));

        if (!singleChild) {
            JLabel toggleDescription = SwingLafUtils.bindToToggleInverted(new JLabel(iconKind.getDescription()), toggle);
            panel.add(toggleDescription, "newline, skip, split");
            selector.addButtonsTo(panel);
        }
    }

    private JPanel createAttachPanel() {
        // attachLayout is assigned here, inside the constructor call, and the cards are keyed by
        // AttachMode.name() so that showAttachMode can select them.
        JPanel panel = new JPanel(attachLayout = new SizingCardLayout());
        for (Map.Entry<AttachMode, SessionSettingsPanel> panelEntry : attachPanels.entrySet()) {
            AttachMode attachMode = panelEntry.getKey();
            panel.add(panelEntry.getValue(), attachMode.name());
        }
        return panel;
    }

    private JPanel createPathPanel() {
        JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("java.file.path.title"));
        PanelDecorations.decorate(panel);
        // hidemode 3 makes hidden components, such as the bytecode hint, take no space in the
        // layout.
        panel.setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));
        panel.add(bytecodeHintLabel, "skip");
        JPanel pathTypePanel = new JPanel(new MigLayout("wrap", "[]"));
        pathTypeSelector.addButtonsTo(pathTypePanel);
        panel.add(pathTypePanel);
        panel.add(createPathCards(), "grow, push");
        return panel;
    }

    private JPanel createPathCards() {
        pathLayout = new CardLayout();
        pathCards = new JPanel(pathLayout);
        // The cards are keyed by PathType.name(), the same key showPathPanel uses.
        pathCards.add(classPathPanel, PathType.CLASS_PATH.name());
        pathCards.add(sourcePathPanel, PathType.SOURCE_PATH.name());
        pathCards.add(libraryPathPanel, PathType.LIBRARY_PATH.name());
        pathLayout.show(pathCards, classPathPanel.getName());
        return pathCards;
    }

    private boolean validateInput() {
        // A name made only of spaces fails. After that, only the panel of the current attach mode
        // is validated, not the hidden ones.
        if (sessionNameField.getText().trim().length() == 0) {
            invalidData(FrontendMessages.getMessage("enter.session.name.alert"), sessionNameField);
            return false;
        }
        SessionSettingsPanel panel = attachPanels.get(getAttachMode());
        if (!panel.validateInput()) {
            return false;
        }
        return true;
    }

    private void updateVisibility() {
        AttachMode attachMode = getAttachMode();
        // The bytecode hint appears only on the class path card in modes other than APPLICATION:
        // LOCAL_ATTACH with the class path selected shows it, and APPLICATION never does.
        if (attachMode != AttachMode.APPLICATION
                && pathTypeSelector.isValueSelected(PathType.CLASS_PATH)) {
            bytecodeHintLabel.setText(FrontendMessages.getMessage("session.classpath.bytecode"));
            bytecodeHintLabel.setVisible(true);
        } else {
            bytecodeHintLabel.setText("");
            bytecodeHintLabel.setVisible(false);
        }
        if (attachMode == AttachMode.APPLICATION) {
            pathTypeSelector.getButton(PathType.LIBRARY_PATH).setVisible(true);
        } else {
            // Outside APPLICATION mode the library path button is hidden, and if library path was
            // the selected type, the selection first moves to the class path.
            if (pathTypeSelector.isValueSelected(PathType.LIBRARY_PATH)) {
                pathTypeSelector.setSelectedValue(PathType.CLASS_PATH);
            }
            pathTypeSelector.getButton(PathType.LIBRARY_PATH).setVisible(false);
        }
    }

    public DefaultComboBoxModel<Jre> getJdkModel() {
        return jdkModel;
    }

    public List<String> getClassPaths() {
        return classPathPanel.getPaths();
    }

    public void setClassPaths(List<String> classPaths) {
        classPathPanel.setPaths(classPaths);
    }

    /**
     * Path categories offered by pathTypeSelector. Each constant's name is also its card key in
     * pathCards, toString returns the display name, and getHelpText returns the help text, which
     * is null for CLASS_PATH.
     */
    public enum PathType implements LabeledItem {
        CLASS_PATH(FrontendMessages.getMessage("path.type.class.path"), null),
        SOURCE_PATH(FrontendMessages.getMessage("path.type.source.path"),
            FrontendMessages.getHtml("path.type.source.path",
                "The source path optionally lists archives and directories that contain source code for " +
                    "some or all of the entries in the class path. " +
                    "The sources of the selected JDK contained in <tt>src.zip</tt> will be automatically appended " +
                    "if they are installed.<p>The source path is is used by the built-in source code viewer " +
                    "and is not required if you profile with an <a href=\"" + IDE_LINK_TARGET + "\">IDE integration</a>.</p>")),
        LIBRARY_PATH(FrontendMessages.getMessage("path.type.library.path"),
            FrontendMessages.getHtml("path.type.library.path",
                "The native library path consists of directories that are added to the native library environment variable. " +
                    "The name of the native library environment variable depends on the operating system.<p>" +
                    "You only have to specify the native library path when you load native libraries by calling " +
                    "<tt>System.loadLibrary()</tt> or for resolving dependent libraries that are dynamically loaded by your native libraries.</p>"));

        private String displayName;
        private String helpText;

        private PathType(String displayName, String helpText) {
            this.displayName = displayName;
            this.helpText = helpText;
        }

        @Override
        public String getHelpText() {
            return helpText;
        }

        @Override
        public String toString() {
            return displayName;
        }

    }

}
