/*
 * Edits the general part of a session: its name and ID, a two-level type choice, a card with the
 * editor for the chosen session type, a JDK model, and switchable class, source and library path
 * lists. Type selection works in two steps: a toggle button picks a LaunchMode and that mode's
 * radio group picks the SessionType, which findSessionDialog reads back. actionPerformed routes
 * every toggle and radio event to showType or showPathCard and then to updatePathNotes.
 * loadSettings pushes a SessionConfig into all controls and type editors; applyChanges validates,
 * writes the shared values, then lets each type editor save.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.gui.CellFocusHandler;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.EnumToggleGroup;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.VisibleCardLayout;
import com.welneria.framework.util.Labeled;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.DirectoryClassPathChooser;
import com.zendeno.frontend.session.JarClassPathChooser;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.frontend.session.SourcePathDialog;
import com.zendeno.launch.LaunchMode;
import com.zendeno.launch.SessionType;
import com.zendeno.export.JreInstall;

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

import static com.welneria.framework.gui.SwingLafUtils.bindToToggleInverted;
import static com.welneria.framework.gui.SwingLafUtils.createTitledPanel;
import static com.welneria.framework.gui.SwingLafUtils.useSmallFont;
import static com.zendeno.frontend.session2.SessionEditor.PathType.CLASS_PATH;
import static com.zendeno.frontend.session2.SessionEditor.PathType.LIBRARY_PATH;
import static com.zendeno.launch.SessionType.APPLICATION;
import static com.zendeno.launch.SessionType.LOCAL_ATTACH;
import static com.zendeno.launch.SessionType.REMOTE_ATTACH;
import static com.zendeno.launch.SessionType.WEBSTART;

/**
 * Panel for editing the properties of a session.
 */
public class SessionEditor extends SessionAwarePanel implements ErrorReporter, ActionListener {

    /**
     * Link targets used as href values inside HTML help text: the offline key in the session ID
     * hint and the IDE key in the source path description.
     */
    public static final String IDE_LINK_KEY = "zendeno.ide";
    private static final String OFFLINE_LINK_KEY = "zendeno.offline";
    /**
     * Passed to setName for the name field.
     */
    public static final String SESSION_NAME = "sessionName";

    private SessionFrame context;

    private JPanel typeCardPanel;
    private JTextField nameField;
    private JLabel idLabel;

    private EnumToggleGroup<LaunchMode> typeToggles;
    /**
     * EnumMap iteration follows enum declaration order, which fixes the order of the type cards,
     * the type rows in createTypePanel and the save calls.
     */
    private EnumMap<SessionType, SessionTypeEditor> typeEditors;
    /**
     * One radio group per LaunchMode, holding the SessionTypes that SessionType.forLaunchMode
     * returns for it.
     */
    private EnumMap<LaunchMode, RadioButtonGroup<SessionType>> typeOptions;

    private RadioButtonGroup<PathType> pathTypeSelector;
    private JPanel pathCards;
    private CardLayout pathCardLayout;
    private JarClassPathChooser classPathPanel;
    private SourcePathDialog sourcePathPanel;
    private DirectoryClassPathChooser libraryPathPanel;
    private JLabel noteLabel;

    private CardLayout typeCardLayout;
    private DefaultComboBoxModel<JreInstall> jdkModel;


    public SessionEditor(SessionFrame context) {
        super(context);
        this.context = context;
        initComponents();
        layoutComponents();
        addListeners();
    }

    public SessionFrame getContext() {
        return context;
    }

    @Override
    public StackedDialog getParentTab() {
        return context.getStackedDialog();
    }

