/*
 * Edits one profiling session: its name, a read-only ID, a two-level type choice (a category
 * toggle, then a radio group per category), one card panel per session type, class, source and
 * library path panels, and a JVM configuration combo. loadData pushes the Session into the widgets
 * and into every type panel. applySettings validates the name and the selected type's panel,
 * writes the shared fields, and then asks every type panel to save. actionPerformed keeps the
 * visible type card, the enabled radio groups and the path tabs matched to the current selection.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.AdaptiveCardLayout;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.InvalidDataHandler;
import com.welneria.framework.gui.PanelStyles;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.TitleLabelBuilder;
import com.welneria.framework.gui.ToggleButtonGroup;
import com.welneria.framework.util.DescriptionProvider;
import com.zendeno.frontend.AppResources;
import com.zendeno.frontend.settings.ClassPathPanel;
import com.zendeno.frontend.settings.LibraryPathPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.SettingsEditor;
import com.zendeno.frontend.settings.SettingsPanel;
import com.zendeno.frontend.settings.SourcePathPanel;
import com.zendeno.session.GlobalSettings;
import com.zendeno.session.Session;
import com.zendeno.settings.JvmConfiguration;
import com.zendeno.session.type.SessionCategory;
import com.zendeno.session.type.SessionType;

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

import net.miginfocom.swing.MigLayout;

public class SessionEditor extends SettingsPanel implements InvalidDataHandler, ActionListener {
    /**
     * Component name of the session name field.
     */
    public static final String SESSION_NAME_PROPERTY = "sessionName";

    /**
     * Used as the href of the offline profiling link in the session ID help text.
     */
    private static final String OFFLINE_PROPERTY = "zendeno.offline";

    /**
     * Link target of the IDE integration link in the source path description.
     */
    public static final String IDE_PROPERTY = "zendeno.ide";

    public static final String TITLE = FrontendMessages.getMessage("profiled.jvm.view.title");

    private JPanel cardPanel;

    private JTextField sessionNameField;
    private JLabel idLabel;

    private ToggleButtonGroup<SessionCategory> typeToggles;
    /**
     * EnumMap iterates in SessionType declaration order, which sets the order of load, save and
     * card registration; each card is keyed by the type's name().
     */
    private EnumMap<SessionType, SessionPanelBase> panelsByType;
    /**
     * One radio group per category; getSessionType reads the group that belongs to the selected
     * category toggle.
     */
    private EnumMap<SessionCategory, RadioButtonGroup<SessionType>> typeGroups;

    private RadioButtonGroup<PathType> pathTypeGroup;

    private JPanel pathCardPanel;
    private CardLayout pathCardLayout;

    private ClassPathPanel classPathPanel;
    private SourcePathPanel sourcePathPanel;
    private LibraryPathPanel libraryPathPanel;
    private JLabel classPathHintLabel;
    private CardLayout typeCardLayout;

    private DefaultComboBoxModel<JvmConfiguration> jvmComboModel;

    public SessionEditor(SettingsEditor ow) {
        // initComponents must run first, because layout and listener registration read typeGroups,
        // panelsByType and the path panels it creates.
        super(ow);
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
        if (typeToggles.isSource(source) || isToggleSource(source)) {
            showSessionType(getSessionType());
        } else if (pathTypeGroup.isSource(source)) {
            showSelectedPathCard();
        }

        updatePathVisibility();
    }

    private void showSelectedPathCard() {
        // Card keys are PathType names, matching the names used in createPathCards.
        pathCardLayout.show(pathCardPanel, pathTypeGroup.getSelectedValue().name());
    }

    private boolean isToggleSource(Object source) {
        for (RadioButtonGroup group : typeGroups.values()) {
            if (group.isSource(source))
                return true;
        }

        return false;
    }

    private void showSessionType(SessionType type) {
        typeCardLayout.show(cardPanel, type.name());
        
        // Only the radio group of the selected category is enabled; the other groups are greyed
        // out.
        for (Map.Entry<SessionCategory, RadioButtonGroup<SessionType>> e : typeGroups.entrySet()) {
            RadioButtonGroup<SessionType> group = e.getValue();
            SessionCategory category = e.getKey();
            group.setEnabled(typeToggles.isSelected(category));
        }
    }

    @Override
    protected boolean applySettings() {
        if (!validateFields())
            return false;
        applyPaths();

        Session session = getSession();
        session.setSessionName(sessionNameField.getText());
        session.setAttachMode(getSessionType());
        session.setLibraryPaths(libraryPathPanel.getPaths());
        session.setJvmConfigurationId(getSelectedJvm());

        for (SessionPanelBase panel : panelsByType.values()) {
            if (!panel.saveToConf(session, panel.isShowing()))
                return false;
        }

        return true;
    }

    public SessionType getSessionType() {
        SessionCategory category = typeToggles.getSelectedValue();
        return typeGroups.get(category).getSelectedValue();
    }

    public String getSelectedJvm() {
        // getSelectedItem returns Object, hence the cast; with nothing selected the JVM id is
        // stored as "".
        JvmConfiguration selected = (JvmConfiguration) jvmComboModel.getSelectedItem();
        return selected == null ? "" : selected.getId();
    }

    private void applyPaths() {
        Session session = getSession();
        session.setClassPaths(classPathPanel.getPaths());
        session.setSourcePaths(sourcePathPanel.getPaths());
    }

    @Override
    protected boolean prepareForSave() {
        applyPaths();
        return super.prepareForSave();
    }

    public ClassPathPanel getClassPathPanel() {
        return classPathPanel;
    }

    public boolean isApplicationType() {
        return getSessionType() == SessionType.APPLICATION;
    }

    @Override
    public void resetPanels() {
        for (SessionPanelBase panel : panelsByType.values()) {
            panel.resetPanel();
        }
    }

    @Override
    public void flushPanels() {
        for (SessionPanelBase panel : panelsByType.values()) {
            panel.flushPanel();
        }

        // The JVM combo is refilled after the panels flush, so newly defined configurations
        // appear.
        JvmComboSupport.fill(jvmComboModel);
    }

    @Override
    public void invalidData(String msg, JComponent comp) {
        // Brings this page to the front so the message and the focused component are visible to
        // the user.
        bringToFront();
        AppResources.showMessage(getEditor(), msg, null, 2);
        comp.requestFocus();
    }

    @Override
    public void loadData() {
        Session session = getSession();

        sessionNameField.setText(session.getSessionName());
        String id = session.getId();
        // For example ID "12345678" parses to 12,345,678, which is at least 10,000,000 and is
        // shown as "<" + the temporary label + ">"; "42" is shown as is. A non-numeric ID throws
        // NumberFormatException and is shown unchanged, and an empty ID skips parsing.
        try {
            // very large IDs are shown as temporary sessions
            if (!id.isEmpty() && Integer.parseInt(id) >= 10_000_000)
                id = "<" + FrontendMessages.getMessage("temporary.label") + ">";
        } catch (NumberFormatException ignored) {
        }
        idLabel.setText(id);

        classPathPanel.setPaths(session.getClassPaths());
        sourcePathPanel.setPaths(session.getSourcePaths());
        libraryPathPanel.setPaths(session.getLibraryPaths());

        SessionType sessionType = session.getAttachMode();
        SessionCategory category = sessionType.getCategory();
        typeToggles.setSelectedValue(category);

        // Groups of other categories are cleared so an earlier selection there cannot resurface
        // when the user switches category.
        for (Map.Entry<SessionCategory, RadioButtonGroup<SessionType>> e : typeGroups.entrySet()) {
            RadioButtonGroup<SessionType> group = e.getValue();
            if (e.getKey() == category)
                group.setSelectedValue(sessionType);
            else
                group.deselectAll();
        }

        // Run after the toggles and radios are set, so the card and group enabling match the
        // loaded type.
        showSessionType(sessionType);

        JvmComboSupport.fill(jvmComboModel);
        jvmComboModel.setSelectedItem(
            GlobalSettings.getInstance().getJvmConfigurations().findById(session.getJvmConfigurationId()));

        // Every type panel is loaded, not just the selected one, so switching type later shows the
        // session's stored values.
        for (SessionPanelBase panel : panelsByType.values())
            panel.loadFromConf(session);

        // Each load opens on the class path tab regardless of the tab last viewed.
        pathTypeGroup.setSelectedValue(PathType.CLASS_PATH);
        showSelectedPathCard();

        updatePathVisibility();
    }

    private void initComponents() {
        // A single space gives the field and label a non-zero text height before any data is
        // loaded.
        sessionNameField = new JTextField(" ");
        sessionNameField.setName(SESSION_NAME_PROPERTY);

        idLabel = new JLabel(" ");

        typeToggles = new ToggleButtonGroup<>(SessionCategory.values());
        for (SessionCategory category : SessionCategory.values()) {
            JToggleButton btn = typeToggles.getToggleButton(category);
            btn.setIcon(SessionTypeIcons.getIcon(category));
            // Centres the text horizontally and places it below the category icon.
            btn.setHorizontalTextPosition(JToggleButton.CENTER);
            btn.setVerticalTextPosition(JToggleButton.BOTTOM);
        }

        typeGroups = new EnumMap<>(SessionCategory.class);
        for (SessionCategory category : SessionCategory.values()) {
            // SessionType.forCategory supplies the radio choices for each category.
            typeGroups.put(category, new RadioButtonGroup<>(SessionType.forCategory(category)));
        }

        pathTypeGroup = new RadioButtonGroup<>(PathType.values());

        classPathPanel = new ClassPathPanel(getEditor());
        sourcePathPanel = new SourcePathPanel(getEditor());
        libraryPathPanel = new LibraryPathPanel(getEditor());

        jvmComboModel = new DefaultComboBoxModel<>();

        panelsByType = new EnumMap<>(SessionType.class);
        panelsByType.put(SessionType.LOCAL_ATTACH, new LocalAttachPanel(this));
        panelsByType.put(SessionType.REMOTE_ATTACH, new RemoteAttachPanel(this));
        panelsByType.put(SessionType.KUBERNETES, new KubernetesAttachPanel(this));
        panelsByType.put(SessionType.APPLICATION, new ApplicationPanel(this));
        panelsByType.put(SessionType.WEBSTART,
            new WebStartPanel(this));

        // Starts empty; updatePathVisibility sets its text and visibility.
        classPathHintLabel = SwingLafUtils.styleAsHint(new JLabel(""));
    }

    private void layoutComponents() {
        // "wrap" puts each add on its own row unless split; only the fourth row (the path panel)
        // takes extra height.
        MigLayout layout = new MigLayout("insets 0, wrap", "[grow]", "[][][][grow]");
        setLayout(layout);

        // "split" keeps the name label and field, the ID label and value, and the help label in
        // one cell; the help's "wrap" ends that row.
        add(new JLabel(FrontendMessages.getMessage("session.name.label")), "gapleft 3, split");
        add(sessionNameField, "growx");
        add(new JLabel(FrontendMessages.getMessage("session.id.label")));
        add(idLabel);
        add(new HelpLabel(FrontendMessages.getText("config.session.id.description",
            "The session ID is needed if you start the profiled JVM without the ZendeNo "
                + "GUI and want to tell the profiling agent what profiling settings it should "
                + "use. With the ID you can choose the session for "
                + "<a href=\"" + OFFLINE_PROPERTY + "\">offline profiling</a> or for remote "
                + "profiling with the"
                + "\"nowait\" option.")), "wrap");

        add(createTypePanel(), "growx");
        add(cardPanel = createTypeCards(), "growx");

        add(createPathPanel(), "grow");
    }

    private void addListeners() {
        typeToggles.addActionListener(this);
        for (RadioButtonGroup group : typeGroups.values())
            group.addActionListener(this);

        pathTypeGroup.addActionListener(this);
    }

    private JPanel createTypePanel() {
        JPanel panel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("session.type.title"));
        panel.setLayout(new MigLayout("insets 0", "[]unrel[grow]"));

        // Only the first category row is added without "newline", so no empty row appears at the
        // top.
        boolean first = true;
        for (Map.Entry<SessionCategory, RadioButtonGroup<SessionType>> e : typeGroups.entrySet()) {
            RadioButtonGroup<SessionType> group = e.getValue();
            addTypeRow(panel, e.getKey(), group, first);
            first = false;
        }

        return panel;
    }

    private void addTypeRow(JPanel panel, SessionCategory cat, RadioButtonGroup<SessionType> group, boolean first) {
        JToggleButton btr = typeToggles.getToggleButton(cat);
        // Each toggle spans two rows, and the shared "sgx buttons" size group gives all toggles
        // the same width.
        panel.add(btr, (first ? "" : "newline, ") + "spany 2, sgx buttons");

        // A category with a single type shows only its vertically centred title; the others get a
        // description linked to the toggle and a row of radios.
        boolean singleButton = group.getButtonCount() == 1;
        panel.add(new TitleLabelBuilder(cat.getTitle()).build(),
            "growx, " + (singleButton ? "spany 2, aligny center" : "aligny bottom"));

        if (!singleButton) {
            panel.add(SwingLafUtils.linkLabel(new JLabel(cat.getDescription()), btr), "newline, skip, split");
            JPanel radioPanel = new JPanel(new MigLayout("insets 0", "[nogrid]"));
            group.addTo(radioPanel);
            panel.add(radioPanel, "growx, wmin 100");
            panel.putClientProperty("migLayout.dynamicAspectRatio", Boolean.TRUE);
        }
    }

    private JPanel createTypeCards() {
        // The layout is assigned to typeCardLayout inside the constructor call; showSessionType
        // switches it by SessionType name.
        JPanel panel = new JPanel(typeCardLayout = new AdaptiveCardLayout());

        for (Map.Entry<SessionType, SessionPanelBase> entry : panelsByType.entrySet()) {
            SessionType mode = entry.getKey();
            SessionPanelBase panel1 = entry.getValue();

            panel.add(panel1, mode.name());
        }

        return panel;
    }

    private JPanel createPathPanel() {
        JPanel root = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("java.file.path.title"));
        PanelStyles.apply(root);

        // "hidemode 3" lets the hidden hint label and the hidden library radio take no space.
        root.setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));

        // "skip" puts the hint in the second column, above the path cards.
        root.add(classPathHintLabel, "skip");

        JPanel radioPanel = new JPanel(new MigLayout("wrap", "[]"));
        pathTypeGroup.addTo(radioPanel);
        root.add(radioPanel);

        root.add(createPathCards(), "grow, push");

        return root;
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

    private boolean validateFields() {
        // A name made only of spaces, such as "   ", is rejected.
        if (sessionNameField.getText().trim().length() == 0) {
            invalidData(FrontendMessages.getMessage("enter.session.name.alert"), sessionNameField);
            return false;
        }

        // Only the panel of the selected type is validated, even though applySettings later saves
        // every panel.
        return panelsByType.get(getSessionType()).isValidInput();
    }

    private void updatePathVisibility() {
        SessionType type = getSessionType();

        // The bytecode hint shows only on the class path tab for session types other than
        // APPLICATION.
        if (type != SessionType.APPLICATION && pathTypeGroup.isSelected(PathType.CLASS_PATH)) {
            classPathHintLabel.setText(FrontendMessages.getMessage("session.classpath.bytecode"));
            classPathHintLabel.setVisible(true);
        } else {
            classPathHintLabel.setText("");
            classPathHintLabel.setVisible(false);
        }

        // the library path is only offered for launched applications
        if (type == SessionType.APPLICATION) {
            pathTypeGroup.getRadioButton(PathType.LIBRARY_PATH).setVisible(true);
        } else {
            // When the library tab is hidden while selected, the selection moves to the class path
            // first so no hidden radio stays selected.
            if (pathTypeGroup.isSelected(PathType.LIBRARY_PATH))
                pathTypeGroup.setSelectedValue(PathType.CLASS_PATH);

            pathTypeGroup.getRadioButton(PathType.LIBRARY_PATH).setVisible(false);
        }
    }

    public DefaultComboBoxModel<JvmConfiguration> getJvmModel() {
        return jvmComboModel;
    }

    public List<String> getClassPathList() {
        return classPathPanel.getPaths();
    }

    public void setClassPath(List<String> paths) {
        classPathPanel.setPaths(paths);
    }

    /**
     * toString returns the display name and getDescription the help text; CLASS_PATH has a null
     * description.
     */
    public enum PathType implements DescriptionProvider {
        CLASS_PATH(FrontendMessages.getMessage("path.type.class.path"), null),

        SOURCE_PATH(FrontendMessages.getMessage("path.type.source.path"),
            FrontendMessages.getText("path.type.source.path",
                "The source path optionally lists archives and directories that contain source "
                    + "code for some or all of "
                    + "the entries in the class path. The sources of the selected JDK contained "
                    + "in <tt>src.zip</tt> will be "
                    + "automatically appended if they are installed.<p>The source path is is used "
                    + "by the built-in source code viewer and is not required if you profile "
                    + "with an <a href=\"" + IDE_PROPERTY + "\">IDE integration</a>.</p>")),

        LIBRARY_PATH(FrontendMessages.getMessage("path.type.library.path"),
            FrontendMessages.getText("path.type.library.path",
                "The native library path consists of directories that are added to the native "
                    + "library environment variable. The name of the native library environment "
                    + "variable depends on the operating system.<p>You only have to specify the "
                    + "native library path when you load native libraries by calling "
                    + "<tt>System.loadLibrary()</tt> or for resolving dependent libraries that "
                    + "are dynamically loaded by "
                    + "your native libraries.</p>"));

        private final String displayName;
        private final String description;

        PathType(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

}
