/*
 * Builds the license entry panel, where the user either fetches an evaluation key online or enters
 * a permanent license: a single key with name and company, or the address of an on-premise
 * floating server, with an optional authentication file and remote checkout. Subclasses supply the
 * LicenseInfo that holds the stored values, the product data and the message dialogs. The
 * constructor decides whether the evaluation option is offered, creates the controls, lays them
 * out (which loads the current LicenseInfo through update) and then attaches the listeners.
 * validateAndSave sends the chosen entry type to the evaluation path or the permanent path. Both
 * paths end in activateLicense, which maps the integer status to a message or writes the accepted
 * values back into LicenseInfo.
 */
package com.welneria.framework.license;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.WindowUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SelectionGroup;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.LayoutMetrics;
import com.welneria.framework.gui.ConfirmOption;
import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.Strings;
import com.welneria.framework.gui.DescriptionPanel;
import com.welneria.framework.gui.MessageChoice;
import com.welneria.framework.gui.FileFieldFactory;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.text.LicenseTextField;
import com.install4j.runtime.filechooser.FileChooser;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

public abstract class LicensePanel extends JPanel implements AutoEvalPanel.RequestParamsBuilder {
	/**
	 * Card names for cardPanel; each LicenseType carries one of them, so picking a type shows its
	 * card.
	 */
	private static final String SINGLE_CARD = "single";
	private static final String FLOATING_CARD = "floating";

	private static final Icon evalIcon = IconLoader.load("entry_eval_24.png");
	private static final Icon licenseIcon = IconLoader.load("entry_license_24.png");
	private static final Icon airplaneIcon = IconLoader.load("airplane_16.png");

	/**
	 * Help text shown beside both company fields; the inline string is passed to
	 * LocalizedStrings.get with the key, apparently as the fallback text.
	 */
	private static final String companyDescription = LocalizedStrings.get("company.description",
		"Any company name can be entered, it will be displayed in the about dialog." +
			"<p>You can leave this text field empty.</p>"
	);

	/**
	 * Owner component for dialogs raised from showRequireLicenseServerMessage.
	 */
	protected Component parent;
	/**
	 * Chooses between the evaluation and permanent entry; its toggles drive the component bindings
	 * set up in setupComponent.
	 */
	private SelectionGroup<EntryType> entryTypeSelector;
	private SelectionGroup<LicenseType> licenseTypeSelector;
	/**
	 * Despite the name, each field here is backed by the shared nameDocument, so the name typed on
	 * one card also appears on the other.
	 */
	private EnumMap<LicenseType, JTextField> keyFields = new EnumMap<>(LicenseType.class);
	/**
	 * Company fields per license type, all backed by the shared companyDocument.
	 */
	private EnumMap<LicenseType, JTextField> companyFields = new EnumMap<>(LicenseType.class);
	/**
	 * One document per value, shared by the fields of both cards so that switching cards keeps
	 * what was typed.
	 */
	private PlainDocument nameDocument;
	private PlainDocument companyDocument;
	private JTextField keyField;
	/**
	 * Holds the server settings for the ON_PREMISE card and loads or saves them from LicenseInfo.
	 */
	private FloatingLicensePanel floatingPanel;
	private JButton pasteButton;
	private JButton clearButton;
	private JButton remoteCheckoutButton;
	private StyledLabel remoteCheckoutLabel;
	private JCheckBox authFileCheckBox;
	private JTextField authFileField;
	private JButton authFileButton;
	/**
	 * The card panel shows the single-key card or the floating card, named by SINGLE_CARD and
	 * FLOATING_CARD.
	 */
	private JPanel cardPanel;
	private CardLayout cardLayout;
	/**
	 * Set once in the constructor and read by setupComponent to decide whether the evaluation row
	 * and icon column are built.
	 */
	private boolean autoEvalAvailable;

	public enum EntryType {
		AUTO_EVAL(LocalizedStrings.get("entry.type.auto.eval")),
		PERMANENT(LocalizedStrings.get("entry.type.permanent"));

		private final String label;

