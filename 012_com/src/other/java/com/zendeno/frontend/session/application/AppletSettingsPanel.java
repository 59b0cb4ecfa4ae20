/*
 * Lets the user give the URL of an HTML page that embeds an applet, plus a Java VM choice, and
 * moves that URL between the form and a SessionConfig2. createComponents builds the URL field and
 * browse button, layoutComponents arranges them with the inherited jvmCombo, and addListeners
 * sends button clicks to actionPerformed; each calls its superclass version first. validateInput
 * rejects a blank URL, while saveSettings and loadSettings copy the trimmed URL out and the stored
 * URL in.
 */
package com.zendeno.frontend.session.application;

import com.app.ui.ButtonUtils;
import com.app.base.ui.Context;
import com.app.base.ui.ExtensionFileFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AppletSettingsPanel extends SessionSettingsPanel {
  /**
   * Extensions for the browse dialog's filter, so it lists files ending in html or htm.
   */
  private static final String[] htmlExtensions = new String[] {"html", "htm"};

  /**
   * Static, so every instance shares it: the browse dialog reopens in the directory of the last
   * HTML file approved in any applet panel. It stays null until the first approved choice.
   */
  private static File lastHtmlDirectory = null;

  private JButton browseButton;
  private JTextField urlField;

  public AppletSettingsPanel(GeneralSettingsPanel owner) {
    super(owner);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == browseButton) {
      browseHtmlFile();
    }
  }

  public boolean validateInput() {
    // Trimming makes whitespace count as empty, so the single space the field is created with
    // fails until a real URL is typed.
    if (urlField.getText().trim().length() == 0) {
      owner.showError("Please enter a URL", urlField);
      return false;
    }
    return true;
  }

  public boolean saveSettings(com.zendeno.frontend.classpath.SessionConfig2 sessionConfig2, boolean check) {
    super.saveSettings(sessionConfig2, check);
    // Stores the trimmed text and always returns true, because a blank URL is rejected earlier in
    // validateInput.
    sessionConfig2.setUrl(urlField.getText().trim());
    return true;
  }

  public void loadSettings(com.zendeno.frontend.classpath.SessionConfig2 sessionConfig2) {
    super.loadSettings(sessionConfig2);
    urlField.setText(sessionConfig2.getUrl());
  }

  protected void createComponents() {
    super.createComponents();
    browseButton = ButtonUtils.createEllipsisButton();
    urlField = new JTextField(" ");
  }

  protected void layoutComponents() {
    super.layoutComponents();

    // Rows are: the VM label with jvmCombo spanning two columns, a prompt across all three columns
    // with a larger top gap, the URL label with the field and its browse button, and an empty
    // panel whose weighty of 1 takes the spare height so the rows stay at the top.
    setLayout(new GridBagLayout());
    setBorder(BorderFactory.createTitledBorder("Applet Settings"));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 3, 3, 3);
    gbc.weightx = 0;
    add(new JLabel("Java VM:"), gbc);
    gbc.gridx = 1;
    gbc.weightx = 1;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(jvmCombo, gbc);

    gbc.gridy++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    gbc.gridx = 0;
    gbc.gridwidth = 3;
    gbc.insets.top = 10;
    add(new JLabel("Please supply the URL of a HTML page with the embedded applet:"), gbc);
    gbc.gridy++;
    gbc.insets.top = 3;
    gbc.gridwidth = 1;
    add(new JLabel("URL: "), gbc);
    gbc.gridx = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(createFieldWithButton(urlField, browseButton), gbc);
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy++;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.gridx = 0;
    gbc.gridwidth = 3;
    gbc.fill = GridBagConstraints.BOTH;
    add(new JPanel(), gbc);
  }

  protected void addListeners() {
    super.addListeners();
    browseButton.addActionListener(this);
  }

  protected boolean hasJvmSelector() {
    return true;
  }

  private void browseHtmlFile() {
    // Context is used as the JFileChooser here, built from the shared last directory.
    JFileChooser chooser = new Context(lastHtmlDirectory);
    chooser.setDialogTitle("Choose HTML file");
    chooser.setFileFilter(new ExtensionFileFilter(htmlExtensions, "HTML files"));

    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      lastHtmlDirectory = chooser.getCurrentDirectory();
      try {
        // A chosen file such as /home/u/page.html becomes a file: URL through toURI, which also
        // escapes characters such as spaces. The field changes only when the user approves a file.
        urlField.setText(chooser.getSelectedFile().toURI().toURL().toExternalForm());
      }
      catch (MalformedURLException e) {}
    }
  }
}
