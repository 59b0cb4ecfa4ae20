/*
 * Edits a Java Web Start session: a JNLP URL and the JRE to run it with. The URL can be picked
 * from entries found in the local Web Start cache. The cache scan runs behind a progress dialog
 * and resolves the platform's cache directory. It reads one URL from each .idx file in the
 * numbered subdirectories and keeps those ending in .jnlp or .jarjnlp, sorted, for a list
 * selection dialog. usesJreSelector returns true, and getJrePanel supplies the JRE control that
 * validation and layout use.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.api.Util;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.SessionConfig;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class WebStartPanel extends SessionTypeEditor {
  public static final String JNLP_URL_NAME="jnlpUrl";

  /**
   * Cache locations relative to the Windows application data folder and, on Unix and macOS, to the
   * user home directory.
   */
  private static final String WINDOWS_CACHE_PATH="Sun/Java/Deployment/cache/6.0";
  private static final String UNIX_CACHE_PATH="/.java/.deployment/cache/6.0";
  private static final String MAC_CACHE_PATH="/Library/Caches/Java/cache/6.0";

  private JButton browseCacheButton;
  private JTextField jnlpUrlField;

  public WebStartPanel(SessionEditor parent) {
    super(parent);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource()==browseCacheButton) {
      chooseCachedUrl();
    }
  }

  @Override
  public boolean validateInput() {
    if (jnlpUrlField.getText().trim().length()==0) {
      showError("Please enter a URL",jnlpUrlField);
      return false;
    }
    // The URL is checked first, so an empty URL is reported before a missing JRE.
    if (getJrePanel().getSelectedJre()==null) {
      showError("Please select a JRE",getJrePanel().getJreSelector());
      return false;
    }

    return true;
  }

  @Override
  public boolean saveSettings(SessionConfig sessionConf, boolean finalSave) {
    super.saveSettings(sessionConf, finalSave);

    // Stored trimmed, so leading and trailing whitespace never reach the session config.
    sessionConf.setJnlpUrl(jnlpUrlField.getText().trim());

    return true;
  }

  @Override
  public void loadSettings(SessionConfig sessionConf) {
    super.loadSettings(sessionConf);

    jnlpUrlField.setText(sessionConf.getJnlpUrl());
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    browseCacheButton=ButtonFactory.createBrowseButton();
    jnlpUrlField=new JTextField(" ");
    jnlpUrlField.setName(JNLP_URL_NAME);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    SwingLafUtils.setTitledBorder(this, "Web Start Settings");

    // Two columns: labels on the left, and a growing, filled column for the fields.
    setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));

    add(new JLabel("URL of the JNLP file:"));
    add(createFieldPanel(jnlpUrlField,browseCacheButton));

    add(new JLabel("Java VM:"));
    add(getJrePanel());

    // On macOS an extra note spans both columns below the JRE row.
    if (PlatformUtils.current.isMacOs()) {
      add(new JLabel("Note: This must be the default JVM for Web Start applications"),"spanx");
    }
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    browseCacheButton.addActionListener(this);
  }

  @Override
  protected boolean usesJreSelector() {
    return true;
  }

  private void chooseCachedUrl() {
    // The scan runs through ProgressDialogs.runWithProgress, and its sorted list fills an 800 by
    // 400 selection dialog.
    List<String> urls= ProgressDialogs.runWithProgress(this::collectCachedUrls,"Scanning Java Web Start cache ...",getOwnerWindow());
    ListSelectionDialog<String> urlDialog=new ListSelectionDialog<String>(getOwnerWindow(),urls,"Select Cached JNLP URL","Cached Web Start JNLP URLs:",800,400);
    urlDialog.setVisible(true);
    // Cancelling leaves the URL field untouched.
    if (urlDialog.isCancelled()) return;

    jnlpUrlField.setText(urlDialog.getSelectedValue());
  }

  private List<String> collectCachedUrls() {
    List<String> results=new ArrayList<String>();
    File cacheDir=getCacheDirectory();
    // A missing cache directory yields an empty list rather than an error.
    if (cacheDir.exists()) scanCacheDirectory(results, cacheDir);
    Collections.sort(results);
    return results;
  }

  private File getCacheDirectory() {
    // When Util.isAtLeastWindowsVista is true, the cache is looked up under LocalLow, the sibling
    // of the APPDATA folder, instead of under APPDATA itself.
    if (PlatformUtils.current.isWindows()) {
      File appData= WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA,false);
      if (Util.isAtLeastWindowsVista()) {
        appData=new File(appData.getParentFile(),"LocalLow");
      }
      return new File(appData, WINDOWS_CACHE_PATH);
    } else if (PlatformUtils.current.isMacOs()){
      return new File(System.getProperty("user.home")+MAC_CACHE_PATH);
    } else {
      return new File(System.getProperty("user.home")+UNIX_CACHE_PATH);
    }
  }

  private void scanCacheDirectory(List<String> results, File cacheDir) {
    // Checks the subdirectories named 0 through 63 and skips any that do not exist.
    for (int i=0; i<0x40; i++) {
      File dir=new File(cacheDir.getPath()+File.separator+i);
      if (dir.exists()) {
        File[] idxFiles = dir.listFiles(pathname->pathname.getName().endsWith(".idx"));
        // listFiles returns null when the directory cannot be read, and such a directory is
        // skipped.
        if (idxFiles!=null) {
          for (File idxFile : idxFiles) {
            String url=readJnlpUrl(idxFile);
            if (url!=null) {
              // The query string is stripped before the extension test. Example: a URL ending in
              // app.jnlp?v=2 is cut to end in app.jnlp and kept, while one ending in app.jar is
              // dropped.
              int pos = url.lastIndexOf('?');
              if (pos!=-1) url=url.substring(0,pos);
              if (url.endsWith(".jnlp") || url.endsWith(".jarjnlp")) results.add(url);
            }
          }
        }
      }
    }
  }

  /**
   * Reads a string from the fixed offset 0x82 with readUTF, which expects a two-byte length
   * followed by modified UTF-8. Any failure, such as a short file, prints the stack trace and
   * returns null, so a bad index file only drops its own entry.
   */
  private String readJnlpUrl(File idxFile) {
    try {
      final RandomAccessFile raf=new RandomAccessFile(idxFile,"r");
      try {
        raf.seek(0x82L);
        return raf.readUTF();
      } finally {
        // Closing in finally releases the file even when seeking or reading throws.
        raf.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