		EntryType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public enum LicenseType {
		/**
		 * The second argument is the card shown in cardPanel when this type is selected.
		 */
		KEY(LocalizedStrings.get("license.type.key"), SINGLE_CARD),
		ON_PREMISE(LocalizedStrings.get("license.type.on.premise"), FLOATING_CARD);

		private final String label;
		private final String cardName;


		LicenseType(String label, String cardName) {
			this.label = label;
			this.cardName = cardName;
		}

		public String getCardName() {
			return cardName;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public LicensePanel(Component parent) {
		this.parent = parent;
		// Evaluation is asked for only when an empty license is not allowed and no key is stored
		// yet; this must be computed before setupComponent, which reads it. Handlers are attached
		// last, after setupComponent has already run update once.
		autoEvalAvailable = AutoEvalPanel.isEvalAllowed(!isAllowEmptyLicense() && getLicenseInfo().getKey().isEmpty());
		setupControls();
		setupComponent();
		setupEventHandlers();
	}

	/**
	 * Focuses the name field of the currently selected license type, since keyFields holds name
	 * fields.
	 */
	public void adjustFocus() {
		keyFields.get(licenseTypeSelector.getSelected()).requestFocus();
	}

	protected String getEnteredKey() {
		return keyField.getText();
	}

	/**
	 * Replaces the whole document content; a BadLocationException is only printed, leaving the old
	 * text.
	 */
	private void setDocumentText(PlainDocument document, String text) {
		try {
			document.replace(0, document.getLength(), text, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the trimmed content, or an empty string if the document cannot be read.
	 */
	private String getDocumentText(PlainDocument document) {
		try {
			return document.getText(0, document.getLength()).trim();
		} catch (BadLocationException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getLicenseKey() {
		return keyField.getText().trim();
	}

	/**
	 * The floating key is the server address kept in LicenseInfo, which floatingPanel.saveTo
	 * writes before this is read in validatePermanent.
	 */
	public String getFloatingKey() {
		return getLicenseInfo().getServerAddress();
	}

	/**
	 * Reloads every control from LicenseInfo: the auth file checkbox is ticked exactly when a
	 * stored path is non-empty, and the stored key chooses the card.
	 */
	public void update() {
		LicenseInfo licenseInfo = getLicenseInfo();
		authFileField.setText(licenseInfo.getAuthFile());
		authFileCheckBox.setSelected(!authFileField.getText().isEmpty());

		setDocumentText(nameDocument, licenseInfo.getName());
		setDocumentText(companyDocument, licenseInfo.getCompany());

		String key = licenseInfo.getKey().trim();
		// A stored key such as "FLOAT:host" opens the floating card only while floating is shown;
		// otherwise the whole string, prefix included, goes into the key field.
		if ((isShowFloating()) && key.startsWith("FLOAT:")) {
			floatingPanel.load(licenseInfo);
			cardLayout.show(cardPanel, FLOATING_CARD);
			licenseTypeSelector.select(LicenseType.ON_PREMISE);
		} else {
			keyField.setText(key);
			cardLayout.show(cardPanel, SINGLE_CARD);
			licenseTypeSelector.select(LicenseType.KEY);
		}
		updateRemoteCheckout();
		adjustFocus();
	}

	/**
	 * Switches the label and button between checkout mode and return mode, depending on whether
	 * LicenseInfo holds a remote checkout value.
	 */
	protected void updateRemoteCheckout() {
		boolean remote = getLicenseInfo().getRemoteCheckout() != null;
		if (remote) {
			remoteCheckoutLabel.setIcon(airplaneIcon);
			// One is added to the remaining days for display, so a value of 0 is shown as 1 day
			// remaining.
			int remainingDays = getLicenseInfo().getRemainingDays() + 1;
			StyledLabelBuilder.setStyledText(
				remoteCheckoutLabel,
				LocalizedStrings.getFormatted("remote.checkout.0.days.remaining.label", remainingDays));
			remoteCheckoutButton.setText(LocalizedStrings.get("return.remote.checkout.action"));
		} else {
			remoteCheckoutLabel.setIcon(null);
			remoteCheckoutLabel.setText("");
			remoteCheckoutButton.setText(LocalizedStrings.get("remote.checkout.action"));
		}
	}

	/**
	 * Returns true only when a license was accepted; every failure has already shown its own
	 * message.
	 */
	public boolean validateAndSave() {
		EntryType entryType = entryTypeSelector.getSelected();
		switch (entryType) {
			case AUTO_EVAL:
				return validateAutoEval();
			case PERMANENT:
				return validatePermanent();
			default:
				throw new RuntimeException(entryType.toString());
		}
	}

	/**
	 * Checks whether this product version still needs an evaluation, then downloads a key in a
	 * background task with a progress dialog. It fails when the key is null or empty, or when the
	 * system property ejt.autoEvalFail is true.
	 */
	private boolean validateAutoEval() {
		if (!AutoEvalPanel.needsEval(getAutoEvalProduct(), getProductVersion())) {
			showAutoEvalFailure(null);
			return false;
		}
		try {
			String key = BackgroundTask.run(
				() -> AutoEvalPanel.downloadKey(getAutoEvalProduct(), this, 1),
				LocalizedStrings.get("fetching.evaluation.key.label"),
				SwingUtilities.getWindowAncestor(this));
			if (key == null || key.isEmpty() || Boolean.getBoolean("ejt.autoEvalFail")) {
				showAutoEvalFailure(null);
				return false;
			}
			// The version is marked as evaluated before the key is activated, so a failed
			// activation still counts as used.
			AutoEvalPanel.markEvaluated(getAutoEvalProduct(), getProductVersion());
			// Evaluation keys are activated as plain KEY licenses under the name "Evaluation" with
			// no company and no empty-license allowance.
			return activateLicense("Evaluation", "", key, false, LicenseType.KEY);
		} catch (Exception e) {
			showAutoEvalFailure(e);
			return false;
		}
	}

	/**
	 * Prints the exception if there is one, hands the window, a trial page address built from the
	 * product and the exception to the error reporter, then moves the user to permanent entry.
	 */
	private void showAutoEvalFailure(Exception e) {
		if (e != null)
			e.printStackTrace();
		String url = "https://www.vendor.example/download/" + getAutoEvalProduct() + "/trial";
		TrialErrorReporter.report(SwingUtilities.getWindowAncestor(this), url, e);
		entryTypeSelector.select(EntryType.PERMANENT);
	}

	/**
	 * Empty input passes only when the subclass allows an empty license and name, company and key
	 * are all empty; in that case validateInput is skipped and activateLicense accepts whatever
	 * status it gets.
	 */
	private boolean validatePermanent() {
		boolean emptyAllowed = isAllowEmptyLicense() && getDocumentText(nameDocument).isEmpty() && getDocumentText(companyDocument).isEmpty() && keyField.getText().isEmpty();
		if (!emptyAllowed && !validateInput())
			return false;
		String name = getDocumentText(nameDocument);
		String company = getDocumentText(companyDocument);
		LicenseType type = licenseTypeSelector.getSelected();
		String licenseKey;
		switch (type) {
			case KEY:
				licenseKey = getLicenseKey();
				break;
			case ON_PREMISE:
				// For ON_PREMISE the server settings are saved into LicenseInfo first, and the key
				// becomes "FLOAT:" followed by the saved server address.
				floatingPanel.saveTo(getLicenseInfo());
				licenseKey = "FLOAT:" + getFloatingKey();
				break;
			default:
				throw new RuntimeException(type.toString());
		}
		return activateLicense(name, company, licenseKey, emptyAllowed, type);
	}

	private boolean activateLicense(String name, String company, String key, boolean emptyAllowed, LicenseType type) {
		// The check below groups as (ON_PREMISE and either no remote checkout or a server check
		// needed) or a floating key. That path disconnects, waits 100 ms and then requests the
		// license in a background task; an exception there returns false before any status is
		// stored.
		int status;
		LicenseInfo licenseInfo = getLicenseInfo();
		// Keys that need the license server are checked in the background with a progress dialog
		if (type == LicenseType.ON_PREMISE && (licenseInfo.getRemoteCheckout() == null || licenseInfo.needsServerCheck()) || LicenseInfo.isFloatingKey(key)) {
			try {
				status = BackgroundTask.run(
					() -> {
						LicenseClient.disconnect();
						Thread.sleep(100);
						return licenseInfo.requestLicense(key, name, company, getAuthFilePath());
					},
					LocalizedStrings.get("contacting.license.server.label"),
					WindowUtils.getActiveWindow());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			LicenseClient.disconnect();
			status = licenseInfo.requestLicense(key, name, company, getAuthFilePath());
		}
		// The returning flag set by returnRemoteCheckout lasts for one request only.
		licenseInfo.setReturning(false);
		// The stored status folds the raw code: any negative code other than -1 is stored as -1,
		// -1 is stored as 0, and non-negative codes are kept. For example -5 is stored as -1, and
		// 3 stays 3.
		if (status < 0 && status != -1) {
			licenseInfo.setStatus(-1);
		} else {
			licenseInfo.setStatus(Math.max(0, status));
		}
		// With an empty license allowed, the values are accepted whatever the status was.
		if (emptyAllowed) {
			acceptLicense(name, company, key);
			return true;
		}
		// Each known negative code shows its own message and puts focus back on the input of the
		// selected type.
		switch (status) {
			case -18:
				showWarningMessage(LocalizedStrings.get("license.server.ssl.error", new Object[]{"https://license.vendor.example/license/v2/"}));
				focusInput();
				return false;
			case -17:
				showWarningMessage(LocalizedStrings.get("license.server.not.encrypted"));
				focusInput();
				return false;
			case -16:
				showWarningMessage(LocalizedStrings.get("license.server.not.authenticated"));
				focusInput();
				return false;
			case -15:
				showWarningMessage(LocalizedStrings.get("authentication.file.not.valid"));
				focusInput();
				return false;
			case -14:
				showWarningMessage(LocalizedStrings.get("authentication.file.does.not.exist.alert"));
				focusInput();
				return false;
			case -13:
				showWarningMessage(LocalizedStrings.get("license.server.possibly.encrypted"));
				focusInput();
				return false;
			case -12:
				showWarningMessage(LocalizedStrings.get("invalid.command.line.license.alert"));
				focusInput();
				return false;
			case -11:
				showRequireLicenseServerMessage();
				focusInput();
				return false;
			case -10:
				showLicenseOtherProductMessage();
				focusInput();
				return false;
			case -9:
				showLicenseNewerMessage();
				focusInput();
				return false;
			case -8:
				showLicensePreviousMessage();
				focusInput();
				return false;
			// -6 shows the last error text that LicenseClient recorded.
			case -6:
				showWarningMessage(LicenseClient.getLastError());
				focusInput();
				return false;
			// Keys starting with "W-" get the web license service message; all others get the
			// license server message.
			case -5:
				showWarningMessage(
					key.startsWith("W-")
						? LocalizedStrings.get("web.license.service.communication.error.alert", new Object[]{"https://license.vendor.example/license/v2/"})
						: LocalizedStrings.get("license.server.communication.error.alert"));
				focusInput();
				return false;
			case -4:
				showWarningMessage(LocalizedStrings.get("license.server.invalid.alert"));
				focusInput();
				return false;
			case -3:
				showLicenseInvalidMessage();
				focusInput();
				return false;
			case -2:
				showLicenseExpiredMessage();
				focusInput();
				return false;
			// -1 and all non-negative codes accept the license; a negative code with no case of
			// its own, such as -7, throws.
			default:
				if (status < 0 && status != -1)
					throw new RuntimeException("Unknown license status " + status);
				acceptLicense(name, company, key);
				return true;
		}
	}

	/**
	 * Adds the product version as the "series" request parameter for the evaluation key download.
	 */
	@Override public void buildAutoEvalRequestParams(Map<String, String> params) {
		params.put("series", String.valueOf(getProductVersion()));
	}

	private void focusInput() {
		switch (licenseTypeSelector.getSelected()) {
			case KEY:
				keyField.requestFocus();
				break;
			case ON_PREMISE:
				floatingPanel.focusServerField();
				break;
		}
	}

	/**
	 * Writes name, company, the effective auth file path and the key into LicenseInfo; subclasses
	 * can extend what happens on acceptance.
	 */
	protected void acceptLicense(String name, String company, String key) {
		LicenseInfo licenseInfo = getLicenseInfo();
		licenseInfo.setName(name);
		licenseInfo.setCompany(company);
		licenseInfo.setAuthFile(getAuthFilePath());
		licenseInfo.setKey(key);
	}

	/**
	 * An unticked checkbox gives an empty path even when the field still holds text.
	 */
	private String getAuthFilePath() {
		return authFileCheckBox.isSelected() ? authFileField.getText() : "";
	}

	/**
	 * Creates every control before setupComponent lays them out; both name fields share
	 * nameDocument and both company fields share companyDocument, but only the KEY card's fields
	 * receive component names.
	 */
	protected void setupControls() {
		entryTypeSelector = new SelectionGroup<>(EntryType.values());
		// The evaluation option's text includes the number of valid days from the subclass.
		entryTypeSelector.get(EntryType.AUTO_EVAL).setText(LocalizedStrings.get("evaluate.for.0.days", getAutoEvalValidity()));
		nameDocument = new PlainDocument();
		companyDocument = new PlainDocument();
		for (LicenseType type : LicenseType.values()) {
			JTextField field = new LicenseTextField(10);
			field.setDocument(nameDocument);
			JTextField field2 = new LicenseTextField(10);
			field2.setDocument(companyDocument);
			if (type == LicenseType.KEY) {
				field.setName("name");
				field2.setName("company");
			}
			keyFields.put(type, field);
			companyFields.put(type, field2);
		}
		keyField = new LicenseTextField(40);
		keyField.setName("key");
		floatingPanel = new FloatingLicensePanel();
		pasteButton = new JButton(LocalizedStrings.get("paste.from.clipboard.action"));
		clearButton = new JButton(LocalizedStrings.get("clear.action"));
		remoteCheckoutButton = new JButton();
		remoteCheckoutLabel = new StyledLabel();
		authFileCheckBox = new JCheckBox(LocalizedStrings.get("authentication.file.checkbox"));
		authFileField = new LicenseTextField();
		authFileButton = FileFieldFactory.create();
		licenseTypeSelector = new SelectionGroup<>(LicenseType.values());
	}

	public abstract LicenseInfo getLicenseInfo();

	protected abstract void showLicenseExpiredMessage();

	protected abstract void showLicenseInvalidMessage();

	protected abstract void showLicensePreviousMessage();

	protected abstract void showLicenseNewerMessage();

	protected abstract void showLicenseOtherProductMessage();

	protected abstract void showWarningMessage(String string);

	protected abstract int getAutoEvalValidity();

	protected abstract String getAutoEvalProduct();

	protected abstract int getProductVersion();

	/**
	 * Shown for status -11; the inline text is passed with the key to
	 * LocalizedStrings.getFormatted.
	 */
	protected void showRequireLicenseServerMessage() {
		AppContext.getInstance().showDialog(
			parent,
			LocalizedStrings.get("floating.license.key.detected.alert"),
			LocalizedStrings.getFormatted(
				"floating.license.key.detected.message",
				"The license key you have entered is intended for a floating license server\n" +
					"Please consult your licensing email for download details of the floating license server.\n\n" +
					"If you already have an installation of the floating license server, please add this key\n" +
					"to the file \"license.txt\" in your floating license server installation."
			),
			JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Subclasses return true to let the user save with name, company and key all empty.
	 */
	protected boolean isAllowEmptyLicense() {
		return false;
	}

	protected void setupComponent() {
		// With evaluation available there are two columns, one for the icons and one that grows;
		// otherwise there is a single growing column and no gap constraint.
		setLayout(new MigLayout("insets 0, wrap", (autoEvalAvailable ? "[]" : "") + "[grow]"));
		String gap;
		if (autoEvalAvailable) {
			// The gap suffix skips the icon column and indents by the layout gap plus 2, lining
			// later rows up under the option text.
			gap = ", skip, gapleft " + (LayoutMetrics.GAP + 2);
			add(new JLabel(evalIcon));
			add(entryTypeSelector.get(EntryType.AUTO_EVAL));
			addSpecialAutoEvalElements(gap);
			add(associateWithAutoEval(new HelpLabel(LocalizedStrings.get("eval.activation.label"))), "growx, wrap para" + gap);
			add(new JLabel(licenseIcon));
			add(entryTypeSelector.get(EntryType.PERMANENT));
			// An existing stored key preselects permanent entry instead of evaluation.
			if (!getLicenseInfo().getKey().isEmpty())
				entryTypeSelector.select(EntryType.PERMANENT);
		} else {
			gap = "";
			entryTypeSelector.select(EntryType.PERMANENT);
		}

		// The KEY and ON_PREMISE choices share one row and are bound to the permanent toggle.
		if (isShowFloating()) {
			add(bindToPermanent(licenseTypeSelector.get(LicenseType.KEY)), "split" + gap);
			add(bindToPermanent(licenseTypeSelector.get(LicenseType.ON_PREMISE)), "wrap unrel");
		}

		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		// Every nested component of both cards is bound to the permanent toggle before the cards
		// are added.
		cardPanel.add(applyEntryTypeToChildren(createAutoEvalPanel()), SINGLE_CARD);
		cardPanel.add(applyEntryTypeToChildren(createFloatingPanel()), FLOATING_CARD);
		cardLayout.show(cardPanel, SINGLE_CARD);
		add(cardPanel, "grow, pushy" + gap);
		// The auth file field and its button are bound to the checkbox.
		ComponentBinder.bind(authFileField, authFileCheckBox);
		ComponentBinder.bind(authFileButton, authFileCheckBox);
		// update runs last, once cardLayout, cardPanel and all fields exist.
		update();
	}

	/**
	 * Hook for subclasses to add rows after the evaluation option, using the same gap suffix.
	 */
	protected void addSpecialAutoEvalElements(String gap) {
	}

	/**
	 * Walks the component tree depth-first and binds each JComponent to the permanent toggle,
	 * children before their parent.
	 */
	private JComponent applyEntryTypeToChildren(JComponent component) {
		int componentCount = component.getComponentCount();
		for (int i = 0; i < componentCount; i++) {
			Component child = component.getComponent(i);
			if (child instanceof JComponent) {
				JComponent childComponent = (JComponent) child;
				if (childComponent.getComponentCount() > 0)
					applyEntryTypeToChildren(childComponent);
				bindToPermanent(childComponent);
			}
		}
		return component;
	}

	private <T extends JComponent> T bindToPermanent(T component) {
		return ComponentBinder.bind(component, entryTypeSelector.getToggle(EntryType.PERMANENT));
	}

	/**
	 * Binds the component to the evaluation toggle; subclasses use it for their extra evaluation
	 * rows.
	 */
	protected <T extends JComponent> T associateWithAutoEval(T component) {
		return ComponentBinder.bind(component, entryTypeSelector.getToggle(EntryType.AUTO_EVAL));
	}

	/**
	 * Builds the single-key card: name, company and key rows in a three-column grid, then the
	 * paste and clear buttons right-aligned on their own row.
	 */
	private JPanel createAutoEvalPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow][]"));
		addLicenseRow(panel, LocalizedStrings.get("license.name.label"), keyFields.get(LicenseType.KEY), false, LocalizedStrings.get("single.name.description"));
		addLicenseRow(panel, LocalizedStrings.get("license.company.label"), companyFields.get(LicenseType.KEY), true, companyDescription);
		addLicenseRow(panel, LocalizedStrings.get("license.key.label"), keyField, false, LocalizedStrings.get("single.key.description"));
		panel.add(createButtonBox(), "newline, alignx 100%, span, wrap");
		return panel;
	}

	/**
	 * Builds the floating card: name and company rows, the server panel, the auth file row with
	 * its description, any subclass rows, and the remote checkout row when visible.
	 */
	private JPanel createFloatingPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow][]"));
		addLicenseRow(panel, LocalizedStrings.get("license.name.label"), keyFields.get(LicenseType.ON_PREMISE), false, LocalizedStrings.get("floating.name.description", "Any user name can be entered, unless the floating license server has been configured to accept only certain usernames.<p>If you leave the text field empty, the login user name will be used.</p>"));
		addLicenseRow(panel, LocalizedStrings.get("license.company.label"), companyFields.get(LicenseType.ON_PREMISE), true, companyDescription);
		panel.add(floatingPanel, "growx, spanx");
		panel.add(authFileCheckBox, "newline, spanx, split");
		panel.add(FileFieldFactory.create(authFileField, authFileButton), "growx");
		panel.add(new DescriptionPanel(
			LocalizedStrings.get("floating.authentication.description",
				"If you have received an authentication file for the license server,"
					+ " you must specify it here."
					+ "<p>The license server is running either with or without authentication."
					+ " Authentication is meant to be enabled if the license server can be used over an untrusted network.</p>"
			),
			new JComponent[]{authFileCheckBox, authFileField, authFileButton}));

		addSpecialFloatingElements(panel);
		if (isRemoteCheckoutVisible())
			panel.add(createRemoteCheckoutPanel(), "newline, growx, spanx, wrap");
		return panel;
	}

	/**
	 * Subclasses return false to leave the remote checkout row out of the floating card.
	 */
	protected boolean isRemoteCheckoutVisible() {
		return true;
	}

	/**
	 * Adds a label, a growing field and a description panel tied to that field; the company row
	 * ends with a paragraph gap.
	 */
	private void addLicenseRow(JPanel panel, String labelText, JTextField field, boolean wrapPara, String description) {
		panel.add(new JLabel(labelText));
		panel.add(field, "growx");
		panel.add(new DescriptionPanel(description, new JComponent[]{field}), wrapPara ? "wrap para" : "");
	}

	/**
	 * Hook for subclasses to add rows to the floating card before the remote checkout row.
	 */
	protected void addSpecialFloatingElements(JPanel panel) {
	}

	/**
	 * Subclasses return false to hide the license type choice and always use the single-key card.
	 */
	protected boolean isShowFloating() {
		return true;
	}

	protected void setupEventHandlers() {
		// Clearing empties the key and both shared documents, so the name and company fields of
		// both cards are emptied.
		clearButton.addActionListener(e -> {
			keyField.setText("");
			setDocumentText(nameDocument, "");
			setDocumentText(companyDocument, "");
		});
		pasteButton.addActionListener(e -> pasteLicenseFromClipboard());
		// The same button requests a checkout or returns one, depending on whether a checkout
		// value is stored.
		remoteCheckoutButton.addActionListener(e -> {
			if (getLicenseInfo().getRemoteCheckout() == null)
				requestRemoteCheckout();
			else
				returnRemoteCheckout();
		});
		authFileButton.addActionListener(e -> {
			FileChooser chooser = FileChooser
				.create()
				.parent(this)
				.title(LocalizedStrings.get("choose.authentication.file.title"));
			if (chooser.select())
				authFileField.setText(chooser.getSelectedFile().getPath());
		});
		// Switching type shows the matching card; choosing ON_PREMISE reloads the server settings
		// from LicenseInfo, replacing unsaved edits.
		licenseTypeSelector.addListener((ActionListener) e -> {
			cardLayout.show(cardPanel, licenseTypeSelector.getSelected().getCardName());
			if (licenseTypeSelector.isSelected(LicenseType.ON_PREMISE))
				floatingPanel.load(getLicenseInfo());
		});
	}

	private Box createButtonBox() {
		Box box = Box.createHorizontalBox();
		box.add(pasteButton);
		box.add(clearButton);
		return box;
	}

	/**
	 * Lays out the status label, which takes the spare width, the checkout button and a
	 * description of remote checkout.
	 */
	private JPanel createRemoteCheckoutPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0"));
		panel.add(remoteCheckoutLabel, "pushx");
		panel.add(remoteCheckoutButton);
		panel.add(new DescriptionPanel(
			LocalizedStrings.get("remote.checkout.message",
				"The floating license server must be reachable all the time while you are using the UI."
					+ " If you work offsite in an environment without direct access the floating license server,"
					+ " you can check out a temporary license.<p>During remote checkout,"
					+ " the license will not be available for anybody else. However, you will be able to return the license early"
					+ " if you have a connection to the license server.</p><p>By default,"
					+ " the maximum checkout time is limited to one day, but your license server administrator can extend that time by setting"
					+ " <tt>-Dejtserver.maxCheckoutDays=&lt;number of days&gt;</tt> property"
					+ " in the file <tt>bin/ejtserver.vmoptions</tt></p>")));

		return panel;
	}

	/**
	 * Checks in order: when the checkbox is ticked, the auth file path must be non-empty and must
	 * exist. Name and key are required only for KEY, and a server address only for ON_PREMISE. The
	 * first failure focuses its field and returns false.
	 */
	private boolean validateInput() {
		if (authFileCheckBox.isSelected()) {
			String path = authFileField.getText().trim();
			if (path.isEmpty()) {
				authFileField.requestFocus();
				AppContext.getInstance().showDialog(this, LocalizedStrings.get("enter.authentication.file.alert"), null, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			if (!new File(path).exists()) {
				authFileField.requestFocus();
				AppContext.getInstance().showDialog(this, LocalizedStrings.get("authentication.file.does.not.exist.alert"), null, JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		if (licenseTypeSelector.isSelected(LicenseType.KEY) && getDocumentText(nameDocument).isEmpty()) {
			showWarningMessage(LocalizedStrings.get("enter.name.alert"));
			keyFields.get(licenseTypeSelector.getSelected()).requestFocus();
			return false;
		}
		if (licenseTypeSelector.isSelected(LicenseType.KEY) && getLicenseKey().isEmpty()) {
			showWarningMessage(LocalizedStrings.get("enter.license.key.alert"));
			keyField.requestFocus();
			return false;
		}
		if (licenseTypeSelector.isSelected(LicenseType.ON_PREMISE) && floatingPanel.getServerAddress().isEmpty()) {
			showWarningMessage(LocalizedStrings.get("enter.license.server.alert"));
			floatingPanel.focusServerField();
			return false;
		}
		return true;
	}

	/**
	 * Reads the clipboard as plain Unicode text line by line and puts the first key found into the
	 * key field; an empty clipboard does nothing.
	 */
	private void pasteLicenseFromClipboard() {
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		if (t != null) {
			try {
				Reader r = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(t);
				BufferedReader br = new BufferedReader(r);
				String line;
				String key = null;
				// The first line that yields a key wins; later lines are not read.
				while ((line = br.readLine()) != null) {
					key = extractLicenseKey(line);
					if (key != null)
						break;
				}
				if (key != null)
					keyField.setText(key);
				else
					showNoKeyOnClipboard();
			} catch (UnsupportedFlavorException | IOException e) {
				showNoKeyOnClipboard();
			}
		}
	}

	// Finds a key by its known prefixes and cuts it off at the next quote or space
	private String extractLicenseKey(String line) {
		// Prefixes are tried in a fixed order over the whole line, so an "E-" anywhere wins over
		// an earlier "L-". For example, 'key="S-ABC" x' gives "S-ABC", ended by the quote, and
		// "use L-XYZ now" gives "L-XYZ", ended by the space.
		int start = line.indexOf("E-");
		if (start == -1)
			start = line.indexOf("T-");
		if (start == -1)
			start = line.indexOf("L-");
		if (start == -1)
			start = line.indexOf("W-");
		if (start == -1)
			start = line.indexOf("A-");
		if (start == -1)
			start = line.indexOf("S-");
		if (start == -1)
			return null;
		int end = line.indexOf('"', start);
		if (end == -1)
			end = line.indexOf(' ', start);
		if (end == -1)
			return line.substring(start);
		return line.substring(start, end);
	}

	private void showNoKeyOnClipboard() {
		showWarningMessage(LocalizedStrings.get("no.license.key.on.clipboard.alert"));
	}

	/**
	 * Asks for the number of days. With more than 0 days and a successful permanent activation, it
	 * fetches a checkout value from the server and stores it; a null result changes nothing.
	 */
	private void requestRemoteCheckout() {
		RemoteCheckoutDialog dialog = new RemoteCheckoutDialog(WindowUtils.getActiveWindow());
		dialog.setVisible(true);
		if (!dialog.isCancelled()) {
			int days = dialog.getDays();
			if (days > 0 && validatePermanent()) {
				try {
					String remote = LicenseClient.fetchRemoteValue(days);
					if (remote != null) {
						getLicenseInfo().setRemoteCheckout(remote);
						updateRemoteCheckout();
					}
				} catch (LicenseClient.LicenseServerException e) {
					AppContext.getInstance().showDialog(
						this,
						LocalizedStrings.get("remote.checkout.failed.alert"),
						e.getMessage(),
						JOptionPane.ERROR_MESSAGE);
				} catch (Exception e) {
					e.printStackTrace();
					AppContext.getInstance().showDialog(
						this,
						LocalizedStrings.get("remote.checkout.unsupported.alert"),
						LocalizedStrings.getFormatted(
							"remote.checkout.unsupported.content",
							"The license server does not support remote checkouts. Please contact your administrator to update the license server to the current version."),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * After confirmation, sets the returning flag and activates again so that the server can take
	 * the license back.
	 */
	private void returnRemoteCheckout() {
		if (!AppContext.getInstance()
									 .showDialog(
										 this,
										 LocalizedStrings.get("return.remote.checkout.early.alert"),
										 LocalizedStrings.getFormatted(
											 "return.remote.checkout.early.content",
											 "The floating license server will be contacted to return the remote checkout early, so that it becomes available for other users.\n\n" +
												 "Do you want to proceed?"),
										 ConfirmOption.PROCEED,
										 ConfirmOption.CANCEL,
										 JOptionPane.QUESTION_MESSAGE).isConfirmed())
			return;

		getLicenseInfo().setReturning(true);
		// If activation fails, the user chooses whether to drop the checkout locally anyway;
		// declining keeps it.
		if (!validatePermanent()
			&& !AppContext.getInstance()
										.showDialog(
											this,
											LocalizedStrings.get("return.not.successful.alert"),
											LocalizedStrings.getFormatted(
												"return.not.successful.content",
												"The floating license server could not be contacted to return the license early.\n\n" +
													"Do you want to delete the key locally?"),
											MessageChoice.NO,
											MessageChoice.NO,
											JOptionPane.QUESTION_MESSAGE).isConfirmed())
			return;

		// The local checkout value is cleared and the label and button switch back to checkout
		// mode.
		getLicenseInfo().clearRemoteCheckout();
		updateRemoteCheckout();
	}

	/**
	 * Returns true when the stored license still has an acceptable status, meaning -1 or any
	 * non-negative value. Floating keys are checked in a background task, and an exception there
	 * counts as -3.
	 */
	public boolean cancel() {
		int status;
		if (LicenseInfo.isFloatingKey(getLicenseInfo().getKey())) {
			try {
				status = BackgroundTask.run(
					() -> getLicenseInfo().checkStatus(),
					LocalizedStrings.get("contacting.license.server.label"),
					WindowUtils.getActiveWindow());
			} catch (Exception e) {
				e.printStackTrace();
				status = -3;
			}
		} else {
			status = getLicenseInfo().checkStatus();
		}
		if (status == -1 || status >= 0)
			return true;
		// With no usable license, confirming the exit dialog ends the process with code 1;
		// otherwise the cancel is refused.
		if (AppContext.getInstance()
									 .showDialog(this, Strings.get("confirm.exit.alert"),
								LocalizedStrings.get("confirm.exit.message"), MessageChoice.NO,
								MessageChoice.NO, JOptionPane.WARNING_MESSAGE) == MessageChoice.YES) {
			try {
				System.exit(1);
			} catch (Throwable e) {
			}
		}
		return false;
	}
}
