/*
 * Session page for launching a Java Web Start application: it collects a JNLP URL and a JRE,
 * checks that both are given, and copies the trimmed URL into the session config. The browse
 * button scans the local Web Start cache under a progress dialog, reads a URL from each cache
 * index file, keeps those naming JNLP resources and lets the user pick one from a list. The cache
 * location is chosen per platform.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.ProgressDialog2;
import com.install4j.api.Util;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.platform.PlatformDetector;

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

public class WebStartSettingsPanel extends SessionSettingsPanel {

    public static final String JNLP_URL_NAME = "jnlpUrl";
    /**
     * Relative to the Windows application data folder chosen in getCacheDirectory; the Mac and
     * Unix paths start with a slash because they are appended to the user home directory as
     * strings.
     */
    private static final String WINDOWS_CACHE_PATH = "Sun/Java/Deployment/cache/6.0";
    private static final String UNIX_CACHE_PATH = "/.java/.deployment/cache/6.0";
    private static final String MAC_CACHE_PATH = "/Library/Caches/Java/cache/6.0";

    private JButton browseButton;
    private JTextField urlField;

    public WebStartSettingsPanel(SessionView sessionView) {
        super(sessionView);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == browseButton) {
            showCachedUrlDialog();
        }
    }

    @Override
    public boolean isPageValid() {
        // Checks run in order and stop at the first failure, so only one problem is reported; a
        // URL made only of spaces counts as empty.
        if (urlField.getText().trim().length() == 0) {
            invalidData(FrontendMessages.getMessage("enter.url.alert"), urlField);
            return false;
        }
        if (getFieldBinder().getSelectedJre() == null) {
            invalidData(FrontendMessages.getMessage("select.jre.alert"), getFieldBinder().getSelectorComponent());
            return false;
        }
        return true;
    }

    @Override
    public boolean validateSession(SessionConfig sessionConfig, boolean newWizard) {
        super.validateSession(sessionConfig, newWizard);
        sessionConfig.setJnlpUrl(urlField.getText().trim());
        return true;
    }

    @Override
    public void onSessionChanged(SessionConfig sessionConfig) {
        super.onSessionChanged(sessionConfig);
        urlField.setText(sessionConfig.getJnlpUrl());
    }

    @Override
    protected void initFieldBinder() {
        super.initFieldBinder();
        browseButton = ButtonFactory.createBrowseButton();
        // Starts with a single space; isPageValid and validateSession trim the text, so that value
        // is treated as empty.
        urlField = new JTextField(" ");
        urlField.setName(JNLP_URL_NAME);
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();

        GuiUtils.setBorderTitle(this, FrontendMessages.getMessage("web.start.settings.title"));

        setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));
        add(new JLabel(FrontendMessages.getMessage("jnlp.url.label")));
        add(createFieldWithButton(urlField, browseButton));
        add(new JLabel(FrontendMessages.getMessage("java.vm.label")));
        add(getFieldBinder());
        // On macOS an extra note spanning both columns is added under the JVM selector.
        if (PlatformDetector.isMacOs()) {
            add(new JLabel(FrontendMessages.getMessage("web.start.default.jvm")), "spanx");
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        browseButton.addActionListener(this);
    }

    @Override
    protected boolean usesFieldBinder() {
        return true;
    }

    private void showCachedUrlDialog() {
        // The scan returns a sorted URL list, which is offered in an 800 by 400 selection dialog;
        // cancelling leaves the URL field unchanged.
        List<String> urls = ProgressDialog2.runWithProgress(this::collectCachedUrls, FrontendMessages.getMessage("scanning.web.start.cache.label"), getDialogSettings());
        ListSelectionDialog<String> dialog = new ListSelectionDialog<String>(getDialogSettings(), urls, FrontendMessages.getMessage("select.cached.jnlp.url.title"),
                FrontendMessages.getMessage("cached.web.urls.label"), 800, 400);
        dialog.setVisible(true);
        if (dialog.isCanceled()) {
            return;
        }
        urlField.setText(dialog.getSelectedItem());
    }

    private List<String> collectCachedUrls() {
        List<String> result = new ArrayList<String>();
        File cacheDir = getCacheDirectory();
        // A missing cache directory yields an empty list rather than an error.
        if (cacheDir.exists()) {
            collectJnlpUrls(result, cacheDir);
        }
        Collections.sort(result);
        return result;
    }

    private File getCacheDirectory() {
        File cacheDir;
        if (PlatformDetector.isWindows()) {
            cacheDir = WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA, false);
            if (Util.isAtLeastWindowsVista()) {
                // On Vista and later the folder used is LocalLow, found as a sibling of the
                // application data folder through its parent.
                cacheDir = new File(cacheDir.getParentFile(), "LocalLow");
            }
            cacheDir = new File(cacheDir, WINDOWS_CACHE_PATH);
        } else if (PlatformDetector.isMacOs()) {
            cacheDir = new File(System.getProperty("user.home") + MAC_CACHE_PATH);
        } else {
            cacheDir = new File(System.getProperty("user.home") + UNIX_CACHE_PATH);
        }
        return cacheDir;
    }

    private void collectJnlpUrls(List<String> result, File cacheDir) {
        // The cache is scanned as numbered subdirectories 0 to 63 directly under the cache
        // directory; missing ones are skipped.
        for (int i=0; i<64; i++) {
            File subDir = new File(cacheDir.getPath()+File.separator+i);
            if (!subDir.exists()) {
                continue;
            }
            File[] indexFiles = subDir.listFiles((f)-> f.getName().endsWith(".idx"));
            // listFiles returns null when the directory can't be read, so such a directory is
            // skipped.
            if (indexFiles == null) {
                continue;
            }
            for (File indexFile : indexFiles) {
                String url = readJnlpUrl(indexFile);
                if (url != null) {
                    // strip the query string
                    int queryLocation = url.lastIndexOf('?');
                    // For example app.jnlp?v=2 becomes app.jnlp before the suffix check; a URL
                    // without a question mark is kept as it is.
                    if (queryLocation != -1) {
                        url = url.substring(0, queryLocation);
                    }
                    // Only URLs ending in .jnlp or .jarjnlp are offered; the same URL found in
                    // several index files is added once for each file.
                    if (url.endsWith(".jnlp") || url.endsWith(".jarjnlp")) {
                        result.add(url);
                    }
                }
            }
        }
    }

    private String readJnlpUrl(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // the URL is read as a UTF string at offset 130 of the index file
            raf.seek(130);
            return raf.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
