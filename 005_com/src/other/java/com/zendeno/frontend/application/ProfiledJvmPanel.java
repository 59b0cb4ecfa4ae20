/*
 * Edits the profiled JVM part of a session: session name and ID, a session kind toggle with one
 * radio group of session types per kind, a card panel showing the settings panel of the chosen
 * type, and a path section switching between class path, source path and native library path
 * editors. Every toggle and radio group reports to actionPerformed, which swaps the visible attach
 * or path card; updateVisibility then shows or hides the library path option and class path hint
 * depending on whether the attach type is APPLICATION. onActivate copies SessionConfig2 into the
 * widgets and into every per-type settings panel, and validateAndSave checks the name and the
 * current type's panel before writing everything back. The apply hooks are forwarded to every
 * per-type panel, and afterApply also refreshes the JRE model.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.EnumToggleButtonGroup;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.PropagationHelper;
import com.welneria.framework.gui.SizedCardLayout;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TagTokenizer;
import com.welneria.framework.listener.Describable;
import com.zendeno.frontend.AlertDialogs;
import com.zendeno.frontend.panels.DirectoryChooserPanel;
import com.zendeno.frontend.panels.JarFileChooserPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.frontend.panels.SourcePathChooserPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings3.Jre;
import com.zendeno.settings.types.SessionKind;
import com.zendeno.settings2.SessionType;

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

public class ProfiledJvmPanel extends SettingsView implements TagTokenizer, ActionListener {
    public static final String SESSION_NAME_COMPONENT = "sessionName";
    public static final String ID_LABEL_COMPONENT = "idLabel";
    /**
     * Used as the href of the offline profiling link in the session ID help text.
     */
    private static final String OFFLINE_LINK_URL = "zendeno.offline";
    /**
     * Used as the href of the IDE integration link in the source path description.
     */
    public static final String IDE_LINK_URL = "zendeno.ide";
    public static final String TITLE = FrontendMessages.getMessage("profiled.jvm.view.title");

    /**
     * The label is shown through toString and describe returns the help text, which is null for
     * CLASS_PATH. Each constant's name is also the card name of its editor in pathCardPanel.
     */
    public enum PathType implements Describable {
        CLASS_PATH(FrontendMessages.getMessage("path.type.class.path"),
                null),
        SOURCE_PATH(FrontendMessages.getMessage("path.type.source.path"),
                FrontendMessages.getText("path.type.source.path",
                        "The source path optionally lists archives and directories that contain source code for some or all of the entries in the class path. The sources of the selected JDK " +
                                "contained in <tt>src.zip</tt> will be automatically appended if they are installed." +
                                "<p>The source path is is used by the built-in source code viewer and is not " +
                                "required if you profile with an <a href=\"" + IDE_LINK_URL + "\">IDE integration</a>.</p>")),
        LIBRARY_PATH(FrontendMessages.getMessage("path.type.library.path"),
                FrontendMessages.getText("path.type.library.path",
                        "The native library path consists of directories " +
                                "that are added to the native library environment variable. The name " +
                                "of the native library environment variable depends on the operating system." +
                                "<p>You only have to specify the native library path when you load native " +
                                "libraries by calling <tt>System.loadLibrary()</tt> or for resolving dependent " +
                                "libraries that are dynamically loaded by your native libraries.</p>"));

        private final String label;
        private final String description;

        PathType(String label, String description) {
            this.label = label;
            this.description = description;
        }

        @Override
        public String describe() {
            return description;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private JarFileChooserPanel classPathPanel;
    private SourcePathChooserPanel sourcePathPanel;
    private DirectoryChooserPanel libraryPathPanel;
    private JTextField sessionNameField;
    private JLabel sessionIdLabel;
    /**
     * One settings panel per SessionType, filled in createComponents; all of them take part in
     * load, save and apply, not only the visible one.
     */
    private EnumMap<SessionType, SessionSettingsPanel> attachPanels;
    /**
     * For each SessionKind, a radio group of the SessionTypes of that kind; getAttachType reads
     * the group of the selected kind, and showAttachType enables only that group.
     */
    private EnumMap<SessionKind, EnumRadioButtonGroup<SessionType>> attachTypeGroups;
    private JPanel attachTypePanel;
    private CardLayout attachCardLayout;
    private EnumToggleButtonGroup<SessionKind> sessionTypeToggles;
    private JPanel pathCardPanel;
    private EnumRadioButtonGroup<PathType> pathTypeGroup;
    private CardLayout pathCardLayout;
    private JLabel classPathHintLabel;
    /**
     * JRE choices for the session; the path of the selected Jre is what is stored as the JVM
     * version.
     */
    private DefaultComboBoxModel<Jre> targetModel;

    public ProfiledJvmPanel(SettingsHost settingsHost) {
        super(settingsHost);
        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();

        // A change of kind or a change of type in any kind's group both lead to showing the card
        // of the current attach type.
        if (sessionTypeToggles.contains(source) || isFromTypeGroup(source)) {
            showAttachType(getAttachType());
        } else if (pathTypeGroup.contains(source)) {
            showPathCard();
        }

        // Runs after every event, so the library path button and the class path hint always follow
        // the current attach type and path selection.
        updateVisibility();
    }

    private void showPathCard() {
        // Card names are PathType constant names, as registered in createPathCards.
        pathCardLayout.show(pathCardPanel, pathTypeGroup.getSelected().name());
    }

    private boolean isFromTypeGroup(Object source) {
        for (EnumRadioButtonGroup<SessionType> group : attachTypeGroups.values()) {
            if (group.contains(source)) {
                return true;
            }
        }
        return false;
    }

    private void showAttachType(SessionType type) {
        // Card names are SessionType names, as registered in createAttachPanel.
        attachCardLayout.show(attachTypePanel, type.name());
        for (Map.Entry<SessionKind, EnumRadioButtonGroup<SessionType>> entry : attachTypeGroups.entrySet()) {
            EnumRadioButtonGroup<SessionType> group = entry.getValue();
            SessionKind sessionKind = entry.getKey();
            // The radio group of each kind is enabled only while that kind's toggle is selected.
            group.setEnabled(sessionTypeToggles.isSelected(sessionKind));
        }
    }

    @Override
    protected boolean validateAndSave() {
        // The name and the current type's panel are checked before anything is written, so a
        // failed check leaves the session config unchanged.
        if (!validateSession()) {
            return false;
        }
        // Class and source path entries are written before the other fields.
        syncPaths();

        SessionConfig2 sessionConf2 = getSessionConf2();
        sessionConf2.setSessionName(sessionNameField.getText());
        sessionConf2.setAttachType(getAttachType());
        sessionConf2.setLibraryPathEntries(libraryPathPanel.getClassPathEntries());
        sessionConf2.setJvmVersion(getJvmVersion());
        for (SessionSettingsPanel panel : attachPanels.values()) {
            // Each per-type panel saves, told whether it is showing; the first panel returning
            // false ends the loop with false, after the fields above have already been written.
            if (!panel.saveSettings(sessionConf2, panel.isShowing())) {
                return false;
            }
        }
        return true;
    }

    public SessionType getAttachType() {
        SessionKind kind = sessionTypeToggles.getSelected();
        // The type comes from the radio group of the currently selected kind.
        return attachTypeGroups.get(kind).getSelected();
    }

    public String getJvmVersion() {
        Jre jre = (Jre) targetModel.getSelectedItem();
        // With no JRE selected the version is stored as an empty string.
        return jre == null ? "" : jre.getPath();
    }

    private void syncPaths() {
        SessionConfig2 sessionConf2 = getSessionConf2();
        sessionConf2.setClassPathEntries(classPathPanel.getClassPathEntries());
        sessionConf2.setSourcePathEntries(sourcePathPanel.getClassPathEntries());
    }

    @Override
    protected boolean confirmChange() {
        // Class and source path entries are copied into the session config before the inherited
        // confirmation runs.
        syncPaths();
        return super.confirmChange();
    }

    public JarFileChooserPanel getClassPathPanel() {
        return classPathPanel;
    }

    public boolean isApplicationAttach() {
        return getAttachType() == SessionType.APPLICATION;
    }

    @Override
    public void beforeApply() {
        for (SessionSettingsPanel panel : attachPanels.values()) {
            panel.beforeApply();
        }
    }

    @Override
    public void afterApply() {
        for (SessionSettingsPanel panel : attachPanels.values()) {
            panel.afterApply();
        }
        // The JRE model is refreshed after the per-type panels have finished their apply step.
        ServerAddress.refresh(targetModel);
    }

    @Override
    public void invalidData(String message, JComponent component) {
        clearErrors();
        // Errors are cleared first, then the alert is shown, then focus moves to the component at
        // fault.
        AlertDialogs.showMessage(getDialogHost(), message, null, 2);
        component.requestFocus();
    }

    @Override
    public void onActivate() {
        SessionConfig2 conf = getSessionConf2();
        sessionNameField.setText(conf.getSessionName());

        String id = conf.getId();
        try {
            // numeric IDs from 10000000 on are shown as temporary
            if (!id.isEmpty() && Integer.parseInt(id) >= 10000000) {
                id = '<' + FrontendMessages.getMessage("temporary.label") + '>';
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        sessionIdLabel.setText(id);

        classPathPanel.setClassPathEntries(conf.getClassPathEntries());
        sourcePathPanel.setClassPathEntries(conf.getSourcePathEntries());
        libraryPathPanel.setClassPathEntries(conf.getLibraryPathEntries());

        SessionType attachType = conf.getAttachType();
        // The kind is derived from the stored type, so the toggle and the type selection agree.
        SessionKind sessionKind = attachType.getKind();
        sessionTypeToggles.setSelected(sessionKind);

        // Only the group of the loaded kind keeps a selection; the groups of other kinds are
        // cleared.
        for (Map.Entry<SessionKind, EnumRadioButtonGroup<SessionType>> entry : attachTypeGroups.entrySet()) {
            EnumRadioButtonGroup<SessionType> group = entry.getValue();
            if (entry.getKey() == sessionKind) {
                group.setSelected(attachType);
            } else {
                group.deselectAll();
            }
        }
        showAttachType(attachType);

        // The model is refreshed before the stored JVM path is looked up; if findJre gives null,
        // the selection is cleared and getJvmVersion then returns "".
        ServerAddress.refresh(targetModel);
        Jre jre = ConfigManager.getInstance().getGlobalSettings().findJre(conf.getJvmVersion());
        targetModel.setSelectedItem(jre);

        // Every per-type panel loads the config, not only the one for the stored type.
        for (SessionSettingsPanel panel : attachPanels.values()) {
            panel.loadSettings(conf);
        }

        // The path section always reopens on the class path editor.
        pathTypeGroup.setSelected(PathType.CLASS_PATH);
        showPathCard();
        updateVisibility();
    }

    private void createComponents() {
        // Placeholder text; the real name is set in onActivate.
        sessionNameField = new JTextField(" ");
        sessionNameField.setName(SESSION_NAME_COMPONENT);
        sessionIdLabel = new JLabel(" ");
        sessionIdLabel.setName(ID_LABEL_COMPONENT);

        sessionTypeToggles = new EnumToggleButtonGroup<>(SessionKind.values());
        for (SessionKind kind : SessionKind.values()) {
            JToggleButton button = sessionTypeToggles.getButton(kind);
            button.setIcon(SessionKindIcons.getIcon(kind));
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
        }

        attachTypeGroups = new EnumMap<>(SessionKind.class);
        for (SessionKind kind : SessionKind.values()) {
            // A kind whose SessionType.ofKind holds a single type gets a one-button group, which
            // addSessionTypeRow lays out without a radio list.
            attachTypeGroups.put(kind, new EnumRadioButtonGroup<>(SessionType.ofKind(kind)));
        }

        pathTypeGroup = new EnumRadioButtonGroup<>(PathType.values());

        classPathPanel = new JarFileChooserPanel(getDialogHost());
        sourcePathPanel = new SourcePathChooserPanel(getDialogHost());
        libraryPathPanel = new DirectoryChooserPanel(getDialogHost());

        targetModel = new DefaultComboBoxModel<>();

        // validateSession looks up the panel for the current type here, so each selectable type
        // needs an entry.
        attachPanels = new EnumMap<>(SessionType.class);
        attachPanels.put(SessionType.LOCAL_ATTACH, new LocalAttachSettingsPanel(this));
        attachPanels.put(SessionType.REMOTE_ATTACH, new RemoteAttachSettingsPanel(this));
        attachPanels.put(SessionType.KUBERNETES, new KubernetesSettingsPanel(this));
        attachPanels.put(SessionType.APPLICATION, new ApplicationSettingsPanel(this));
        attachPanels.put(SessionType.WEBSTART, new WebStartSettingsPanel(this));

        // Starts empty; updateVisibility fills and shows it.
        classPathHintLabel = SwingUtils.makeTransparent(new JLabel(""));
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][][][grow]"));
        add(new JLabel(FrontendMessages.getMessage("session.name.label")), "gapleft 3, split");
        add(sessionNameField, "growx");
        add(new JLabel(FrontendMessages.getMessage("session.id.label")));
        add(sessionIdLabel);
        add(new HelpLabel(FrontendMessages.getText("config.session.id.description",
                "The session ID is needed if you start the profiled JVM without the ZendeNo GUI " +
                        "and want to tell the profiling agent what profiling settings it should use. " +
                        "With the ID you can choose the session for <a href=\"" + OFFLINE_LINK_URL + "\">" +
                        "offline profiling</a> or for remote profiling with the\"nowait\" option.")),
                "wrap");
        add(createSessionTypePanel(), "growx");
        // attachTypePanel is assigned during layout, so showAttachType can only run after
        // layoutComponents.
        add(attachTypePanel = createAttachPanel(), "growx");
        add(createPathPanel(), "grow");
    }

    private void addListeners() {
        // One listener covers the kind toggles, every type group and the path group;
        // actionPerformed tells them apart by event source.
        sessionTypeToggles.addActionListener(this);
        for (EnumRadioButtonGroup<SessionType> group : attachTypeGroups.values()) {
            group.addActionListener(this);
        }
        pathTypeGroup.addActionListener(this);
    }

    private JPanel createSessionTypePanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("session.type.title"));
        panel.setLayout(new MigLayout("insets 0", "[]unrel[grow]"));
        boolean first = true;
        for (Map.Entry<SessionKind, EnumRadioButtonGroup<SessionType>> entry : attachTypeGroups.entrySet()) {
            EnumRadioButtonGroup<SessionType> group = entry.getValue();
            // Only the first row is added without "newline", so each kind starts its own row.
            addSessionTypeRow(panel, entry.getKey(), group, first);
            first = false;
        }
        return panel;
    }

    private void addSessionTypeRow(JPanel panel, SessionKind kind, EnumRadioButtonGroup<SessionType> group, boolean first) {
        JToggleButton button = sessionTypeToggles.getButton(kind);
        // Each kind button spans two rows and shares a size group with the other kind buttons.
        panel.add(button, (first ? "" : "newline, ") + "spany 2, sgx buttons");

        // With one type, the description fills both rows centered; with more, it sits at the
        // bottom of the first row and the second row holds the kind label, enabled with the
        // toggle, and the type radio buttons.
        boolean trivial = group.getButtonCount() == 1;
        panel.add(new MessageLabel(kind.getDescription()).build(), "growx, " + (trivial ? "spany 2, aligny center" : "aligny bottom"));
        if (!trivial) {
            panel.add(SwingLafUtils.bindEnabled(new JLabel(kind.getLabel()), button), "newline, skip, split");
            JPanel listPanel = new JPanel(new MigLayout("insets 0", "[nogrid]"));
            group.addButtons(listPanel);
            panel.add(listPanel, "growx, wmin 100");
            panel.putClientProperty("migLayout.dynamicAspectRatio", Boolean.TRUE);
        }
    }

    private JPanel createAttachPanel() {
        // The layout is stored in attachCardLayout for showAttachType.
        JPanel panel = new JPanel(attachCardLayout = new SizedCardLayout());
        for (Map.Entry<SessionType, SessionSettingsPanel> entry : attachPanels.entrySet()) {
            SessionType sessionType = entry.getKey();
            panel.add(entry.getValue(), sessionType.name());
        }
        return panel;
    }

    private JPanel createPathPanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("java.file.path.title"));
        PropagationHelper.apply(panel);
        // "hidemode 3" lets hidden components take no space, so the hidden class path hint leaves
        // no gap.
        panel.setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));
        // "skip" places the hint in the second column, above the path cards.
        panel.add(classPathHintLabel, "skip");

        JPanel toggleListPanel = new JPanel(new MigLayout("wrap", "[]"));
        pathTypeGroup.addButtons(toggleListPanel);
        panel.add(toggleListPanel);
        panel.add(createPathCards(), "grow, push");
        return panel;
    }

    private JPanel createPathCards() {
        pathCardLayout = new CardLayout();
        pathCardPanel = new JPanel(pathCardLayout);
        pathCardPanel.add(classPathPanel, PathType.CLASS_PATH.name());
        pathCardPanel.add(sourcePathPanel, PathType.SOURCE_PATH.name());
        pathCardPanel.add(libraryPathPanel, PathType.LIBRARY_PATH.name());
        pathCardLayout.show(pathCardPanel, classPathPanel.getName());
        return pathCardPanel;
    }

    private boolean validateSession() {
        // A name of only spaces is rejected as empty.
        if (sessionNameField.getText().trim().length() == 0) {
            invalidData(FrontendMessages.getMessage("enter.session.name.alert"), sessionNameField);
            return false;
        }

        // Only the panel of the current attach type is validated.
        return attachPanels.get(getAttachType()).isInputValid();
    }

    private void updateVisibility() {
        SessionType attachType = getAttachType();

        // The hint is shown only for non-APPLICATION types while the class path editor is
        // selected.
        if (attachType != SessionType.APPLICATION && pathTypeGroup.isSelected(PathType.CLASS_PATH)) {
            classPathHintLabel.setText(FrontendMessages.getMessage("session.classpath.bytecode"));
            classPathHintLabel.setVisible(true);
        } else {
            classPathHintLabel.setText("");
            classPathHintLabel.setVisible(false);
        }

        if (attachType == SessionType.APPLICATION) {
            pathTypeGroup.getButton(PathType.LIBRARY_PATH).setVisible(true);
        } else {
            // The selection moves off the library path before its button is hidden, so no hidden
            // option stays selected.
            if (pathTypeGroup.isSelected(PathType.LIBRARY_PATH)) {
                pathTypeGroup.setSelected(PathType.CLASS_PATH);
            }
            pathTypeGroup.getButton(PathType.LIBRARY_PATH).setVisible(false);
        }
    }

    public DefaultComboBoxModel<Jre> getTargetModel() {
        return targetModel;
    }

    public List<String> getClassPathEntries2() {
        return classPathPanel.getClassPathEntries();
    }

    public void setClassPathEntries2(List<String> files) {
        classPathPanel.setClassPathEntries(files);
    }
}
