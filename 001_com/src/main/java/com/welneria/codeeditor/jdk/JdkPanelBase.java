/*
 * Lets the user pick a mode from an enum and, in the subclass's default mode, a JDK from a
 * JdkComboBox. A button opens a JdkConfigDialog that is reused. Subclasses supply the enum, extra
 * row constraints, mode controls and default mode, and initialize must run once, from this
 * constructor or from the subclass's. save copies stored state into the controls, isModified
 * writes changed controls back, and user actions reach the optional ModificationListener through
 * actionPerformed.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.config.EditorConfigurable;
import com.welneria.codeeditor.config.EditorContext2;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.EditorHost;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ModeSelector;
import com.welneria.framework.util.ModificationListener;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class JdkPanelBase<C extends EditorModel, M extends Enum<M>> extends JPanel implements ModeHolder<M>, ActionListener {

    public static final String CONFIGURE_BUTTON_NAME = "configureJdkButton";
    public static final String JDK_DROP_DOWN_NAME = "jdkDropDown";

    private Window owner;
    private EditorHost<C> jdkRegistry;
    private ModeHolder<M> selectionHolder;
    private ModificationListener modificationListener;
    private String dialogId;
    private ModeSelector<M> modeSelector;
    private JdkComboBox<C> jdkCombo;
    private JButton configureButton;
    /**
     * Created on first use by showConfigDialog and reused after that.
     */
    private JdkConfigDialog configDialog;
    private String hintText;

    protected JdkPanelBase(Window owner, EditorHost<C> jdkRegistry, ModeHolder<M> selectionHolder, ModificationListener modificationListener,
            String dialogId, String hintText, boolean initialize) {
        this.owner = owner;
        this.jdkRegistry = jdkRegistry;
        this.selectionHolder = selectionHolder;
        this.modificationListener = modificationListener;
        this.dialogId = dialogId;
        this.hintText = hintText;

        // Subclasses whose own fields are needed during layout pass false here and call initialize
        // themselves after setting those fields.
        if(initialize)
            initialize();
    }

    /**
     * Creates, lays out and wires the components. Called by the constructor when
     * initialize is true; otherwise subclasses call it from their constructor.
     */
    protected void initialize() {
        createComponents();
        layoutComponents();
        addListeners();
    }
    
    protected abstract Class<M> getEnumClass();

    protected abstract String getRowConstraints();

    protected abstract void addModeControls();

    protected abstract M getDefaultMode();

    public void save() {
        // Copies stored state into the controls. The mode comes from selectionHolder, and the
        // combo is reloaded with the configurable's title as the name and its key as the home
        // path. With no configurable, the combo keeps its contents.
        EditorConfigurable jdk = jdkRegistry.getConfigurable();
        modeSelector.setMode(selectionHolder.getMode());
        if(jdk != null)
            jdkCombo.reload(jdk.getTitle(), jdk.getKey());
        updateEnabled();
    }

    public boolean isModified() {
        EditorConfigurable jdk = jdkRegistry.getConfigurable();
        M mode = modeSelector.getMode();
        String name = jdkCombo.getSelectedName();
        // Has a side effect. When the mode or the selected name differs from what is stored, it
        // writes the mode to selectionHolder and applies the selected JDK to the configurable,
        // then returns true; an unconfigured name applies null. With the same mode and "jdk17" on
        // both sides, nothing is written.
        if(selectionHolder.getMode() != mode || !jdk.getTitle().equals(name)) {
            selectionHolder.setMode(mode);
            jdk.applyTo(jdkCombo.getSelectedJdk());
            return true;
        }
        else
            return false;
    }

    @Override
    public M getMode() {
        return modeSelector.getMode();
    }

    @Override
    public void setMode(M mode) {
        modeSelector.setMode(mode);
        updateEnabled();
    }

    public String getJdkName() {
        return jdkCombo.getSelectedName();
    }

    public String getJdkLabel() {
        // Returns the home path of the selected configured JDK, or null for the placeholder or an
        // unconfigured name.
        C jdk = jdkCombo.getSelectedJdk();
        return jdk != null ? jdk.getHomePath() : null;
    }

    public void setJdk(C jdk) {
        jdkCombo.reload(jdk.getName(), jdk.getHomePath());
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object src = ev.getSource();
        if(src == configureButton)
            showConfigDialog();
        else if(modeSelector.isModeSource(src)) {
            updateEnabled();
            notifyModified();
        }
        else if(src == jdkCombo)
            notifyModified();
    }

    protected EditorHost<C> getJdkList() {
        return jdkRegistry;
    }

    public ModeSelector<M> getModeSelector() {
        return modeSelector;
    }

    private void createComponents() {
        modeSelector = new ModeSelector<>(getEnumClass().getEnumConstants());
        jdkCombo = new JdkComboBox<>(jdkRegistry);
        jdkCombo.setName(JDK_DROP_DOWN_NAME);
        configureButton = new JButton(EditorMessages.getString("configure.jdks.action"));
        configureButton.setName(CONFIGURE_BUTTON_NAME);
    }

    private void layoutComponents() {
        // The subclass's row constraints come first, followed by one row for the mode selector,
        // combo and button. The middle of the three columns grows, so the combo takes the spare
        // width.
        setLayout(new MigLayout("insets 0", "[][grow][]", getRowConstraints() + "[]"));
        addModeControls();
        modeSelector.addTo(this, getDefaultMode(), "newline|");
        add(jdkCombo, "growx");
        add(configureButton);
        // The header is the titled border, with the config info, when there is one, on top.
        SwingUtils.setTitledBorder(this, EditorMessages.getString("jdk.for.code.editor.title"));
        String configInfo = getConfigInfo();
        if(configInfo != null)
            add(new JLabel(configInfo), "dock north");
    }
    
    protected String getConfigInfo() {
        return null;
    }

    private void addListeners() {
        configureButton.addActionListener(this);
        modeSelector.addActionListener(this);
        jdkCombo.addActionListener(this);
    }

    private void showConfigDialog() {
        if(configDialog == null)
            configDialog = new JdkConfigDialog<>(owner, jdkRegistry, dialogId, hintText);
        
        EditorContext2 context = jdkRegistry.getContext();
        
        int oldCount = context.getModels().size();
        
        String oldSelectedName = jdkCombo.getSelectedName();
        String oldSelectedHome = jdkCombo.getSelectedHome();
        
        // An unconfigured name is selected, so the dialog offers to configure that name when it
        // opens.
        if(!oldSelectedName.isEmpty() && jdkCombo.getSelectedJdk() == null)
            configDialog.setPendingName(oldSelectedName);
        
        configDialog.setVisible(true);
        // A cancelled dialog returns here, before anything is refreshed or reported.
        if(configDialog.isCancelled())
            return;

        context.refreshJdks();

        // The combo still holds its old model at this point, so this is the home of the previously
        // selected JDK, or empty.
        String prevSelectedHome = jdkCombo.getSelectedHome();
        List jdks = context.getModels();
        // When the list went from empty to exactly one JDK, that JDK's home is used, so reload
        // selects it by home path. For example, an unconfigured "jdk17" with home "" becomes the
        // new JDK at /opt/jdk17, and the changed home triggers notifyModified below.
        if(oldCount == 0 && jdks.size() == 1)
            prevSelectedHome = ((EditorModel)jdks.getFirst()).getHomePath();

        jdkCombo.reload(jdkCombo.getSelectedName(), prevSelectedHome);

        if(!oldSelectedName.equals(jdkCombo.getSelectedName()) || !oldSelectedHome.equals(jdkCombo.getSelectedHome()))
            notifyModified();
    }

    private void updateEnabled() {
        // The combo and configure button are usable only in the default mode.
        boolean b = modeSelector.getMode() == getDefaultMode();
        jdkCombo.setEnabled(b);
        configureButton.setEnabled(b);
    }

    private void notifyModified() {
        if(modificationListener != null)
            modificationListener.modified();
    }

    public boolean validateJdk() {
        // A configured JDK is required only in the default mode. There, the placeholder or an
        // unconfigured name shows an alert, moves focus to the combo and fails.
        if(modeSelector.getMode() == getDefaultMode()) {
            C jdk = jdkCombo.getSelectedJdk();
            if(jdk == null) {
                AppContext.getInstance().showAlert(this, EditorMessages.getString("select.jdk.alert"), null, 2);
                jdkCombo.requestFocus();
                return false;
            }
        }
        return true;
    }
    
    public void refreshJdkList() {
        // Rebuilds the combo from the host's current models, keeping the present name and home
        // selected where they still match.
        jdkCombo.reload(jdkCombo.getSelectedName(), jdkCombo.getSelectedHome());
    }
}
