/*
 * Swing panel where the user either requests an automatic evaluation key over HTTP or enters a
 * license (a single key, or a floating license server host) that is then saved in a License store.
 * The constructor decides whether the evaluation option is shown, then creates the components,
 * lays them out and binds the listeners; the layout step loads the stored license into the fields.
 * activate dispatches on the selected mode, and both the evaluation and entry paths end in
 * activateLicense. That method turns the integer status from License.validate into a stored
 * license or an error callback supplied by the subclass.
 */
package com.welneria.framework.license;

import com.welneria.framework.AppFramework;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.undo.UndoTextField;
import com.welneria.framework.platform.Platform;
import com.welneria.framework.platform.SystemUtil;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

public abstract class LicensePanel extends JPanel implements ActionListener {
	/**
	 * These are read with Boolean.getBoolean. allow also lets a repeated evaluation through, fail
	 * treats a fetched key as a failure, and repeat hides the evaluation option.
	 */
	public static final String autoEvalAllowProperty = "ejt.autoEvalAllow";
	public static final String autoEvalShowProperty = "ejt.autoEvalShow";
	public static final String autoEvalFailProperty = "ejt.autoEvalFail";
	public static final String repeatEvalProperty = "ejt.repeatEval";

	private static final String singleCard = "single";
	private static final String floatingCard = "floating";

	private static final Icon evalIcon = IconLoader.getIcon("entry_eval_24.png");
	private static final Icon licenseIcon = IconLoader.getIcon("entry_license_24.png");
	
	/**
	 * Fixed value sent as the activationKey form parameter.
	 */
	private static final String activationKeyValue = "ACTIVATION_KEY";
	
	/**
	 * Preference flag set after an evaluation key is fetched; autoEvaluate refuses a second
	 * evaluation while it is true.
	 */
	private static final String evalPrefKey = "eval";
	
	private RadioButtonGroup modeSelector;
	private RadioButtonGroup keyModeSelector;

	/**
	 * Raw maps keyed by KeyMode, so reads need casts. Each mode gets its own name and company
	 * fields, but those fields share nameDocument and companyDocument, so text typed on one card
	 * also appears on the other.
	 */
	private EnumMap nameFields = new EnumMap(KeyMode.class);
	private EnumMap companyFields = new EnumMap(KeyMode.class);
	private PlainDocument nameDocument;
	private PlainDocument companyDocument;
	private JTextField keyField;
	private JTextField floatingHostField;
	private JButton pasteButton;
	private JButton clearButton;
	private JPanel cardPanel;
	private CardLayout cardLayout;
	private boolean showEvalOption;

	protected Component parent;

	public LicensePanel(Component parent) {
		this.parent = parent;
		// By default the option is shown only when evaluation isn't locked and no key is stored.
		// repeatEval then forces it hidden; otherwise show or allow forces it visible. For
		// example, a stored key with autoEvalShow=true still shows the option.
		showEvalOption = !isEvalLocked() && getLicenseStore().getKey().isEmpty();
		if (Boolean.getBoolean(repeatEvalProperty)) {
			showEvalOption = false;
		} else if (Boolean.getBoolean(autoEvalShowProperty) || Boolean.getBoolean(autoEvalAllowProperty)) {
			showEvalOption = true;
		}
		// Order matters: buildLayout uses the components made by initComponents and ends in
		// loadLicense, and bindListeners attaches to buttons created earlier.
		initComponents();
		buildLayout();
		bindListeners();
	}
	
	public void focusActiveField() {
		((JTextField)nameFields.get(keyModeSelector.getSelected())).requestFocus();
	}

	protected String getRawKey() {
		return keyField.getText();
	}

