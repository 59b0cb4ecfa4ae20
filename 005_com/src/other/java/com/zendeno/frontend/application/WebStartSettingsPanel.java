/*
 * Edits a Web Start session: a JNLP URL field plus a JRE choice that the panel declares as
 * required. The browse button scans a per-user cache folder under the home directory for .info
 * files and reads the jnlp-path property from each. It strips any query part and offers the
 * sorted, de-duplicated results in a selection dialog, whose choice fills the URL field.
 * Validation requires a non-blank URL and a selected JRE, and saving stores the URL trimmed.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.SessionConfig2;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class WebStartSettingsPanel extends SessionSettingsPanel
{
    public static final String JNLP_URL_NAME = "jnlpUrl";

    private JButton browseButton;
    private JTextField jnlpUrlField;

    public WebStartSettingsPanel(ProfiledJvmPanel parent)
    {
        super(parent);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == browseButton) {
            showCachedUrls();
        }
    }

    @Override
    public boolean validateInput()
    {
        if (jnlpUrlField.getText().trim().length() == 0) {
            invalidData(FrontendMessages.getMessage("enter.url.alert"), jnlpUrlField);
            return false;
        }

        // Checked after the URL, so when both are missing only the URL error appears.
        if (getJreSelectionPanel().getSelectedJre() == null) {
            invalidData(FrontendMessages.getMessage("select.jre.alert"), getJreSelectionPanel().getJreComponent());
            return false;
        }

        return true;
    }

    @Override
    public boolean saveSettings(SessionConfig2 settings, boolean complete)
    {
        super.saveSettings(settings, complete);

        settings.setJnlpUrl(jnlpUrlField.getText().trim());

        return true;
    }

    @Override
    public void loadSettings(SessionConfig2 settings)
    {
        super.loadSettings(settings);

        jnlpUrlField.setText(settings.getJnlpUrl());
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        browseButton = ButtonFactory.createSquareButton();

        jnlpUrlField = new JTextField(" ");
        jnlpUrlField.setName(JNLP_URL_NAME);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        SwingUtils.setTitledBorder(this, FrontendMessages.getMessage("web.start.settings.title"));
        setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));
        add(new JLabel(FrontendMessages.getMessage("jnlp.url.label")));
        add(createFieldPanel(jnlpUrlField, browseButton));
        add(new HtmlLabel(FrontendMessages.getHtml("open.web.start.notice",
                "WebStart sessions require that <a href=\"https://openwebstart.com\">OpenWebStart</a> is installed."
                )).asComponent(), "newline unrel, spanx, growx");
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        browseButton.addActionListener(this);
    }

    @Override
    protected boolean isJreRequired()
    {
        return true;
    }

    private void showCachedUrls()
    {
        // The cache scan runs through WaitDialogs with a scanning message; its list, possibly
        // empty, fills the selection dialog.
        List<String> list = WaitDialogs.runWaitingQuietly(this::listCachedUrls, FrontendMessages.getMessage("scanning.web.start.cache.label"), getOwnerWindow());
        ListSelectionDialog<String> dlg =
                new ListSelectionDialog<String>(getOwnerWindow(), list,
                                         FrontendMessages.getMessage("select.cached.jnlp.url.title"),
                                         FrontendMessages.getMessage("cached.web.urls.label"), 800, 400);
        dlg.setVisible(true);
        if (dlg.isCanceled()) {
            return;
        }

        jnlpUrlField.setText((String)dlg.getSelectedValue());
    }

    private List<String> listCachedUrls()
    {
        // A HashSet drops duplicates, so two cache entries with the same path after query
        // stripping yield one URL; the list is then sorted in natural string order. A missing
        // cache folder gives an empty list.
        Set<String> set = new HashSet<>();
        File f = getCacheDirectory();
        if (f.exists()) {
            collectJnlpUrls(set, f);
        }

        return set.stream()
            .sorted()
            .collect(Collectors.toList());
    }

    private File getCacheDirectory()
    {
        // Resolved under the user.home system property.
        return new File(System.getProperty("user.home") + "/.cache/icedtea-web/cache");
    }

    private void collectJnlpUrls(Set<String> urls, File dir)
    {
        // listFiles returns null for a non-directory or on an I/O error, so such folders are
        // skipped. Each .info file is read, other directories are searched recursively, and all
        // other files are ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().equals(".info")) {
                    String url = readJnlpPath(f);
                    if (url != null) {
                        urls.add(url);
                    }
                }
                else if (f.isDirectory()) {
                    collectJnlpUrls(urls, f);
                }
            }
        }
    }

    private String readJnlpPath(File infoFile)
    {
        try {
            Properties p = new Properties();
            try (FileReader reader = new FileReader(infoFile)) {
                p.load(reader);
            }
            // Files without a jnlp-path property are ignored.
            String path = p.getProperty("jnlp-path");
            if (path == null) {
                return null;
            }

            // Cut off the query part
            int p2 = path.lastIndexOf('?');
            // The query starts at the last question mark, so app/launch.jnlp?v=2 becomes
            // app/launch.jnlp; a path with no ? is returned as it is.
            if (p2 == -1) {
                return path;
            }
            else {
                return path.substring(0, p2);
            }
        }
        catch (IOException e) {
            // A read failure prints the stack trace and returns null, so that file is skipped and
            // the scan continues.
            e.printStackTrace();
            return null;
        }
    }

}