    /**
     * Process actions from any of our toggle buttons: The session types and the path type.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // A change of launch mode and a change of session type both go to showType with the type
        // resolved from the current controls; the note update runs after every action because it
        // depends on both the type and the path choice.
        if (typeToggles.contains(source) || matchesTypeSource(source)) {
            showType(findSessionDialog());
        }
        else if (pathTypeSelector.contains(source)) {
            showPathCard();
        }
        updatePathNotes();
    }

    private void showPathCard() {
        // Card names are PathType.name() values, the same keys createPathCards registers the
        // panels under.
        pathCardLayout.show(pathCards, pathTypeSelector.getSelected().name());
    }

    private boolean matchesTypeSource(Object source) {
        // True when the event came from any button of any launch mode's session type group.
        for (RadioButtonGroup<SessionType> group : typeOptions.values()) {
            if (group.contains(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Show the editor panel for the given type, and enable only the buttons
     * relevant for the primary type.
     */
    private void showType(SessionType type) {
        typeCardLayout.show(typeCardPanel, type.name());
        // Only the group of the selected launch mode stays enabled; with two modes, selecting the
        // second toggle disables the first mode's radios and enables the second's.
        for (Map.Entry<LaunchMode, RadioButtonGroup<SessionType>> entry : typeOptions.entrySet()) {
            RadioButtonGroup<SessionType> value = entry.getValue();
            LaunchMode key = entry.getKey();
            value.setEnabled(typeToggles.isSelected(key));
        }
    }

    @Override
    protected boolean applyChanges() {
        // Input checks run first, so a missing name or invalid type input returns false with
        // nothing written.
        if (!checkInputs()) {
            return false;
        }
        // Class and source paths are saved here as well as in applyDeferred.
        saveLocations();
        SessionConfig sc = context.getSessionConf();
        sc.setName(nameField.getText());
        sc.setType(findSessionDialog());
        sc.setLibraryPaths(libraryPathPanel.getEntries());
        sc.setJvmConfigurationId(getJdkPath());
        // Every type editor is asked to save, not only the visible one; isShowing() tells each
        // whether its card is the one on screen. The first false stops the loop and the method,
        // with the values already written above left in the config.
        for (SessionTypeEditor editor : typeEditors.values()) {
            if (!editor.saveSettings(sc, editor.isShowing())) {
                return false;
            }
        }
        return true;
    }

    public SessionType findSessionDialog() {
        LaunchMode mode = typeToggles.getSelected();
        // The session type is the selection inside the group of the selected launch mode;
        // loadSettings clears the other groups, so after a load only that group holds a selection.
        return typeOptions.get(mode).getSelected();
    }

    public String getJdkPath() {
        JreInstall jdk = (JreInstall) jdkModel.getSelectedItem();
        // No selected JDK yields an empty key instead of null.
        return jdk == null ? "" : jdk.getKey();
    }

    private void saveLocations() {
        SessionConfig sc = context.getSessionConf();
        // Class path entries go to the config through addFilterConfig.
        sc.addFilterConfig(classPathPanel.getEntries());
        sc.setSourcePaths(sourcePathPanel.getEntries());
    }

    @Override
    protected boolean applyDeferred() {
        // Saves only the class and source path lists, without the input checks of applyChanges,
        // before the base class handles the deferred apply.
        saveLocations();
        return super.applyDeferred();
    }

    public JarClassPathChooser getClassPathPanel() {
        return classPathPanel;
    }

    public boolean isApplicationType() {
        return findSessionDialog() == APPLICATION;
    }

    /**
     * Reset all session type specific editors.
     */
    public void resetEditors() {
        for (SessionTypeEditor panel : typeEditors.values()) {
            panel.reset();
        }
    }

    /**
     * Refresh all session type specific editors and the JDK model.
     */
    public void refreshEditors() {
        for (SessionTypeEditor panel : typeEditors.values()) {
            panel.refresh();
        }
        JreComboBox.refreshModel(jdkModel);
    }

    public DefaultComboBoxModel<JreInstall> getJdkModel() {
        return jdkModel;
    }

    public List<String> getClassPathEntries2() {
        return classPathPanel.getEntries();
    }

    public void setClassPathEntries(List<String> entries) {
        classPathPanel.setEntries(entries);
    }

