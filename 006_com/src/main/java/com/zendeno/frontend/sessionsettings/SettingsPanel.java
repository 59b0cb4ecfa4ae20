/*
 * Base class for the session settings panels. The constructor calls createComponents,
 * layoutComponents and addListeners in that order, and subclasses override them to build their own
 * fields. The base also creates a JreSelectorPanel when hasJvmChooser returns true, and passes
 * validation errors, the parent window, the settings page and the classpath chooser through to the
 * owning SessionSettingsPanel. Apart from createFieldWithButton and the JRE chooser, the base
 * versions do nothing or accept.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.ButtonUtils;
import com.zendeno.frontend.settings.ClassPathChooser;
import com.zendeno.session.Session;
import com.zendeno.export.JreInstall;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class SettingsPanel extends JPanel implements ActionListener
{
    private SessionSettingsPanel owner;
    private JreSelectorPanel jreSelector;

    public SettingsPanel(SessionSettingsPanel owner)
    {
        this.owner = owner;
        // These overrides run before the subclass's field initializers, so a subclass field set in
        // createComponents must not also have an initializer, or that initializer would overwrite
        // it.
        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
    }

    public boolean validateInput()
    {
        return true;
    }

    public boolean applyTo(Session sessionConfig2, boolean auto)
    {
        return true;
    }

    public void onActivate()
    {
    }

    public void onDeactivate()
    {
    }

    public void loadFrom(Session sessionConfig2)
    {
    }

    protected void createComponents()
    {
        // Without a chooser, jreSelector stays null, and getJvmChooser returns null.
        if (hasJvmChooser())
        {
            jreSelector = new JreSelectorPanel(getOwnerFrame(), owner.getApplicationModel());
        }
    }

    public void setProfilingOptions(JreInstall options)
    {
        // Does nothing for panels that have no JRE chooser.
        if (hasJvmChooser())
        {
            jreSelector.setSelectedJre(options);
        }
    }

    protected void layoutComponents()
    {
    }

    protected void addListeners()
    {
    }

    protected boolean hasJvmChooser()
    {
        return false;
    }

    protected JreSelectorPanel getJvmChooser()
    {
        return jreSelector;
    }

    /**
     * Despite its name, this adds nothing to the panel: it shows the message through the owner's
     * validation display, pointing at the given component.
     */
    protected void addTitledComponent(String title, JComponent component)
    {
        owner.showValidationError(title, component);
    }

    protected AppDialog getOwnerFrame()
    {
        return owner.getParentWindow();
    }

    protected ApplicationSettingsPage getApplicationSettings()
    {
        return owner.getSession();
    }

    protected ClassPathChooser getSessionData()
    {
        return owner.getClassPathSelector();
    }

    protected JPanel createFieldWithButton(JTextField textField, JButton button)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        Dimension buttonSize = button.getPreferredSize();
        // Matches the button's height to the text field's preferred height, so the two line up in
        // the row.
        buttonSize.height = textField.getPreferredSize().height;
        button.setPreferredSize(buttonSize);
        ButtonUtils.fixSize((JComponent) button);
        // The field takes all extra width, while the button in column 1 keeps its fixed size.
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(textField, constraints);
        constraints.gridx = 1;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(button, constraints);
        return panel;
    }

}
