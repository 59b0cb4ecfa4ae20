/*
 * Collects the settings of a Java Web Start session: the JNLP URL, a JVM to run Web Start, the
 * profiling JVM from the base class, the Web Start version and, for one version, an installation
 * directory. The version radio group switches a card layout between an install-directory card and
 * an empty card. On the Aqua look and feel neither the version buttons nor that card are laid out.
 * The URL's ellipsis button lists JNLP URLs recovered by walking Web Start cache directories,
 * whose folder names encode host, port and path. loadSettings and saveSettings move these values
 * to and from the session configuration.
 */
package com.zendeno.frontend.session.application;

import com.welneria.framework.platform.StringUtils;
import com.app.core.PlatformInfo;
import com.app.ui.ButtonUtils;
import com.app.ui.EnumRadioGroup;
import com.app.base.ui.FileChooser;
import com.app.ui.ListChooserDialog;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.zendeno.frontend.common.AppServices;
import com.zendeno.frontend.common.config.JvmConfig;
import com.zendeno.frontend.common.config.WebStartConfig;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.sessiontypes.WebStartVersion;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WebStartSettingsPanel extends SessionSettingsPanel
{
   /**
    * These are cache roots relative to the user's home, or to the roaming application-data folder
    * for the Windows one. collectCachedUrls scans the first root and then one other chosen by
    * platform.
    */
   private static final String UNIX_CACHE_DIR = "/.javaws/cache/";
   private static final String WINDOWS_CACHE_DIR = "Sun/Java/Deployment/javaws/cache";
   private static final String LEGACY_CACHE_DIR = "/.java/.deployment/javaws/cache";
   private static final String MAC_CACHE_DIR = "/Library/Caches/Java Web Start/cache";
   /**
    * Shared by all instances, but browseInstallDir overwrites it from the registry configuration
    * before each use.
    */
   private static File lastInstallDir = null;
   private JButton browseInstallButton;
   private JTextField installDirField;
   private JButton browseUrlButton;
   private JTextField urlField;
   private JPanel cardPanel;
   private CardLayout cardLayout;
   private EnumRadioGroup<WebStartVersion> modeSelector;
   private JvmComboBox webStartJvmCombo;

   public WebStartSettingsPanel(GeneralSettingsPanel owner) {
      super(owner);
   }

   /**
    * Every listener registered in addListeners lands here. A radio in the version group shows the
    * card named after its key.
    */
   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == browseUrlButton)
      {
         pickCachedUrl();
      }
      else if (source == browseInstallButton)
      {
         browseInstallDir();
      }
      else if (modeSelector.containsButton(source))
      {
         WebStartVersion key = modeSelector.getKeyFor(source);
         showCard(key);
      }
   }

   /**
    * Checks run in this order and stop at the first failure, which the owner reports while
    * focusing the offending field. A URL of only whitespace counts as empty. jvmCombo exists
    * because hasJvmSelector returns true in this class.
    */
   public boolean validateInput() {
      if(urlField.getText().trim().length() == 0)
      {
         owner.showError("Please enter a URL", urlField);
         return false;
      }
      if(jvmCombo.getSelectedItem() == null)
      {
         owner.showError("Please select a Java virtual machine", jvmCombo);
         return false;
      }
      if(webStartJvmCombo.getSelectedItem() == null)
      {
         owner.showError("Please select a Java virtual machine", webStartJvmCombo);
         return false;
      }
      // The installation directory is required only while VERSION_1_2 is selected, since only that
      // card shows the field.
      if(modeSelector.getButton(WebStartVersion.VERSION_1_2).isSelected() && installDirField.getText().trim().length() == 0)
      {
         owner.showError("Please enter the Web Start installation directory", installDirField);
         return false;
      }
      return true;
   }

   /**
    * Always returns true, and the base result is ignored. Text values are trimmed, just as
    * validateInput trims them before checking.
    */
   @Override
   public boolean saveSettings(SessionConfig2 modified, boolean wasShown) {
      super.saveSettings(modified, wasShown);
      modified.setWebStartVersion(modeSelector.getSelectedKey());
      modified.setWebStartUrl(urlField.getText().trim());
      modified.setWebStartInstallDir(installDirField.getText().trim());
      JvmConfig selected = (JvmConfig) webStartJvmCombo.getSelectedItem();
      // When no JVM is chosen, an empty id is stored rather than null.
      modified.setWebStartJvmId(selected == null ? "" : selected.getId());
      return true;
   }

   /**
    * Shows the card directly as well as selecting the radio key, so the card matches the radio
    * without going through actionPerformed.
    */
   public void loadSettings(SessionConfig2 reference) {
      super.loadSettings(reference);
      WebStartVersion version = reference.getWebStartVersion();
      modeSelector.selectKey(version);
      showCard(version);
      urlField.setText(reference.getWebStartUrl());
      installDirField.setText(reference.getWebStartInstallDir());
      // The combo is reloaded before the saved id is looked up, so a JVM configured since the last
      // load can be selected.
      webStartJvmCombo.reload();
      webStartJvmCombo.setSelectedItem(AppServices.getInstance().getRegistry().findJvm(reference.getWebStartJvmId()));
   }

   protected void createComponents() {
      super.createComponents();
      modeSelector = new EnumRadioGroup<WebStartVersion>(WebStartVersion.values());
      browseInstallButton = ButtonUtils.createEllipsisButton();
      // Fields start as a single space, which sizes them to one line of text until loadSettings
      // replaces the text.
      installDirField = new JTextField(" ");
      browseUrlButton = ButtonUtils.createEllipsisButton();
      urlField = new JTextField(" ");
      webStartJvmCombo = new JvmComboBox();
      webStartJvmCombo.setToolTipText("Configure your Java VMs under \"General Settings\"");
   }

   protected void layoutComponents() {
      super.layoutComponents();
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createTitledBorder("Web Start Settings"));
      GridBagConstraints gc = new GridBagConstraints();
      gc.anchor = GridBagConstraints.WEST;
      gc.gridx = 0;
      gc.gridy = 0;
      gc.insets = new Insets(0, 3, 3, 3);
      gc.fill = GridBagConstraints.NONE;
      gc.weightx = 0;
      gc.weighty = 0;
      gc.gridwidth = 1;
      add(new JLabel("URL of the JNLP file:"), gc);
      gc.gridy++;
      add(new JLabel("JVM for running Java Web Start: "), gc);
      gc.gridy++;
      add(new JLabel("JVM for profiling: "), gc);
      gc.gridy++;
      if(!PlatformInfo.isAquaLookAndFeel())
      {
         add(new JLabel("Web start version: "), gc);
      }
      // Labels fill rows 0 to 2 and, except on Aqua, row 3. Stepping gridy back by 3 returns to
      // row 0, so each editor sits beside its label in column 1. The card panel then goes in row 4
      // and spans both columns.
      gc.gridy -= 3;
      gc.gridx = 1;
      gc.weightx = 1.0;
      gc.fill = GridBagConstraints.HORIZONTAL;
      add(createFieldWithButton(urlField, browseUrlButton), gc);
      gc.gridy++;
      add(jvmCombo, gc);
      gc.gridy++;
      add(webStartJvmCombo, gc);
      gc.gridy++;
      // On Aqua the version buttons are not added, matching the missing label above, so only
      // loadSettings changes the version there.
      if(!PlatformInfo.isAquaLookAndFeel())
      {
         Box buttonBox = Box.createHorizontalBox();
         modeSelector.addButtonsTo(buttonBox);
         add(buttonBox, gc);
      }
      gc.gridy++;
      gc.gridx = 0;
      gc.gridwidth = 2;

      // The card panel is built on every platform because it creates the cardLayout that showCard
      // uses. On Aqua an empty stretching panel is added in its place.
      JPanel cardPanel = createCardPanel();
      if (!PlatformInfo.isAquaLookAndFeel())
      {
         gc.weightx = 1.0;
         gc.weighty = 1.0;
         gc.fill = GridBagConstraints.BOTH;
         add(cardPanel, gc);
      }
      else
      {
         gc.weightx = 1.0;
         gc.weighty = 1.0;
         gc.fill = GridBagConstraints.BOTH;
         gc.insets.top = 5;
         add(new JPanel(), gc);
      }
   }

   protected void addListeners() {
      super.addListeners();
      modeSelector.addActionListener(this);
      browseInstallButton.addActionListener(this);
      browseUrlButton.addActionListener(this);
   }

   /**
    * Makes the base class create jvmCombo, which this panel uses for the profiling JVM.
    */
   protected boolean hasJvmSelector() {
      return true;
   }

   /**
    * Reloads only the Web Start JVM list; the owner repopulates its own JVM model separately.
    */
   public void refresh() {
      super.refresh();
      webStartJvmCombo.reload();
   }

   /**
    * Card names are the enum constant names, the same strings showCard passes to the layout.
    */
   private JPanel createCardPanel() {
      cardPanel = new JPanel(cardLayout = new CardLayout());
      cardPanel.setBackground(Color.green);
      cardPanel.add(createInstallDirPanel(), WebStartVersion.VERSION_1_2.name());
      cardPanel.add(createEmptyPanel(), WebStartVersion.VERSION_1_4_AND_HIGHER.name());
      return cardPanel;
   }

   private Component createEmptyPanel() {
      JPanel result = new JPanel(new GridBagLayout());
      GridBagConstraints gc = new GridBagConstraints();
      gc.anchor = GridBagConstraints.WEST;
      gc.insets = new Insets(0, 0, 3, 0);
      gc.weighty = 1.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.insets = new Insets(0, 0, 0, 0);
      result.add(new JPanel(), gc);
      return result;
   }

   private JPanel createInstallDirPanel() {
      JPanel result = new JPanel(new GridBagLayout());
      GridBagConstraints gc = new GridBagConstraints();
      gc.insets = new Insets(0, 0, 3, 0);
      gc.gridy = 0;
      gc.gridx = 0;
      gc.fill = GridBagConstraints.NONE;
      result.add(new JLabel("Java Web Start installation directory:"), gc);
      gc.gridx = 1;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.weightx = 1.0;
      result.add(createFieldWithButton(installDirField, browseInstallButton), gc);
      gc.gridy++;
      gc.weighty = 1.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.insets = new Insets(0, 0, 0, 0);
      result.add(new JPanel(), gc);
      return result;
   }

   /**
    * The chooser starts from the install directory stored in the registry configuration. On
    * approval, both that configuration and the field get the chosen path; cancelling changes
    * neither.
    */
   private void browseInstallDir() {
      WebStartConfig config = AppServices.getInstance().getRegistry().getConfig();
      lastInstallDir = new File(config.getInstallDir());
      JFileChooser chooser = new FileChooser(lastInstallDir);
      chooser.setDialogTitle("Choose Java Web Start installation directory");
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
         lastInstallDir = chooser.getSelectedFile();
         config.setInstallDir(lastInstallDir.getPath());
         installDirField.setText(chooser.getSelectedFile().getPath());
      }
   }

   private void showCard(WebStartVersion version) {
      cardLayout.show(cardPanel, version.name());
   }

   /**
    * Cancelling the list dialog leaves the URL field as it was; otherwise the chosen entry
    * replaces its text.
    */
   private void pickCachedUrl() {
      List<String> urls = collectCachedUrls();
      ListChooserDialog dialog = ListChooserDialog.create(owner.getComponent(), urls, "Select Cached JNLP URL", "Cached Web Start JNLP URLs:", 500, 300);
      dialog.setVisible(true);
      if(dialog.isCanceled())
      {
         return;
      }
      urlField.setText((String)dialog.getSelectedItem());
   }

   /**
    * Results from both roots are appended to one list in scan order, and duplicates are kept.
    */
   private List<String> collectCachedUrls() {
      List<String> result = new ArrayList<String>();
      result = scanCacheDirectory(result, new File(System.getProperty("user.home") + UNIX_CACHE_DIR));
      File legacyCacheDir;
      // The second root depends on the platform: the application-data folder on Windows, otherwise
      // the Mac path when the Aqua look and feel is active, otherwise the legacy home path.
      if(PlatformInfo.isWindows())
      {
         legacyCacheDir = new File(WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA, false), WINDOWS_CACHE_DIR);
      }
      else if(PlatformInfo.isAquaLookAndFeel())
      {
         legacyCacheDir = new File(System.getProperty("user.home") + MAC_CACHE_DIR);
      }
      else
      {
         legacyCacheDir = new File(System.getProperty("user.home") + LEGACY_CACHE_DIR);
      }
      result = scanCacheDirectory(result, legacyCacheDir);
      return result;
   }

   /**
    * Each cache root holds separate http and https subtrees, and each is walked starting from an
    * empty base.
    */
   private List<String> scanCacheDirectory(List<String> result, File base) {
      scanHostDirectories(result, new File(base, "http"), "");
      scanHostDirectories(result, new File(base, "https"), "");
      return result;
   }

   private void scanHostDirectories(List<String> result, File dir, String base) {
      File[] entries = dir.listFiles();
      // listFiles returns null for a missing or unreadable directory, so an absent cache simply
      // adds nothing.
      if(entries == null)
      {
         return;
      }
      for (int i = 0; i < entries.length; i++)
      {
         File entry = entries[i];
         String name = entry.getName();
         if(entry.isDirectory())
         {
            // cache directory names carry a prefix: one character for host and port, two for path segments
            String newBase;
            // An empty base means this is the host level, where one prefix character is dropped.
            if(base.length() == 0)
            {
               newBase = name.substring(1);
            }
            else if(base.indexOf('/') == -1)
            {
               // A base without a slash means this is the port level. Port 80 is left out of the
               // URL, while any other port is appended after a colon, and the trailing slash marks
               // this level as done.
               String port = name.substring(1);
               if(port.equals("80"))
               {
                  newBase = base + "/";
               }
               else
               {
                  newBase = base + ":" + port + "/";
               }
            }
            else
            {
               // Below the port level, each directory is a path segment carrying a two-character
               // prefix.
               newBase = base + name.substring(2) + "/";
            }
            scanHostDirectories(result, entry, newBase);
         }
         else
         {
            // Only files whose names start with AM and end in .jnlp (the extension in any case)
            // are counted. The AM prefix is dropped from the URL.
            if(name.toLowerCase().endsWith(".jnlp") && name.startsWith("AM"))
            {
               String url = "http://" + base + name.substring(2);
               // Escapes in the name are undone: each &c becomes a colon, or, only when no &c is
               // present, each && becomes a single &.
               if(url.indexOf("&c") > -1)
               {
                  url = StringUtils.replaceAll(url, "&c", ":");
               }
               else if(url.indexOf("&&") > -1)
               {
                  url = StringUtils.replaceAll(url, "&&", "&");
               }
               result.add(url);
            }
         }
      }
   }
}