    @Override
    public void showError(String msg, final JComponent componentToFocus) {
        // Clears any earlier error, shows the message through IconLoader.showErrorDialog for the
        // parent tab, then requests focus on the given component.
        clearError();
        IconLoader.showErrorDialog(getParentTab(), msg, null, 2);
        componentToFocus.requestFocus();
    }


    /***********************************************************************************************
     * Loading
     **********************************************************************************************/

    @Override
    protected void loadSettings() {
        SessionConfig sc = context.getSessionConf();
        nameField.setText(sc.getName());
        // do not show internal ID of temporary session
        String sessionId = sc.getKey();
        try {
            // Numeric IDs of 10000000 and above count as temporary: "10000005" is shown as
            // <temporary>, "42" as is. An empty ID skips parsing, and a non-numeric or
            // out-of-int-range ID such as "99999999999" throws NumberFormatException and is shown
            // unchanged.
            if (!sessionId.isEmpty() && Integer.parseInt(sessionId) >= 10000000) {
                sessionId = "<temporary>";
            }
        } catch (NumberFormatException ignored) {
        }
        idLabel.setText(sessionId);
        classPathPanel.setEntries(sc.getClassPathEntries());
        sourcePathPanel.setEntries(sc.getSourcePaths());
        libraryPathPanel.setEntries(sc.getLibraryPaths());

        // The launch mode toggle is derived from the stored session type, so the two levels of the
        // type choice agree after a load.
        SessionType sessionType = sc.attachToCurrentSession();
        LaunchMode launchMode = sessionType.getLaunchMode();
        typeToggles.select(launchMode);
        for (Map.Entry<LaunchMode, RadioButtonGroup<SessionType>> entry : typeOptions.entrySet()) {
            RadioButtonGroup<SessionType> value = entry.getValue();
            LaunchMode key = entry.getKey();
            // The stored type is selected in its own mode's group and every other group is
            // cleared, leaving a single selected session type.
            if (key == launchMode) {
                value.select(sessionType);
            }
            else {
                value.clear();
            }
        }
        showType(sessionType);

        // The JDK model is refreshed before the stored JVM configuration ID is looked up, so the
        // selection is made against the current list.
        JreComboBox.refreshModel(jdkModel);
        jdkModel.setSelectedItem(ProfilerConfig.getInstance().getSettingsStore().findJre(sc.getJvmConfigurationId()));

        // Each type editor loads from the same config, not only the one for the stored type.
        for (SessionTypeEditor editor : typeEditors.values()) {
            editor.loadSettings(sc);
        }
        // The path section always reopens on the class path card, and the notes are recomputed for
        // the loaded type.
        pathTypeSelector.select(CLASS_PATH);
        showPathCard();
        updatePathNotes();
    }

