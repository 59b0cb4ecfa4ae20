/*
 * Base Swing panel for choosing between the values of a subclass-supplied enum and, when the
 * subclass's default type is selected, a configured JDK picked from a combo box, with a button
 * that opens the JDK configuration dialog. init builds the components, lays them out and then
 * registers listeners, and it must run in that order. applyChanges copies the stored type and the
 * registry's text provider into the controls, and updateIfChanged writes the controls back. The
 * panel listens to its own controls and passes selection changes to the optional notifier. The
 * combo box and the button are enabled only while the default type is selected.
 */
package com.welneria.jdk.settings;

import com.welneria.editor.settings.EditorSettings;
import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.JavaOptions;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.editor.settings.TextProvider;
import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.platform.HelpPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel used to select the JDK for the code editor.
 */
public abstract class AbstractJdkPanel
    extends JPanel
    implements EnumSetting, ActionListener
{
    /**
     * Parent for the configuration dialog, which is created on the first click of the configure
     * button.
     */
    private Window                 owner;
    /**
     * Shared with the combo box and the dialog; supplies the editor settings (the JDK list) and
     * the text provider that stores the chosen JDK.
     */
    private SettingsHolder           jdkRegistry;
    /**
     * Stored type setting: applyChanges reads it and updateIfChanged writes it, while getValue and
     * setValue act only on the radio buttons.
     */
    private EnumSetting              changeListener;
    /**
     * May be null; notifyChanged checks for this before calling it.
     */
    private HelpPanel                changeNotifier;
    private String                   title;
    private RadioButtonGroup        typeCombo;
    private JdkComboBox            jdkCombo;
    private JButton                  configureButton;
    /**
     * Created once in showConfigDialog and reused on every later click.
     */
    private JdkConfigDialog        configDialog;

    /**
     * Constructor.
     *
     * @param owner
     *        the owner window for the configuration dialog
     * @param jdkRegistry
     *        contains jdk settings to use
     * @param changeIndicator
     *        holds the selected type
     * @param changeNotifier
     *        notified when the selection changes, may be null
     * @param title
     *        name passed to the configuration dialog
     * @param init
     *        true to build the components immediately
     */
    protected AbstractJdkPanel(Window owner,
                               SettingsHolder jdkRegistry,
                               EnumSetting changeIndicator,
                               HelpPanel changeNotifier,
                               String title,
                               boolean init)
    {
        this.owner          = owner;
        this.jdkRegistry    = jdkRegistry;
        changeListener    = changeIndicator;
        this.changeNotifier = changeNotifier;
        this.title          = title;

        // A subclass whose abstract hooks need its own fields passes false, sets those fields and
        // then calls init itself, because the hooks run during init.
        if (init)
        {
            init();
        }
    }

    /**
     * createComponents must come first, because layoutComponents adds typeCombo and jdkCombo and
     * registerListeners attaches to them.
     */
    protected void init()
    {
        createComponents();
        layoutComponents();
        registerListeners();
    }
    /**
     * Get the enum class for this panel.
     *
     * @return the enum class for this panel
     */
    protected abstract Class getEnumClass();

    /**
     * Get the row constraints for the panel.
     *
     * @return the row constraints for the panel
     */
    protected abstract String getRowConstraints();

    /**
     * Add any optional controls. 
     */
    protected abstract void addExtraControls();

    /**
     * Get the default type.
     *
     * @return the default type
     */
    protected abstract Enum getDefaultType();

    /**
     * The combo box is reloaded only when a text provider exists, with the provider's name and
     * title passed as the lookup name and home. updateEnabledState then makes the enabled controls
     * match the loaded type.
     */
    public void applyChanges()
    {
        TextProvider textProvider = jdkRegistry.getTextProvider();

        typeCombo.setSelected(changeListener.getValue());

        if (textProvider != null)
        {
            jdkCombo.reloadModel(textProvider.getName(), textProvider.getTitle());
        }

        updateEnabledState();
    }

    /**
     * Expects a non-null text provider. If either the type (compared by identity) or the selected
     * JDK name differs from what is stored, both are written and the method returns true. For
     * example, stored "JDK 11" and combo "JDK 17" gives true. getSelectedJdk may be null here when
     * the combo shows the placeholder or an unconfigured name.
     */
    public boolean updateIfChanged()
    {
        TextProvider textProvider = jdkRegistry.getTextProvider();
        Enum         selectedType = typeCombo.getSelected();
        String    selectedJdkName = jdkCombo.getSelectedName();

        if (changeListener.getValue() != selectedType ||
            !textProvider.getName().equals(selectedJdkName))
        {
            changeListener.setValue(selectedType);

            textProvider.apply(jdkCombo.getSelectedJdk());

            return true;
        }

        return false;
    }

    public Enum getValue()
    {
        return typeCombo.getSelected();
    }

    /**
     * Changes only the radio selection, then refreshes which controls are enabled, because that
     * depends on the type.
     */
    public void setValue(Enum selectedType)
    {
        typeCombo.setSelected(selectedType);
        updateEnabledState();
    }

    public String getSelectedJdkName()
    {
        return jdkCombo.getSelectedName();
    }

    /**
     * Returns null when the combo shows the placeholder or an unconfigured name rather than a
     * JavaOptions entry.
     */
    public String getSelectedJdkHome()
    {
        JavaOptions selectedJdk = jdkCombo.getSelectedJdk();

        return (selectedJdk != null) ? selectedJdk.getJavaHome() : null;
    }

    /**
     * jdk must be non-null. The combo is rebuilt and selects the entry whose home, or failing that
     * whose name, matches.
     */
    public void setSelectedJdk(JavaOptions jdk)
    {
        jdkCombo.reloadModel(jdk.getName(), jdk.getJavaHome());
    }

    /**
     * Handle an action.
     *
     * @param e the action
     */
    public void actionPerformed(ActionEvent e)
    {
        // Dispatches on the event source. The configure button notifies only from inside
        // showConfigDialog and only if the selection really changed.
        Object source = e.getSource();

        if (source == configureButton)
        {
            showConfigDialog();
        }
        else if (typeCombo.containsButton(source))
        {
            updateEnabledState();
            notifyChanged();
        }
        else if (source == jdkCombo)
        {
            notifyChanged();
        }
    }

    protected SettingsHolder getJdkRegistry()
    {
        return jdkRegistry;
    }

    public RadioButtonGroup getTypeCombo()
    {
        return typeCombo;
    }

    /**
     * Create all components for this panel.
     */
    private void createComponents()
    {
        // One radio button for each constant of the subclass's enum.
        typeCombo = new RadioButtonGroup((Enum[])getEnumClass().getEnumConstants());
        jdkCombo = new JdkComboBox(jdkRegistry);
        configureButton = new JButton("Configure JDKs");
    }

    /**
     * Layout all components for this panel.
     */
    private void layoutComponents()
    {
        // Three columns with the middle one growing for the combo box; the subclass's rows are
        // followed by one last row for the default-type controls.
        setLayout(new MigLayout("insets 3", "[][grow][]", getRowConstraints() + "[]"));

        // Added before the default-type row, so the extra controls appear above it.
        addExtraControls();

        // The last row holds the default type's radio button, then the stretched combo box, then
        // the configure button.
        add(typeCombo.getButton(getDefaultType()), "newline");
        add(jdkCombo, "growx");
        add(configureButton);

        setBorder(BorderFactory.createTitledBorder("JDK For Code Editor"));
    }

    /**
     * Register all button listeners.
     */
    private void registerListeners()
    {
        configureButton.addActionListener(this);
        typeCombo.addActionListener(this);
        jdkCombo.addActionListener(this);
    }

    /**
     * Show the JDK config dialog.
     */
    private void showConfigDialog()
    {
        if (configDialog == null)
        {
            configDialog = JdkConfigDialog.create(owner, jdkRegistry, title);
        }

        // The JDK count, name and home are captured before the dialog opens so they can be
        // compared afterwards.
        EditorSettings editorSettings        = jdkRegistry.getEditorSettings();
        int            originalClasspathSize = editorSettings.getClasspathEntries().size();
        String         originalName          = jdkCombo.getSelectedName();
        String         originalHome          = jdkCombo.getSelectedHome();

        // A non-empty name with no matching JDK means the combo shows an unconfigured entry; the
        // dialog then offers to configure it when activated.
        if ((originalName.length() > 0) && (jdkCombo.getSelectedJdk() == null))
        {
            // The selected name has no configured JDK
            configDialog.setPendingJdkName(originalName);
        }

        configDialog.setVisible(true);

        // Only the not-confirmed path reloads here, and JdkConfigDialog.cancel is the path that
        // stores the edited JDK list in the editor settings.
        if (!configDialog.isConfirmed())
        {
            editorSettings.reset();

            String selectedHome         = jdkCombo.getSelectedHome();
            List selectedEntries        = editorSettings.getClasspathEntries();
            int  selectedClasspathSize = selectedEntries.size();

            // The first JDK ever configured gets selected
            if ((originalClasspathSize == 0) && (selectedClasspathSize == 1))
            {
                selectedHome = ((JavaOptions)selectedEntries.get(0)).getJavaHome();
            }

            // The lookup tries home before name, so a JDK whose name was edited but whose home is
            // unchanged stays selected.
            jdkCombo.reloadModel(jdkCombo.getSelectedName(), selectedHome);

            // Notifies only on a real change, for example when the name goes from "" to "JDK 17"
            // or the home differs.
            if (!originalName.equals(jdkCombo.getSelectedName()) ||
                !originalHome.equals(jdkCombo.getSelectedHome()))
            {
                notifyChanged();
            }
        }
    }

    /**
     * Update the enabled state of the controls.
     */
    private void updateEnabledState()
    {
        // Only the default type uses a configured JDK; any other type disables the combo box and
        // the configure button.
        boolean enabled = (typeCombo.getSelected() == getDefaultType());

        jdkCombo.setEnabled(enabled);
        configureButton.setEnabled(enabled);
    }

    /**
     * Notify that the selection has changed.
     */
    private void notifyChanged()
    {
        if (changeNotifier != null)
        {
            changeNotifier.onSelectionChanged();
        }
    }

    /**
     * Fails only when the default type is selected and the combo shows no configured JDK, meaning
     * the placeholder or an unconfigured name. In that case it warns the user and focuses the
     * combo box.
     */
    public boolean validateSelection()
    {
        if ((typeCombo.getSelected() == getDefaultType()) &&
             (jdkCombo.getSelectedJdk() == null))
        {
            AppFramework.getInstance().showMessage(this, "Please select a JDK.", JOptionPane.WARNING_MESSAGE);
            jdkCombo.requestFocus();

            return false;
        }

        return true;
    }

    /**
     * Rebuilds the list from the current settings and keeps the current selection by matching
     * home, then name.
     */
    public void refresh()
    {
        jdkCombo.reloadModel(jdkCombo.getSelectedName(), jdkCombo.getSelectedHome());
    }
}