	/**
	 * Handles Clear and Paste, and switches the visible card when a key-mode radio button fires.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();

		if (source == clearButton) {
			keyField.setText("");
			// Clearing the shared documents empties the name and company fields on both cards.
			setDocumentText(nameDocument, "");
			setDocumentText(companyDocument, "");
		} else if (source == pasteButton) {
			pasteFromClipboard();
		} else if (keyModeSelector.containsSource(source)) {
			cardLayout.show(cardPanel, ((KeyMode)keyModeSelector.getSelected()).getCardName());
		}
	}

	private void setDocumentText(PlainDocument document, String text) {
		try {
			// Replacing the range from 0 to the current length swaps the whole text; the null
			// attribute set adds no styling.
			document.replace(0, document.getLength(), text, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	private String getDocumentText(PlainDocument document) {
		try {
			// Trimming makes whitespace-only input count as empty in validation and in the
			// autoEval test.
			return document.getText(0, document.getLength()).trim();
		} catch (BadLocationException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getKey() {
		return keyField.getText().trim();
	}

	public String getFloatingHost() {
		return floatingHostField.getText().trim();
	}

	/**
	 * A stored key starting with "FLOAT:" selects floating mode and uses the rest as the host, so
	 * "FLOAT:lic01" puts "lic01" in the host field. Any other key, or any key when floating is
	 * unsupported, goes into the single key field unchanged.
	 */
	public void loadLicense() {
		License license = getLicenseStore();
		setDocumentText(nameDocument, license.getName());
		setDocumentText(companyDocument, license.getCompany());
		String key = license.getKey().trim();
		if (supportsFloating() && key.startsWith("FLOAT:")) {
			floatingHostField.setText(key.substring("FLOAT:".length()));
			cardLayout.show(cardPanel, floatingCard);
			keyModeSelector.setSelected(KeyMode.FLOATING);
		} else {
			keyField.setText(key);
			cardLayout.show(cardPanel, singleCard);
			keyModeSelector.setSelected(KeyMode.SINGLE);
		}
		focusActiveField();
	}

	/**
	 * Applies the current settings.
	 * 
	 * @return <code>true</code> if the settings were successfully applied,
	 *         <code>false</code> otherwise.
	 */
	public boolean activate() {
		LicenseMode mode = (LicenseMode)modeSelector.getSelected();
		switch (mode) {
		case AUTO_EVAL:
			return autoEvaluate();
		case LICENSE:
			return submitLicense();
		default:
			throw new RuntimeException(mode.toString());
		}
	}

	private boolean autoEvaluate() {
		// The node is specific to the product code and version series: code "abc" with series 7
		// gives "/com/abc/v7", so each series allows one evaluation.
		Preferences prefs = Preferences.userRoot().node("/com/" + getProductCode() + "/v" + getVersionSeries());
		// Unless autoEvalAllow is set, an evaluation recorded earlier ends here with the failure
		// dialog and no network request.
		if (!Boolean.getBoolean(autoEvalAllowProperty) && prefs.getBoolean(evalPrefKey, false)) {
			showEvalFailure(null);
			return false;
		}
		
		try {
			// Anything the fetch throws reaches the catch below, which shows the failure dialog
			// with that exception.
			String key = (String)WaitDialogs.runWaiting(
					new EvalKeyFetcher(this), "Fetching evaluation key ...", SwingUtilities.getWindowAncestor(this));
			// A null or empty response, or the autoEvalFail property, counts as a failure, and the
			// preference flag is not set.
			if (key == null || key.equals("") || Boolean.getBoolean(autoEvalFailProperty)) {
				showEvalFailure(null);
				return false;
			}
			// The flag is recorded before activation, so it stays set even if activateLicense then
			// rejects the key.
			prefs.putBoolean(evalPrefKey, true);
			// Evaluation keys are stored under the name "Evaluation" with an empty company, and
			// with autoEval false so the status is checked normally.
			return activateLicense("Evaluation", "", key, false, KeyMode.SINGLE);
		} catch (Exception ex) {
			showEvalFailure(ex);
			return false;
		}
	}

	/**
	 * Shows ErrorDialog with the trial page URL built from the product code; a null exception
	 * gives the generic message. The mode then switches to license entry so a key received by
	 * email can be entered.
	 */
	private void showEvalFailure(Exception ex) {
		if (ex != null) {
			ex.printStackTrace();
		}
		String url = "https://vendor.example/download/" + getProductCode() + "/trial";
		ErrorDialog.showDialog(SwingUtilities.getWindowAncestor(this), url, ex);
		modeSelector.setSelected(LicenseMode.LICENSE);
	}

