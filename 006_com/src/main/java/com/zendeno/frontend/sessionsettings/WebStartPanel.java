/*
 * Edits a Java Web Start session: a JNLP URL plus the JVM chooser obtained through getJvmChooser,
 * with hasJvmChooser returning true. The browse button runs CachedUrlsTask under a wait dialog,
 * and the task calls back into listCachedUrls. That method finds the platform's Web Start cache
 * directory and reads the entry files that FileIndexFilter accepts in its numbered subdirectories.
 * It collects the URLs ending in .jnlp or .jarjnlp; the chosen one goes into the text field, and
 * applyTo stores it trimmed.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.SelectionListDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.platform.SystemUtil;
import com.install4j.api.Util;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.zendeno.session.Session;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * A panel for Web Start session configurations.
 */
public class WebStartPanel extends SettingsPanel {
    public WebStartPanel(SessionSettingsPanel parent) {
        super(parent);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == browseButton)
            browseCachedUrls();
    }

    @Override
    public boolean validateInput() {
        // A non-blank URL and a selected JRE are both required. The URL check runs first, so only
        // its message appears when both are missing.
        if (urlField.getText().trim().length() == 0) {
            addTitledComponent("Please enter a URL", urlField);
            return false;
        }

        if (getJvmChooser().getSelectedJre() == null) {
            addTitledComponent("Please select a JRE", getJvmChooser().getJreComboComponent());
            return false;
        }

        return true;
    }

    @Override
    public boolean applyTo(Session config, boolean sessionStart) {
        super.applyTo(config, sessionStart);
        config.setJnlpUrl(urlField.getText().trim());
        return true;
    }

    @Override
    public void loadFrom(Session config) {
        super.loadFrom(config);
        urlField.setText(config.getJnlpUrl());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        browseButton = FileDialogs.createBrowseButton();
        urlField = new JTextField(" ");
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        SwingUtils.setTitledBorder(this, "Web Start Settings");
        // Two wrapping columns: labels on the left, with the URL field and browse button and the
        // JVM chooser growing to fill the right. The macOS note spans both columns.
        setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));

        add(new JLabel("URL of the JNLP file:"));
        add(createFieldWithButton(urlField, browseButton));

        add(new JLabel("Java VM:"));
        add(getJvmChooser());
        if (SystemUtil.isMacOs())
            add(new JLabel("Note: This must be the default JVM for Web Start applications"), "spanx");
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        browseButton.addActionListener(this);
    }

    @Override
    protected boolean hasJvmChooser() {
        return true;
    }

    private void browseCachedUrls() {
        // CachedUrlsTask.call delegates to listCachedUrls, run through
        // WaitDialogs.runWaitingQuietly with this wait message. The result is a sorted list of URL
        // strings, empty when no cache directory exists.
        List urls = (List) WaitDialogs.runWaitingQuietly(new CachedUrlsTask(this), "Scanning Java Web Start cache ...", getOwnerFrame());
        SelectionListDialog dlg = SelectionListDialog.create(getOwnerFrame(), urls, "Select Cached JNLP URL", "Cached Web Start JNLP URLs:", 500, 300);
        dlg.setVisible(true);
        if (dlg.isConfirmed())
            return;
        urlField.setText((String) dlg.getSelectedItem());
    }

    final List listCachedUrls() {
        // Returns an empty list when the cache directory is missing; otherwise the URLs are sorted
        // in natural String order.
        List lst = new ArrayList();
        File f = getCacheDirectory();
        if (f != null && f.exists())
            collectJnlpUrls(lst, f);
        Collections.sort(lst);
        return lst;
    }

    private File getCacheDirectory() {
        // On Windows the cache sits under the APPDATA special folder, or from Vista on under the
        // LocalLow folder beside it. On macOS and other systems the relative path is appended to
        // user.home.
        if (SystemUtil.isWindows()) {
            File folder = WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA, false);
            if (Util.isAtLeastWindowsVista())
                folder = new File(folder.getParentFile(), "LocalLow");
            return new File(folder, WINDOWS_CACHE_PATH);
        }
        else if (SystemUtil.isMacOs()) {
            return new File(System.getProperty("user.home") + MAC_CACHE_PATH);
        } else
            return new File(System.getProperty("user.home") + UNIX_CACHE_PATH);
    }

    private void collectJnlpUrls(List lst, File f) {
        // Entries are looked for in subdirectories named 0 through 63. Missing subdirectories are
        // skipped, and files that cannot be read give null and are ignored.
        for (int i = 0; i < 64; i++) {
            File dir = new File(f.getPath() + File.separator + i);
            if (dir.exists()) {
                File[] files = dir.listFiles(new FileIndexFilter(this));
                for (int j = 0; j < files.length; j++) {
                    String fileName = readCachedUrl(files[j]);
                    if (fileName != null) {
                        int pos = fileName.lastIndexOf('?');
                        if (pos != -1)
                            fileName = fileName.substring(0, pos);
                        if (fileName.endsWith(".jnlp") || fileName.endsWith(".jarjnlp"))
                            lst.add(fileName);
                    }
                }
            }
        }
    }

    // Skips the header fields of a cache entry file and returns its second UTF string, the cached URL.
    private String readCachedUrl(File f) {
        // Any IOException, including EOFException on a file shorter than the expected fields,
        // makes the entry yield null. The finally block closes the file in every case and ignores
        // a failure to close.
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            raf.read();
            raf.read();
            raf.readInt();
            raf.read();
            raf.read();
            raf.read();
            raf.readInt();
            raf.readLong();
            raf.readLong();
            raf.readUTF();
            return raf.readUTF();
        } catch (IOException ex) {
            return null;
        } finally {
            if (raf != null)
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
        }
    }

    private JButton browseButton;
    private JTextField urlField;

    /**
     * The Windows path is resolved against a folder, while the Unix and macOS paths start with a
     * slash because they are appended to user.home.
     */
    private static final String WINDOWS_CACHE_PATH = "Sun/Java/Deployment/cache/6.0";
    private static final String UNIX_CACHE_PATH = "/.java/.deployment/cache/6.0";
    private static final String MAC_CACHE_PATH = "/Library/Caches/Java/cache/6.0";
}
