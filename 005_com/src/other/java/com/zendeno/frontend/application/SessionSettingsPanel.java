/*
 * Serves as the base for panels that edit part of a profiled-JVM session. The constructor calls
 * createForm, buildLayout and initListeners in that order, and subclasses override these hooks.
 * The default apply, validation and show hooks accept everything and do nothing. Helper methods
 * reach through the owning ProfiledJvmPanel for the dialog, settings host and class path panel,
 * and invalid-data reports are forwarded to it. A JRE selection panel is created only when hasForm
 * returns true.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.InvalidDataHandler;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.panels.JarFileChooserPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings3.Jre;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public abstract class SessionSettingsPanel extends JPanel implements InvalidDataHandler, ActionListener 
{
    /**
     * The hyperlink description that makes addWizardLinkListener offer the integration wizard.
     */
    protected static final String WIZARD_LINK_TARGET = "wizard";

    private ProfiledJvmPanel profiledJvm;
    /**
     * Created only by createForm when hasForm is true; otherwise it stays null.
     */
    private JreSelectionPanel combo;

    @Override
    public void actionPerformed(ActionEvent e)
    {
    }


    /**
     * The default never blocks the user from moving on.
     */
    public boolean canProceed()
    {
        return true;
    }

    /**
     * The default reports success without changing the session.
     */
    public boolean applyTo(SessionConfig2 sessionConfig2, boolean b) { return true; }
    
    public void onShow() { }

    public void onHide() { }

    public void bindValue(Jre jre) 
    {
        // The guard avoids a null combo in panels that have no form.
        if(hasForm()) {
            combo.selectJre(jre);
        }
    }

    public void loadFrom(SessionConfig2 sessionConfig2)
    {
    }

    public SessionSettingsPanel(ProfiledJvmPanel profiledJvm)
    {
        this.profiledJvm = profiledJvm;
        // The hooks run inside this constructor, before any subclass field initializers, so
        // overrides must not rely on their own initialized fields; profiledJvm is assigned first
        // because createForm reads it.
        createForm();
        buildLayout();
        initListeners();
    }

    protected void createForm() 
    {
        if(hasForm()) 
        {
            // Needs the owning dialog and target model, so profiledJvm must already be set.
            combo = new JreSelectionPanel(getSession(), profiledJvm.getTargetModel());
        }
    }

    protected void buildLayout() 
    {
    }

    protected void initListeners() 
    {
    }

    protected boolean hasForm() {
        return false;
    }

    protected JreSelectionPanel getForm()
    {
        return combo;
    }

    @Override
    public void invalidData(String message, JComponent invalidComponent) {
        // Validation errors are reported through the owning panel rather than handled here.
        profiledJvm.invalidData(message, invalidComponent);
    }

    protected BaseDialog getSession()
    {
        return profiledJvm.getDialog();
    }

    protected SettingsHost getWizardContext()
    {
        return profiledJvm.getSettingsHost();
    }

    protected JarFileChooserPanel getParentWizard()
    {
        return profiledJvm.getClassPathPanel();
    }

    protected JPanel createFieldWithButton(JTextField field, JButton button) 
    {
        JPanel result = new JPanel(new MigLayout("insets 0", "[grow]0[]"));
        Dimension size = new Dimension();
        // The button is made square with the field's preferred height as its side, e.g. a
        // 24-pixel-high field gets a 24×24 button.
        size.width = size.height = field.getPreferredSize().height;
        button.setPreferredSize(size);
        // fixSize comes after the preferred size is set, so the square size is the one fixed.
        ButtonBars.fixSize((JComponent) button);
        result.add(field, "grow");
        result.add(button);
        return result;
    }

    protected HtmlLabel addWizardLinkListener(HtmlLabel label)
    {
        label.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
                // Only activated clicks on the "wizard" target react; other events and links are
                // ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getDescription().equals(WIZARD_LINK_TARGET))
                {
                    if (DialogUtil.showEnumDialog(SessionSettingsPanel.this,
                        FrontendMessages.getMessage("run.integration.wizard.alert"),
                        FrontendMessages.getText("run.integration.wizard.message",
                        "Would you like to discard all changes to this session and run an integration wizard?\n\n" +
                        "Integration wizards can also be invoked by selecting\n\n" +
                        "Session->Integration Wizards->New Server Integration\n\n" +
                        "from the main menu."), ConfirmChoice.PROCEED, ConfirmChoice.CANCEL, JOptionPane.QUESTION_MESSAGE).isProceed())
                    {
                        ((AbstractDialog) getWizardContext().getHostWindow()).close();
                        // The host window is closed first, discarding the session edits, and the
                        // wizard action is deferred to a later event-thread pass so it starts
                        // after the close completes.
                        SwingUtils.runLater(new Runnable()
                        {
                            public void run()
                            {
                                // The event carries this panel as source, id 0 and no command
                                // string.
                                getWizardContext().getFrontend().getIntegrationWizardAction().actionPerformed(new ActionEvent(SessionSettingsPanel.this, 0, null));
                            }
                        });
                    }
                }
            }
        });
        // Returns the same label so a call can wrap label creation inline.
        return label;
    }

}