	private boolean submitLicense() {
		// autoEval is true only when evaluation is locked and name, company and the untrimmed key
		// field are all empty. Validation is then skipped, and activateLicense stores the values
		// whatever status comes back.
		boolean autoEval = isEvalLocked()
				&& getDocumentText(nameDocument).length() == 0
				&& getDocumentText(companyDocument).length() == 0
				&& keyField.getText().length() == 0;
		
		if (!autoEval && !validateInput()) {
			return false;
		}
		
		String name = getDocumentText(nameDocument);
		String company = getDocumentText(companyDocument);
		KeyMode mode = (KeyMode)keyModeSelector.getSelected();
		String key;
		switch (mode) {
		case SINGLE:
			key = getKey();
			break;
		case FLOATING:
			// Floating keys are stored with the "FLOAT:" prefix that loadLicense looks for to
			// restore the floating card.
			key = "FLOAT:" + getFloatingHost();
			break;
		default:
			throw new RuntimeException(mode.toString());
		}
		
		return activateLicense(name, company, key, autoEval, mode);
	}

	private boolean activateLicense(String name, String company, String key, boolean autoEval, KeyMode mode) {
		License license = getLicenseStore();
		
		// Drops any existing license server connection before the new key is checked.
		LicenseServerClient.disconnect();
		
		int status;
		// Floating keys are checked behind a wait dialog via LicenseCheckTask; single keys are
		// validated directly on the calling thread.
		if (mode == KeyMode.FLOATING) {
			status = (Integer)WaitDialogs.runWaitingQuietly(
					new LicenseCheckTask(this, license, key, name, company), "Contacting the license server ...",
					SwingUtilities.getWindowAncestor(this));
		} else {
			status = license.validate(key, name, company);
		}
		
		// The seat count follows the status: non-negative values are kept, -1 becomes 0 and any
		// other negative becomes -1. For example, 5 gives 5, -1 gives 0 and -3 gives -1.
		if (status >= 0 || status == -1) {
			license.setSeatCount(Math.max(0, status));
		} else {
			license.setSeatCount(-1);
		}
		
		// With autoEval the license is stored whatever the status, and no error is shown.
		if (autoEval) {
			storeLicense(name, company, key);
			return true;
		}

		// Each listed negative status calls its own handler, moves focus to the key or host field
		// and returns false, so nothing is stored.
		switch (status) {
		case -11:
			showFloatingNotice();
			focusErrorField();
			return false;
		case -10:
			onKeyNotForProduct();
			focusErrorField();
			return false;
		case -9:
			onKeyRevoked();
			focusErrorField();
			return false;
		case -8:
			onKeyLimitReached();
			focusErrorField();
			return false;
		case -6:
			showError(LicenseServerClient.getLastError());
			focusErrorField();
			return false;
		case -5:
			showError("There was an error communicating with the license server.");
			focusErrorField();
			return false;
		case -4:
			showError("The license server is invalid.");
			focusErrorField();
			return false;
		case -3:
			onKeyExpired();
			focusErrorField();
			return false;
		case -2:
			onKeyRejected();
			focusErrorField();
			return false;
		case -1:
			//$FALL-THROUGH$
		default:
			// Only -1 and non-negative statuses store the license and succeed. A negative status
			// without its own case, such as -7, throws.
			if (status >= 0 || status == -1) {
				storeLicense(name, company, key);
				return true;
			} else {
				throw new RuntimeException("Unknown license status " + status);
			}
		}
	}
	
