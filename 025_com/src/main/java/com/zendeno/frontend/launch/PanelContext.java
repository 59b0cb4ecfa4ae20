/*
 * Config page for the profiled JVM, covering session name and ID, a launch-mode toggle with a
 * session-type radio group per mode, a card of settings panels per session type, a JVM combo
 * model, and class, source and library path editors. The selected SessionType always comes from
 * the toggled mode plus that mode's radio group. actionPerformed reacts to any of these buttons by
 * switching the matching card and refreshing the path controls. load pushes a SessionConfig into
 * all widgets and settings panels. save validates, then writes paths, name, type, JVM and each
 * settings panel back, stopping at the first failure.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.ComponentStyles;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.InfoPane;
import com.welneria.framework.gui.InvalidDataHandler;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SizingCardLayout;
import com.welneria.framework.gui.EnumToggleButtonGroup;
import com.welneria.framework.util.Describable;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.jvm.JvmInfo;
import com.zendeno.config.session.SessionType;
import com.zendeno.config.session.LaunchMode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.tags.ClasspathModel;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.tags.LibraryPathPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.SourcePathPanel;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class PanelContext extends ConfigPanel implements InvalidDataHandler, ActionListener {

    public static final String SESSION_NAME = "sessionName";
    /**
     * Used as the link target of the offline-profiling link in the session ID description.
     */
    private static final String OFFLINE_KEY = "zendeno.offline";
    public static final String IDE_KEY = "zendeno.ide";

    public static final String TITLE = FrontendMessages.getMessage("profiled.jvm.view.title");
    private JPanel modePanel;
    private JTextField sessionNameField;
    private JLabel sessionIdLabel;
    private EnumToggleButtonGroup<LaunchMode> modeButtons;
    /**
     * Holds one settings panel per session type. Each panel is loaded, activated, deactivated and
     * applied, but only the panel for the selected type is validated.
     */
    private EnumMap<SessionType, AbstractSettingsPanel> modeHandlers;

    /**
     * Holds one radio group per launch mode, filled with the types SessionType.forMode returns for
     * that mode. showMode enables only the group of the toggled mode.
     */
    private EnumMap<LaunchMode, EnumRadioButtonGroup<SessionType>> typeButtons;
    private EnumRadioButtonGroup<PathType> pathSelector;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private ClasspathModel classPathPanel;
    private SourcePathPanel sourcePathPanel;
    private LibraryPathPanel libraryPathPanel;
    private JLabel classPathNote;
    /**
     * Card layout of modePanel, keyed by SessionType names. It is assigned while createModePanel
     * runs.
     */
    private CardLayout modeLayout;
    private DefaultComboBoxModel<JvmInfo> jvmModel;

    public PanelContext(com.zendeno.frontend.tags.PanelContext context) {
        super(context);
        initComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Mode and type buttons switch the settings card, and path buttons switch the path card.
        // Path visibility is refreshed afterwards in every case, since it depends on both the type
        // and the path choice.
        if (modeButtons.contains(source) || isTypeButton(source)) {
            showMode(getSelectedMode());
        } else if (pathSelector.contains(source)) {
            showPathCard();
        }

        updatePathVisibility();
    }

    private void showPathCard() {
        cardLayout.show(cardPanel, pathSelector.getSelected().name());
    }

    private boolean isTypeButton(Object source) {
        // Every mode's group is checked, because the event may come from a radio button in any of
        // them.
        for (EnumRadioButtonGroup<SessionType> group : typeButtons.values()) {
            if (group.contains(source))
                return true;
        }
        return false;
    }

    private void showMode(SessionType attachMode) {
        // Shows the card named after the type and enables only the group of the toggled mode. The
        // other groups are disabled but keep any selection they had.
        modeLayout.show(modePanel, attachMode.name());
        for (Map.Entry<LaunchMode, EnumRadioButtonGroup<SessionType>> entry : typeButtons.entrySet()) {
            EnumRadioButtonGroup<SessionType> group = entry.getValue();
            LaunchMode type = entry.getKey();
            group.setGroupEnabled(modeButtons.isSelected(type));
        }
    }

    @Override
    protected boolean save() {
        // Validation runs first, so nothing is written on bad input. If a settings panel's apply
        // returns false later on, the fields written before it stay in the config.
        if (!validateInput()){
            return false;
        }

        applyPaths();

        SessionConfig config = getConfig();
        config.setName(sessionNameField.getText());
        config.setSessionType(getSelectedMode());
        config.setLibraryPath(libraryPathPanel.getPaths());
        config.setJvmId(getSelectedJvm());
        for (AbstractSettingsPanel panel : modeHandlers.values()) {
            // Each panel gets whether it is currently showing as the second argument, so the panel
            // for the visible type can be told apart from the hidden ones.
            if (!panel.apply(config, panel.isShowing())) {
                return false;
            }
        }

        return true;
    }

    public SessionType getSelectedMode() {
        LaunchMode type = modeButtons.getSelected();
        // The toggled mode picks the radio group, and that group's choice is the session type.
        // initComponents gives every LaunchMode a group, so the lookup finds one.
        return typeButtons.get(type).getSelected();
    }

    public String getSelectedJvm() {
        JvmInfo jvm = (JvmInfo) jvmModel.getSelectedItem();
        // No selection, or an empty model, yields an empty ID rather than null.
        return jvm == null ? "" : jvm.getId();
    }

    /**
     * Shared by save and saveSettings, so the class and source paths are written even on the
     * shorter saveSettings path. The library path is written only in save.
     */
    private void applyPaths() {
        SessionConfig config = getConfig();
        config.setClassPath(classPathPanel.getPaths());
        config.setSourcePath(sourcePathPanel.getPaths());
    }

    @Override
    protected boolean saveSettings() {
        // Unlike save, this path skips validation and writes only the paths before delegating to
        // the superclass.
        applyPaths();
        return super.saveSettings();
    }

    public ClasspathModel getClassPathPanel() {
        return classPathPanel;
    }

    public boolean isApplication() {
        return getSelectedMode() == SessionType.APPLICATION;
    }

    /**
     * Each constant's name is a card key in the path editor, and its label is the radio button
     * text. CLASS_PATH has no help text.
     */
    public enum PathType implements Describable {

        CLASS_PATH(FrontendMessages.getMessage("path.type.class.path"), null),
        SOURCE_PATH(FrontendMessages.getMessage("path.type.source.path"), FrontendMessages.getText("path.type.source.path",
                "The source path optionally lists archives and directories that contain source code for some or all of the entries in the class path. The sources of the selected JDK contained in <tt>src.zip</tt> will be automatically appended if they are installed.<p>The source path is is used by the built-in source code viewer and is not required if you profile with an <a href=\"zendeno.ide\">IDE integration</a>.</p>")),
        LIBRARY_PATH(FrontendMessages.getMessage("path.type.library.path"), FrontendMessages.getText("path.type.library.path",
                "The native library path consists of directories that are added to the native library environment variable. The name of the native library environment variable depends on the operating system.<p>You only have to specify the native library path when you load native libraries by calling <tt>System.loadLibrary()</tt> or for resolving dependent libraries that are dynamically loaded by your native libraries.</p>"));

        private final String label;
        private final String helpText;

        PathType(String label, String helpText) {
            this.label = label;
            this.helpText = helpText;
        }

        @Override
        public String getHelpText() {
            return helpText;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void onActivate() {
        // Every settings panel is activated, not just the one for the selected type.
        for (AbstractSettingsPanel panel : modeHandlers.values()) {
            panel.activate();
        }
    }

    @Override
    public void onDeactivate() {
        for (AbstractSettingsPanel panel : modeHandlers.values()) {
            panel.deactivate();
        }

        // The JVM model is refreshed after all settings panels are deactivated.
        JreComboBox.refreshModel(jvmModel);
    }

    @Override
    public void invalidData(String description, JComponent field) {
        // Brings this page to the front before the warning, then moves focus to the offending
        // field after the message is closed.
        bringToFront();
        DialogUtil.showMessage(getOwnerWindow(), description, null, JOptionPane.WARNING_MESSAGE);
        field.requestFocus();
    }

    @Override
    public void load() {
        SessionConfig config = getConfig();
        sessionNameField.setText(config.getName());
        String id = config.getId();
        // For example, ID "12" is shown as is and "10000000" becomes the temporary label. An ID
        // that is not a number, or is too large for an int, throws NumberFormatException and is
        // shown unchanged.
        try {
            // very large IDs are shown as temporary sessions
            if (!id.isEmpty() && Integer.parseInt(id) >= 10_000_000) {
                id = "<" + FrontendMessages.getMessage("temporary.label") + ">";
            }
        } catch (NumberFormatException ignore) {
            // ignore
        }
        sessionIdLabel.setText(id);

        classPathPanel.setPaths(config.getClassPath());
        sourcePathPanel.setPaths(config.getSourcePath());
        libraryPathPanel.setPaths(config.getLibraryPath());

        SessionType attachMode = config.getConnectionType();
        // The mode is derived from the stored type. That mode's group selects the type and every
        // other group is cleared, so after load only one group holds a selection.
        LaunchMode type = attachMode.getMode();
        modeButtons.select(type);
        for (Map.Entry<LaunchMode, EnumRadioButtonGroup<SessionType>> entry : typeButtons.entrySet()) {
            EnumRadioButtonGroup<SessionType> group = entry.getValue();
            if (entry.getKey() == type) {
                group.select(attachMode);
            } else {
                group.resetSelection();
            }
        }
        showMode(attachMode);
        // The model is refreshed before the stored JVM ID is looked up, so the selection is made
        // among the current entries.
        JreComboBox.refreshModel(jvmModel);
        jvmModel.setSelectedItem(ConfigManager.getInstance().getGlobalSettings().findJvm(config.getJvmId()));
        for (AbstractSettingsPanel panel : modeHandlers.values()) {
            panel.load(config);
        }
        // Each load starts on the class path card. updatePathVisibility then hides the library
        // path button for non-application types.
        pathSelector.select(PathType.CLASS_PATH);
        showPathCard();
        updatePathVisibility();
    }

    private void initComponents() {
        sessionNameField = new JTextField(" ");
        sessionNameField.setName(SESSION_NAME);
        sessionIdLabel = new JLabel(" ");
        modeButtons = new EnumToggleButtonGroup<LaunchMode>(LaunchMode.values());
        for (LaunchMode type : LaunchMode.values()) {
            JToggleButton button = modeButtons.getToggleButton(type);
            button.setIcon(IconCache.iconFor(type));
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
        }
        // EnumMap iterates in enum declaration order, so the type panel rows follow LaunchMode
        // order.
        typeButtons = new EnumMap<LaunchMode, EnumRadioButtonGroup<SessionType>>(LaunchMode.class);
        for (LaunchMode type : LaunchMode.values()) {
            typeButtons.put(type, new EnumRadioButtonGroup<SessionType>(SessionType.forMode(type)));
        }
        pathSelector = new EnumRadioButtonGroup<PathType>(PathType.values());
        classPathPanel = new ClasspathModel(getOwnerWindow());
        sourcePathPanel = new SourcePathPanel(getOwnerWindow());
        libraryPathPanel = new LibraryPathPanel(getOwnerWindow());
        jvmModel = new DefaultComboBoxModel<JvmInfo>();

        // validateInput looks up the selected type here, so every type a radio group can yield
        // needs an entry. Each entry also becomes a card in createModePanel.
        modeHandlers = new EnumMap<SessionType, AbstractSettingsPanel>(SessionType.class);
        modeHandlers.put(SessionType.LOCAL_ATTACH, new LocalAttachSettingsPanel(this));
        modeHandlers.put(SessionType.REMOTE_ATTACH, new SessionStartPanel(this));
        modeHandlers.put(SessionType.KUBERNETES, new KubernetesSettingsPanel(this));
        modeHandlers.put(SessionType.APPLICATION, new ApplicationSettingsPanel(this));
        modeHandlers.put(SessionType.WEBSTART, new WebStartPanel(this));
        classPathNote = SwingLafUtils.styleNoteLabel(new JLabel(""));
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][][][grow]"));
        add(new JLabel(FrontendMessages.getMessage("session.name.label")), "gapleft 3, split");
        add(sessionNameField, "growx");
        add(new JLabel(FrontendMessages.getMessage("session.id.label")));
        add(sessionIdLabel);
        // The link href is built from OFFLINE_KEY, so it matches that constant.
        add(new InfoPane(FrontendMessages.getText("config.session.id.description", "The session ID is needed if you start the profiled JVM without the ZendeNo GUI and want to tell the profiling agent what profiling settings it should use. With the ID you can choose the session for <a href=\"" + OFFLINE_KEY + "\">offline profiling</a> or for remote profiling with the\"nowait\" option.")), "wrap");
        add(createTypePanel(), "growx");
        // modePanel and modeLayout are both set here during layout, so showMode works only after
        // layoutComponents has run.
        add(modePanel = createModePanel(), "growx");
        add(createPathPanel(), "grow");
    }

    private void addListeners() {
        // Listeners are added last, after all buttons exist and are laid out. Every event goes to
        // actionPerformed on this page.
        modeButtons.addActionListener(this);
        for (EnumRadioButtonGroup<SessionType> group : typeButtons.values()) {
            group.addActionListener(this);
        }
        pathSelector.addActionListener(this);
    }

    private JPanel createTypePanel() {
        JPanel panel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("session.type.title"));
        panel.setLayout(new MigLayout("insets 0", "[]unrel[grow]"));
        // Prevents the "newline" constraint only on the first row, so each later mode starts a new
        // row.
        boolean first = true;
        for (Map.Entry<LaunchMode, EnumRadioButtonGroup<SessionType>> entry : typeButtons.entrySet()) {
            EnumRadioButtonGroup<SessionType> group = entry.getValue();
            addModeRow(panel, entry.getKey(), group, first);
            first = false;
        }
        return panel;
    }

    private void addModeRow(JPanel panel, LaunchMode type, EnumRadioButtonGroup<SessionType> group, boolean first) {
        JToggleButton button = modeButtons.getToggleButton(type);
        // Each mode takes two rows, with the toggle spanning both and sharing one size group with
        // the others.
        panel.add(button, (first ? "" : "newline, ") + "spany 2, sgx buttons");
        boolean singleButton = group.getButtonCount() == 1;
        // With one session type, the description fills both rows and no radio buttons are added.
        // Otherwise the description sits at the bottom of the first row, and the second row holds
        // a label linked to the toggle plus the radio buttons.
        panel.add(new HtmlTextPane(type.getDescription()), "growx, " + (singleButton ? "spany 2, aligny center" : "aligny bottom"));
        if (!singleButton) {
            panel.add(SwingLafUtils.linkTo(new JLabel(type.getModeLabel()), button), "newline, skip, split");
            JPanel buttonHolder = new JPanel(new MigLayout("insets 0", "[nogrid]"));
            group.addButtonsTo(buttonHolder);
            panel.add(buttonHolder, "growx, wmin 100");
            panel.putClientProperty("migLayout.dynamicAspectRatio", Boolean.TRUE);
        }
    }

    private JPanel createModePanel() {
        JPanel panel = new JPanel(modeLayout = new SizingCardLayout());
        for (Map.Entry<SessionType, AbstractSettingsPanel> entry : modeHandlers.entrySet()) {
            SessionType key = entry.getKey();
            panel.add(entry.getValue(), key.name());
        }
        return panel;
    }

    private JPanel createPathPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("java.file.path.title"));
        ComponentStyles.applyTo(panel);
        // hidemode 3 lets the class path note take no space while it is invisible.
        panel.setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));
        panel.add(classPathNote, "skip");
        JPanel p = new JPanel(new MigLayout("wrap", "[]"));
        pathSelector.addButtonsTo(p);
        panel.add(p);
        panel.add(createCardPanel(), "grow, push");
        return panel;
    }

    private JPanel createCardPanel() {
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        cardPanel.add(classPathPanel, PathType.CLASS_PATH.name());
        cardPanel.add(sourcePathPanel, PathType.SOURCE_PATH.name());
        cardPanel.add(libraryPathPanel, PathType.LIBRARY_PATH.name());
        cardLayout.show(cardPanel, classPathPanel.getName());

        return cardPanel;
    }

    private boolean validateInput() {
        // A name made only of spaces is rejected. After that, only the settings panel of the
        // selected type validates.
        if (sessionNameField.getText().trim().length() == 0) {
            invalidData(FrontendMessages.getMessage("enter.session.name.alert"), sessionNameField);
            return false;
        }

        return modeHandlers.get(getSelectedMode()).validateInput();
    }

    private void updatePathVisibility() {
        SessionType mode = getSelectedMode();
        // The note appears only for non-application types while the class path card is selected.
        if (mode != SessionType.APPLICATION && pathSelector.isSelected(PathType.CLASS_PATH)) {
            classPathNote.setText(FrontendMessages.getMessage("session.classpath.bytecode"));
            classPathNote.setVisible(true);
        } else {
            classPathNote.setText("");
            classPathNote.setVisible(false);
        }

        // The library path button is shown only for APPLICATION. For example, switching from
        // APPLICATION with the library path selected to another type selects CLASS_PATH and hides
        // the button.
        if (mode == SessionType.APPLICATION) {
            JToggleButton button = pathSelector.getButton(PathType.LIBRARY_PATH);
            button.setVisible(true);
        } else {
            if (pathSelector.isSelected(PathType.LIBRARY_PATH)) {
                pathSelector.select(PathType.CLASS_PATH);
            }
            JToggleButton button = pathSelector.getButton(PathType.LIBRARY_PATH);
            button.setVisible(false);
        }
    }

    public DefaultComboBoxModel<JvmInfo> getJvmModel() {
        return jvmModel;
    }

    public List<String> getClassPathEntries() {
        // Returns the editor's current paths, which can differ from the config until save or
        // saveSettings runs.
        return classPathPanel.getPaths();
    }

    public void setClassPathEntries(List<String> list) {
        classPathPanel.setPaths(list);
    }

}
