/*
 * Settings panel for running an applet in the JRE's applet viewer: a JVM chooser, and a URL field
 * whose browse button turns a chosen local HTML file into a file URL. loadFrom copies the
 * session's applet URL into the field, and applyTo writes it back once validateInput has rejected
 * a blank entry. The base constructor calls createComponents, layoutComponents and addListeners in
 * that order, so the field and button exist before layout and listener wiring use them. The link
 * in the info label hands control to HyperlinkHandler.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.ExtensionFileFilter;
import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.session.Session;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AppletSettingsPanel extends SettingsPanel
{
    private final static String htmlExtensions[] = { "html", "htm" };
    /**
     * Static, so every applet panel in this process shares it, and the chooser reopens in the
     * directory last used by any of them.
     */
    private static File lastDirectory = null;

    private JButton browseButton;
    private JTextField urlField;

    public AppletSettingsPanel(SessionSettingsPanel owner)
    {
        super(owner);
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        if (ae.getSource() == browseButton)
        {
            chooseHtmlFile();
        }
    }

    @Override
    public boolean validateInput()
    {
        if (urlField.getText().trim().length() == 0)
        {
            // The error is shown through the owning session panel, and returning false stops the
            // settings from being applied.
            addTitledComponent("Please enter a URL", urlField);
            return false;
        }

        return true;
    }

    @Override
    public boolean applyTo(Session sessionConfig, boolean auto)
    {
        super.applyTo(sessionConfig, auto);
        // Trimmed so that stray spaces, including the field's initial single space, are not
        // stored.
        sessionConfig.setAppletUrl(urlField.getText().trim());
        return true;
    }

    @Override
    public void loadFrom(Session sessionConfig)
    {
        super.loadFrom(sessionConfig);
        urlField.setText(sessionConfig.getAppletUrl());
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        browseButton = FileDialogs.createBrowseButton();
        // Starts as a single space, which loadFrom overwrites; because validateInput and applyTo
        // trim, an untouched field counts as empty.
        urlField = new JTextField(" ");

    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        SwingUtils.setTitledBorder(this, "Applet Settings");
        // Two columns, a label column and a growing, filling field column, wrapping after each
        // pair, with paragraph gaps between the first rows.
        setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]", "[]para[]para[][]"));

        DetailLabel infoLabel = new DetailLabel("<html>The applet viewer in the JRE will be used to display your applet. " +
                                                "This only works for simple applets. You can profile applets in the browser " +
                                                "by invoking the <a href=\"#wizard\">applet integration wizard</a>.");
        // spanx lets the explanatory text take the whole row instead of only the label column.
        add(infoLabel, "spanx");
        infoLabel.addHyperlinkListener(new HyperlinkHandler(this));
        add(new JLabel("Java VM:"));
        add(getJvmChooser());

        add(new JLabel("Please supply the URL of a HTML page with the embedded applet:"), "spanx");

        add(new JLabel("URL:"));
        add(createFieldWithButton(urlField, browseButton));
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        browseButton.addActionListener(this);
    }

    @Override
    protected boolean hasJvmChooser()
    {
        return true;
    }

    private void chooseHtmlFile()
    {
        JFileChooser fileChooser = new AppFileChooser(lastDirectory);
        fileChooser.setDialogTitle("Choose HTML file");
        fileChooser.setFileFilter(new ExtensionFileFilter(htmlExtensions, "HTML files"));

        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // The directory is remembered before the URL conversion, so it is kept even if that
            // conversion fails.
            lastDirectory = fileChooser.getCurrentDirectory();
            try
            {
                // File.toURI escapes the path, so a file at /tmp/my page.html becomes
                // file:/tmp/my%20page.html; on MalformedURLException the field keeps its previous
                // text.
                urlField.setText(fileChooser.getSelectedFile().toURI().toURL().toExternalForm());
            }
            catch (MalformedURLException e)
            {
                /* ignore */
            }
        }
    }

}