	/**
	 * Posts the request through Downloader with KeyRequestPreparer and returns the body of an HTTP
	 * 200 response as the key. It returns null for any other response code or when the user
	 * cancels, and a read failure becomes a RuntimeException. The body is decoded with the
	 * platform default charset.
	 */
	final String fetchEvalKey() {
		Downloader downloader = new Downloader(1, null);
		HttpURLConnection connection = null;
		try {
			downloader.connect(getEvalUrl(), new KeyRequestPreparer(this), true);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (UserCanceledException ex) {
			return null;
		}
		connection = (HttpURLConnection) downloader.getConnection();
		try {
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				Reader reader = new InputStreamReader(inputStream);
				StringWriter writer = new StringWriter();
				FileUtils.copy(reader, writer);
				return writer.toString();
			} else {
				return null;
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Joins the parameters as key=value pairs separated by "&", in insertion order. Only the
	 * values are URL-encoded, as ISO-8859-1. With series 7 and no subclass additions, the result
	 * is "series=7&activationKey=ACTIVATION_KEY".
	 */
	final String buildRequestBody() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		addRequestParams(params);
		
		StringBuilder builder = new StringBuilder();
		Set<Entry<String, String>> entrySet = params.entrySet();
		for (Entry<String, String> entry : entrySet) {
			if (builder.length() > 0) {
				builder.append("&");
			}
			builder.append(entry.getKey());
			builder.append("=");
			try {
				builder.append(URLEncoder.encode(entry.getValue(), "ISO-8859-1"));
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
		}
		return builder.toString();
	}

	/**
	 * Subclasses may add parameters; calling super first keeps the two base ones at the front.
	 */
	protected void addRequestParams(Map<String, String> params) {
		params.put("series", String.valueOf(getVersionSeries()));
		params.put("activationKey", activationKeyValue);
	}

	/**
	 * Gives "vendor", the platform base name and "64" or "32", separated by spaces.
	 */
	final String getUserAgent() {
		StringBuilder builder = new StringBuilder();
		builder.append("vendor ");
		builder.append(Platform.detect().getBaseName());
		builder.append(" ");
		builder.append(SystemUtil.is64BitPlatform() ? "64" : "32");
		return builder.toString();
	}

	private String getEvalUrl() {
		StringBuilder builder = new StringBuilder();
		// The ejt.webLocal system property sends the request to a local server instead.
		if (Boolean.getBoolean("ejt.webLocal")) {
			builder.append("http://localhost:8080/web/");
		} else {
			builder.append("https://vendor.example/");
		}
		builder.append("download/");
		builder.append(getProductCode());
		builder.append("/trial/autoKey");
		return builder.toString();
	}

	private void focusErrorField() {
		switch ((KeyMode)keyModeSelector.getSelected()) {
		case SINGLE:
			keyField.requestFocus();
			break;
		case FLOATING:
			floatingHostField.requestFocus();
			break;
		default:
			break;
		}
	}

	protected void storeLicense(String name, String company, String key) {
		License license = getLicenseStore();
		license.setName(name);
		license.setCompany(company);
		license.setKey(key);
	}

	/**
	 * getEvalDays is called while the constructor runs, before any subclass field initializers, so
	 * it must not depend on subclass fields. Only the SINGLE-mode fields get component names.
	 */
	protected void initComponents() {
		modeSelector = new RadioButtonGroup(LicenseMode.values());
		modeSelector.getButton(LicenseMode.AUTO_EVAL).setText("Evaluate for " + getEvalDays() + " days");
		nameDocument = new PlainDocument();
		companyDocument = new PlainDocument();
		for (KeyMode mode : KeyMode.values()) {
			JTextField nameField = new UndoTextField(10);
			nameField.setDocument(nameDocument);
			JTextField companyField = new UndoTextField(10);
			companyField.setDocument(companyDocument);
			if (mode == KeyMode.SINGLE) {
				nameField.setName("name");
				companyField.setName("company");
			}
			nameFields.put(mode, nameField);
			companyFields.put(mode, companyField);
		}
		
		keyField = new UndoTextField(40);
		keyField.setName("key");
		floatingHostField = new UndoTextField(10);
		floatingHostField.setName("floatingHost");
		pasteButton = new JButton("Paste From Clipboard");
		clearButton = new JButton("Clear");
		keyModeSelector = new RadioButtonGroup(KeyMode.values());
	}

	public abstract License getLicenseStore();

	protected abstract void onKeyRejected();
	protected abstract void onKeyExpired();
	protected abstract void onKeyLimitReached();
	protected abstract void onKeyRevoked();
	protected abstract void onKeyNotForProduct();
	protected abstract void showError(String message);
	protected abstract int getEvalDays();
	protected abstract String getProductCode();
	protected abstract int getVersionSeries();

	protected void showFloatingNotice() {
		AppFramework.getInstance().showMessage(
				parent,
				"<html>The license key you have entered is intended for a <b>floating license server</b>.<br>" +
				"Please consult your licensing email for download details of the floating license server.<br><br>" +
				"If you already have an installation of the floating license server, please add this key<br>" +
				"to the file <tt>license.txt</tt> in your floating license server installation.",
				0);
	}

	/**
	 * Returning true hides the evaluation option by default and lets an empty license-mode
	 * submission skip validation and be stored.
	 */
	protected boolean isEvalLocked() {
		return false;
	}

	protected void buildLayout() {
		setLayout(new MigLayout("insets 0", "[grow]"));

		String afterEval;
		
		if (showEvalOption) {
			// The left gap is the license icon width plus the radio button width plus 2; with a
			// 24-pixel icon it is 26 plus the radio width. This lines the later rows up with the
			// radio button text.
			afterEval = ", gapleft " + (licenseIcon.getIconWidth() + SwingUtils.RADIO_BUTTON_WIDTH + 2);
			
			add(new JLabel(evalIcon), "split");
			add(modeSelector.getButton(LicenseMode.AUTO_EVAL), "wrap");
			onEvalSectionStart(afterEval);
	
			add(wrapForEval(new WrappingTextLabel(
					"The evaluation is fully functional. An activation will be performed over the internet.")),
					"growx, wrap para" + afterEval);
	
			add(new JLabel(licenseIcon), "split");
			add(modeSelector.getButton(LicenseMode.LICENSE), "wrap");
			
			// When a key is already stored, license entry is preselected even though evaluation is
			// offered.
			if (!getLicenseStore().getKey().isEmpty()) {
				modeSelector.setSelected(LicenseMode.LICENSE);
			}
		} else {
			afterEval = "";
			modeSelector.setSelected(LicenseMode.LICENSE);
		}

		if (supportsFloating()) {
			// The key-mode toggles are enabled only while the LICENSE radio button is selected.
			add(wrapForLicense(keyModeSelector.getButton(KeyMode.SINGLE)), "split" + afterEval);
			add(wrapForLicense(keyModeSelector.getButton(KeyMode.FLOATING)), "wrap unrel");
		}

		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		// Every component nested in each card gets its enabled state bound to the LICENSE button.
		cardPanel.add(applyLicenseStyling(buildSingleCard()), singleCard);
		cardPanel.add(applyLicenseStyling(buildFloatingCard()), floatingCard);
		cardLayout.show(cardPanel, singleCard);
		
		add(cardPanel, "grow, pushy" + afterEval);

		// This may switch to the floating card and select FLOATING, depending on the stored key.
		loadLicense();
	}

	protected void onEvalSectionStart(String afterEval) {
	}

	/**
	 * Recurses depth first through the children; each child is cast to JComponent, so a plain AWT
	 * child throws ClassCastException.
	 */
	private JComponent applyLicenseStyling(JComponent component) {
		int componentCount = component.getComponentCount();
		for (int i = 0; i < componentCount; i++) {
			JComponent cmp = (JComponent)component.getComponent(i);
			if (cmp.getComponentCount() > 0) {
				applyLicenseStyling(cmp);
			}
			wrapForLicense(cmp);
		}
		return component;
	}

	private JComponent wrapForLicense(JComponent component) {
		return SwingUtils.bindToggleEnabled(component,
				modeSelector.getButton(LicenseMode.LICENSE));
	}
	
	protected JComponent wrapForEval(JComponent component) {
		return SwingUtils.bindToggleEnabled(component,
				modeSelector.getButton(LicenseMode.AUTO_EVAL));
	}

	private JPanel buildSingleCard() {
		JPanel singlePanel = new JPanel(new MigLayout("insets 0, wmin 350px", "[][grow]", "[][]para[][]para[]"));
		singlePanel.add(new JLabel("Name: "));
		singlePanel.add((JTextField)nameFields.get(KeyMode.SINGLE), "growx, wrap");
		singlePanel.add(new JLabel("Company: "));
		singlePanel.add((JTextField)companyFields.get(KeyMode.SINGLE), "growx, wrap");
		singlePanel.add(new JLabel("License key: "));
		singlePanel.add(keyField, "growx, wrap");
		singlePanel.add(buildButtonRow(), "alignx 100%, span, wrap");
		singlePanel.add(new WrappingTextLabel(
				"If you have received the license key by e-mail, you can copy the " +
				"entire e-mail to the clipboard and use the \"Paste from clipboard\" button to extract the license key."), "growx, span");
		
		return singlePanel;
	}

	private JPanel buildFloatingCard() {
		JPanel floatingPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
		floatingPanel.add(new JLabel("Name: "));
		floatingPanel.add((JTextField)nameFields.get(KeyMode.FLOATING), "growx");
		floatingPanel.add(new JLabel("Company: "));
		floatingPanel.add((JTextField)companyFields.get(KeyMode.FLOATING), "growx, wrap para");
		floatingPanel.add(new JLabel("License server: "));
		floatingPanel.add(floatingHostField, "growx");
		floatingPanel.add(new JLabel("(host name or IP address)"), "skip");
		addFloatingFields(floatingPanel);
		
		return floatingPanel;
	}

	protected void addFloatingFields(JPanel floatingPanel) {
	}

	protected boolean supportsFloating() {
		// Returning false leaves out the key-mode toggles and makes loadLicense treat "FLOAT:"
		// keys as ordinary keys; the floating card is still built.
		return true;
	}

	protected void bindListeners() {
		clearButton.addActionListener(this);
		pasteButton.addActionListener(this);
		keyModeSelector.addActionListener(this);
	}

	private Box buildButtonRow() {
		Box buttons = Box.createHorizontalBox();

		buttons.add(pasteButton);
		buttons.add(clearButton);
		return buttons;
	}

	/**
	 * Checks the name first, then the key or host for the selected mode. It reports only the first
	 * missing value and focuses its field.
	 */
	private boolean validateInput() {
		if (getDocumentText(nameDocument).length() == 0) {
			showError("Please enter a name.");
			((JTextField)nameFields.get(keyModeSelector.getSelected())).requestFocus();
			return false;
		}
		if (keyModeSelector.isSelected(KeyMode.SINGLE) && getKey().length() == 0) {
			showError("Please enter a license key.");
			keyField.requestFocus();
			return false;
		}
		if (keyModeSelector.isSelected(KeyMode.FLOATING) && getFloatingHost().length() == 0) {
			showError("Please enter a license server.");
			floatingHostField.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Reads the clipboard as plain Unicode text, line by line, and puts the first key-like token
	 * into keyField. Non-text content or a read error shows the no-key message; when the clipboard
	 * has no contents, nothing happens.
	 */
	private void pasteFromClipboard() {
		Toolkit kit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = kit.getSystemClipboard();
		Transferable content = clipboard.getContents(null);
		if (content != null) {
			try {
				Reader readerForText = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(content);
				BufferedReader reader = new BufferedReader(readerForText);
				String key = null;
				for (String line; (line = reader.readLine()) != null;) {
					key = extractKey(line);
					if (key != null) {
						break;
					}
				}
				if (key != null) {
					keyField.setText(key);
				} else {
					showNoKeyFound();
				}
			} catch (UnsupportedFlavorException e) {
				showNoKeyFound();

			} catch (IOException e) {
				showNoKeyFound();
			}
		}
	}

	/**
	 * Prefixes are tried in the fixed order E-, T-, L-, A-, S-, not by their position in the line,
	 * so "S-1 E-2" yields "E-2". The key ends at the next double quote, otherwise the next space,
	 * otherwise at the end of the line. For example, 'key "L-AB1" ok' yields "L-AB1".
	 */
	private String extractKey(String line) {
		int keyIndex = line.indexOf("E-");
		if (keyIndex == -1) {
			keyIndex = line.indexOf("T-");
		}
		if (keyIndex == -1) {
			keyIndex = line.indexOf("L-");
		}
		if (keyIndex == -1) {
			keyIndex = line.indexOf("A-");
		}
		if (keyIndex == -1) {
			keyIndex = line.indexOf("S-");
		}
			
		if (keyIndex == -1) {
			return null;
		}
		
		int keyEnd = line.indexOf('\"', keyIndex);
		if (keyEnd == -1) {
			keyEnd = line.indexOf(' ', keyIndex);
		}
		if (keyEnd == -1) {
			return line.substring(keyIndex);
		} else {
			return line.substring(keyIndex, keyEnd);
		}
	}

	private void showNoKeyFound() {
		showError("No license key was found on the clipboard.");
	}

	/**
	 * Checks if a valid license has been entered.
	 * 
	 * @return <code>true</code> if the application may continue.
	 */
	public boolean confirmContinue() {
		// -1 or a non-negative status lets the application continue. Otherwise the user is asked
		// whether to quit, with NO as the default; YES exits with code 1 and any other answer
		// returns false.
		int status = getLicenseStore().checkCurrentKey();
		if (status == -1 || status >= 0) {
			return true;
		}
		if (AppFramework.getInstance().askOption(
				this, 
				"No valid license has been entered. Would you like to quit the application?", 
				YesNo.NO, 
				YesNo.NO, 
				2) == YesNo.YES) 
		{
			try {
				System.exit(1);
			} catch (Throwable ignored) {
			}
		}
		
		return false;
	}

}