    /**
     * Create and initialize the components.
     */
    private void initComponents() {
        nameField = new JTextField(" ");
        nameField.setName(SESSION_NAME);

        idLabel = new JLabel(" ");

        typeToggles = new EnumToggleGroup<LaunchMode>(LaunchMode.values());
        // Each launch-mode toggle shows its icon with the label centred below it.
        for (LaunchMode mode : LaunchMode.values()) {
            JToggleButton button = typeToggles.getButton(mode);
            button.setIcon(ProfilerIcons.getIcon(mode));
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
        }

        typeOptions = new EnumMap<LaunchMode, RadioButtonGroup<SessionType>>(LaunchMode.class);
        for (LaunchMode mode : LaunchMode.values()) {
            // Each mode's group holds only the session types returned by forLaunchMode for that
            // mode.
            typeOptions.put(mode, new RadioButtonGroup<SessionType>(SessionType.forLaunchMode(mode)));
        }

        pathTypeSelector = new RadioButtonGroup<PathType>(PathType.values());
        classPathPanel = new JarClassPathChooser(context.getStackedDialog());
        sourcePathPanel = new SourcePathDialog(context.getStackedDialog());
        libraryPathPanel = new DirectoryClassPathChooser(context.getStackedDialog());

        jdkModel = new DefaultComboBoxModel<JreInstall>();

        // Editors exist for these four session types; showType, checkInputs and the type cards all
        // look them up by SessionType.
        typeEditors = new EnumMap<SessionType, SessionTypeEditor>(SessionType.class);
        typeEditors.put(LOCAL_ATTACH, new LocalAttachPanel(this));
        typeEditors.put(REMOTE_ATTACH, new RemoteSessionPanel(this));
        typeEditors.put(APPLICATION, new ApplicationPanel(this));
        typeEditors.put(WEBSTART, new WebStartPanel(this));

        // Note text is set later by updatePathNotes; the label starts empty.
        noteLabel = useSmallFont(new JLabel(""));
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][][][grow]"));
        add(new JLabel("Session name :"), "gapleft 3, split");
        add(nameField, "growx");
        add(new JLabel("Id:"));
        add(idLabel);
        add(new ComponentGroup(
                "The session ID is needed if you start the profiled JVM without the ZendeNo GUI " +
                        "and want to tell the profiling agent what profiling settings it should use. " +
                        "With the ID you can choose the session for <a href=\"" + OFFLINE_LINK_KEY + "\">offline profiling</a> " +
                        "or for remote profiling with the\"nowait\" option."), "wrap");
        add(createTypePanel(), "growx");
        // The assignment happens inside the add call; createTypeCards also sets typeCardLayout,
        // and showType needs both.
        add(typeCardPanel = createTypeCards(), "growx");
        add(createPathPanel(), "grow");
    }

    private void addListeners() {
        typeToggles.addActionListener(this);
        for (RadioButtonGroup<SessionType> buttonGroup : typeOptions.values()) {
            buttonGroup.addActionListener(this);
        }
        pathTypeSelector.addActionListener(this);
    }

    /**
     * Create the top panel with the toggle buttons for the different session types.
     */
    private JPanel createTypePanel() {
        JPanel panel = createTitledPanel("Session Type");
        panel.setLayout(new MigLayout("insets 0", "[]unrel[grow]", "[grow][grow][grow][grow]"));
        // first keeps the leading row from starting with newline.
        boolean first = true;
        for (Map.Entry<LaunchMode, RadioButtonGroup<SessionType>> entry : typeOptions.entrySet()) {
            RadioButtonGroup<SessionType> buttonGroup = entry.getValue();
            addTypeRow(panel, entry.getKey(), buttonGroup, first);
            first = false;
        }
        return panel;
    }

    private void addTypeRow(JPanel panel, LaunchMode mode, RadioButtonGroup<SessionType> buttonGroup, boolean first) {
        JToggleButton modeButton = typeToggles.getButton(mode);
        // Each mode button spans two rows and shares the size group "buttons", giving all mode
        // buttons the same width.
        panel.add(modeButton, (first ? "" : "newline, ") + "spany 2, sgx buttons");
        // With only one session type in the group, the description fills both rows and no radio
        // row is added; otherwise the description aligns to the bottom of the first row and the
        // second row gets a "<mode> type:" label and the radio buttons.
        boolean singleButton = buttonGroup.getButtonCount() == 1;
        panel.add(new PlainTextArea(mode.getDescription()).asComponent(), "growx, " + (singleButton ? "spany 2, aligny center" : "aligny bottom"));
        if (!singleButton) {
            panel.add(bindToToggleInverted(new JLabel(mode.toString() + " type:"), modeButton), "newline, skip, split");
            buttonGroup.addButtonsTo(panel);
        }
    }

    private JPanel createTypeCards() {
        // Cards are keyed by SessionType.name(), the key showType passes to the layout.
        JPanel cards = new JPanel(typeCardLayout = new VisibleCardLayout());
        for (Map.Entry<SessionType, SessionTypeEditor> entry : typeEditors.entrySet()) {
            SessionType type = entry.getKey();
            SessionTypeEditor editor = entry.getValue();
            cards.add(editor, type.name());
        }
        return cards;
    }

    private JPanel createPathPanel() {
        JPanel panel = createTitledPanel("Java File Path");
        CellFocusHandler.install(panel);
        // hidemode 3 keeps the note label from taking any space while updatePathNotes hides it.
        panel.setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));
        panel.add(noteLabel, "skip");
        JPanel selectorPanel = new JPanel(new MigLayout("wrap", "[]"));
        pathTypeSelector.addButtonsTo(selectorPanel);
        panel.add(selectorPanel);
        panel.add(createPathCards(), "grow, push");
        return panel;
    }

    private JPanel createPathCards() {
        pathCardLayout = new CardLayout();
        pathCards = new JPanel(pathCardLayout);
        pathCards.add(classPathPanel, PathType.CLASS_PATH.name());
        pathCards.add(sourcePathPanel, PathType.SOURCE_PATH.name());
        pathCards.add(libraryPathPanel, PathType.LIBRARY_PATH.name());
        pathCardLayout.show(pathCards, classPathPanel.getName());
        return pathCards;
    }


    /***********************************************************************************************
     * Validation
     **********************************************************************************************/

    private boolean checkInputs() {
        // A name of only spaces counts as missing; after that only the editor of the currently
        // selected type validates its input.
        if (nameField.getText().trim().length() == 0) {
            showError("Please enter a name for the session", nameField);
            return false;
        }
        return typeEditors.get(findSessionDialog()).validateInput();
    }


    /***********************************************************************************************
     * Misc
     **********************************************************************************************/

    /**
     * Update the class path note and show the library path only for the application session type.
     */
    private void updatePathNotes() {
        SessionType sessionType = findSessionDialog();
        // The class path note appears only for non-application types while the class path choice
        // is selected.
        if (sessionType != APPLICATION && pathTypeSelector.isSelected(CLASS_PATH)) {
            noteLabel.setText("Note: the classpath is used for the bytecode viewer only.");
            noteLabel.setVisible(true);
        }
        else {
            noteLabel.setText("");
            noteLabel.setVisible(false);
        }
        // The library path choice is visible only for the application type; for other types a
        // selected library path is switched to class path before its button is hidden.
        if (sessionType == APPLICATION) {
            pathTypeSelector.getButton(LIBRARY_PATH).setVisible(true);
        }
        else {
            if (pathTypeSelector.isSelected(LIBRARY_PATH)) {
                pathTypeSelector.select(CLASS_PATH);
            }
            pathTypeSelector.getButton(LIBRARY_PATH).setVisible(false);
        }
    }


    /***********************************************************************************************
     * Inner classes
     **********************************************************************************************/

    public static enum PathType implements Labeled {
        /**
         * Class path has no description text.
         */
        CLASS_PATH("Class path", null),
        SOURCE_PATH("Source path", "The source path optionally lists archives and directories that contain " +
                "source code for some or all of the entries in the class path. The sources of the " +
                "selected JDK contained in <tt>src.zip</tt> will be automatically appended if they are " +
                "installed." +
                "<p>The source path is is used by the built-in source code viewer " +
                "and is not required if you profile with an <a href=\"" + IDE_LINK_KEY + "\">IDE integration</a>."),
        LIBRARY_PATH("Library path", "The native library path consists of directories that are added to the " +
                "native library environment variable. The name of the native library environment variable depends" +
                " on the operating system." +
                "<p>You only have to specify the native library path " +
                "when you load native libraries by calling <tt>System.loadLibrary()</tt> or for " +
                "resolving dependent libraries that are dynamically loaded by your native libraries.");

        private String label;
        private String description;

        PathType(String label, String description) {
            this.label = label;
            this.description = description;
        }

        @Override
        public String getLabel() {
            // getLabel returns the long description, null for CLASS_PATH, while toString returns
            // the short label.
            return description;
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
