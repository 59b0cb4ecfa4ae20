/*
 * Edits a WebStart session: a JNLP URL, typed in or picked from the local WebStart cache, plus the
 * JRE selection provided by the base class. validateSettings requires a non-blank URL and a
 * selected JRE, and saveSettings stores the trimmed URL. The browse button scans the cache
 * directory tree under a progress dialog and reads URLs from .info property files. The user then
 * picks one from a sorted list.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.InfoPane;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.ProgressDialog2;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;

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

public class WebStartPanel extends AbstractSettingsPanel {
	public static final String JNLP_URL_NAME = "jnlpUrl";

	/**
	 * Created as a browse button but opens the cached URL picker, not a file chooser.
	 */
	private JButton cacheListButton;
	private JTextField urlField;

	public WebStartPanel(PanelContext context) {
		super(context);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == cacheListButton)
			showCacheDialog();
	}

	@Override
	public boolean validateSettings() {
		if (urlField.getText().trim().length() == 0) {
			invalidData(FrontendMessages.getMessage("enter.url.alert"), urlField);
			return false;
		}
		// Checked after the URL, so a blank URL is reported before a missing JRE.
		if (getJreChooser().getSelectedJre() == null) {
			invalidData(FrontendMessages.getMessage("select.jre.alert"), getJreChooser().asComponent());
			return false;
		}
		return true;
	}

	@Override
	public boolean saveSettings(SessionConfig sessionConfig, boolean saveOptions) {
		super.saveSettings(sessionConfig, saveOptions);
		sessionConfig.setJnlpUrl(urlField.getText().trim());
		return true;
	}

	@Override
	public void loadSettings(SessionConfig sessionConfig) {
		super.loadSettings(sessionConfig);
		urlField.setText(sessionConfig.getJnlpUrl());
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		cacheListButton = ButtonFactory.createBrowseButton();
		urlField = new JTextField(" ");
		urlField.setName(JNLP_URL_NAME);
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		SwingLafUtils.addTitledBorder(this, FrontendMessages.getMessage("web.start.settings.title"));
		setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));
		add(new JLabel(FrontendMessages.getMessage("jnlp.url.label")));
		add(createFieldPanel(urlField, cacheListButton));
		add(new InfoPane(FrontendMessages.getText("open.web.start.notice",
				"WebStart sessions require that <a href=\"https://openwebstart.com\">OpenWebStart</a> is installed.")), "newline unrel, spanx, growx");
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		cacheListButton.addActionListener(this);
	}

	@Override
	protected boolean allowEmpty() {
		return true;
	}

	private void showCacheDialog() {
		// runWithProgress returns the scan result; an empty list still opens the selection dialog.
		List<String> cachedUrls = ProgressDialog2.runWithProgress(this::scanCachedUrls, FrontendMessages.getMessage("scanning.web.start.cache.label"), getOwnerWindow());
		ListSelectionDialog urlSelectDialog = new ListSelectionDialog(getOwnerWindow(), cachedUrls,
				FrontendMessages.getMessage("select.cached.jnlp.url.title"),
				FrontendMessages.getMessage("cached.web.urls.label"),
				800, 400);
		urlSelectDialog.setVisible(true);
		// On cancel the field keeps its current text.
		if (urlSelectDialog.isCancelled())
			return;
		urlField.setText((String) urlSelectDialog.getSelectedValue());
	}

	private List<String> scanCachedUrls() {
		// The set drops URLs found in several cache entries; sorting afterwards gives an
		// alphabetical list.
		Set<String> urls = new HashSet<>();
		File cacheDir = getCacheDirectory();
		if (cacheDir.exists()) {
			collectUrls(urls, cacheDir);
		}
		return urls.stream().sorted().collect(Collectors.toList());
	}

	private File getCacheDirectory() {
		// Fixed path under the user's home directory; if it does not exist the scan returns an
		// empty list.
		return new File(System.getProperty("user.home") + "/.cache/icedtea-web/cache");
	}

	/**
	 * Recurses depth-first: files named exactly .info are parsed and other files ignored. A null
	 * from listFiles ends that branch.
	 */
	private void collectUrls(Set<String> urls, File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				if (child.getName().equals(".info")) {
					String url = readJnlpPath(child);
					if (url != null)
						urls.add(url);
				} else if (child.isDirectory())
					collectUrls(urls, child);
			}
		}
	}

    private String readJnlpPath(File file) {
        try (FileReader reader = new FileReader(file)) {
            Properties p = new Properties();
            p.load(reader);
            String jnlpPath = p.getProperty("jnlp-path");
            if (jnlpPath == null)
                return null;

            // strip the query part of the URL
            int questionPos = jnlpPath.lastIndexOf('?');
            if (questionPos == -1)
                return jnlpPath;
            else
                return jnlpPath.substring(0, questionPos);
        } catch (IOException e) {
            // A read error prints the trace and returns null, so this entry is skipped and the
            // scan goes on.
            e.printStackTrace();
            return null;
        }
    }
}
