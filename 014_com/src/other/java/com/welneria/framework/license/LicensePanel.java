/*
 * Lets the user choose between an automatic evaluation and entering a license, either a single key
 * with name and company or a floating license server host. The constructor decides whether the
 * evaluation option appears, then creates components, lays them out (which loads the stored
 * license) and registers listeners. confirm dispatches on the selected mode: autoEvaluate fetches
 * a key through EvalKeyFetcher, with this panel adding the series parameter, while activateLicense
 * reads the fields. Both end in applyLicense, which validates through the License object, records
 * a status and either stores the values or reports the failure through subclass hooks.
 */
package com.welneria.framework.license;

import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.undo.UndoableTextField;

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
import java.io.Reader;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

public abstract class LicensePanel extends JPanel implements EvalKeyFetcher.ParameterProvider, ActionListener {
  
  /**
   * Card names used by both the CardLayout and LicenseType.getCardName. The single card holds
   * name, company and key; the floating card holds name, company and server host.
   */
  private static final String SINGLE_CARD= "single";

  private static final String FLOATING_CARD= "floating";
  
  private static final Icon EVAL_ICON= IconLoader.load("entry_eval_24.png");
  
  private static final Icon LICENSE_ICON= IconLoader.load("entry_license_24.png");
  
  protected Component parentComponent;

  private RadioButtonGroup<PanelMode> modeSelector;
  
  private RadioButtonGroup<LicenseType> licenseTypeSelector;
  
  /**
   * One name field per license type. Both fields share nameDocument, so text typed on either card
   * also appears on the other.
   */
  private EnumMap<LicenseType,JTextField> singleFields= new EnumMap<>(LicenseType.class);

  /**
   * Company fields per license type, sharing companyDocument in the same way as the name fields.
   */
  private EnumMap<LicenseType,JTextField> singleCompanyFields= new EnumMap<>(LicenseType.class);

  private PlainDocument nameDocument;

  private PlainDocument companyDocument;

  private JTextField keyField;

  private JTextField floatingHostField;
  
  private JButton pasteButton;

  private JButton clearButton;
  
  private JPanel cardPanel;

  private CardLayout cardLayout;

  /**
   * Fixed in the constructor. When false, the mode buttons are not added and LICENSE mode is
   * selected.
   */
  private boolean evalAllowed;
  
  public LicensePanel(Component parentComponent) {
    this.parentComponent= parentComponent;
    // defaultValue is true only if the subclass does not offer evaluation and no key is stored
    // yet; system properties can override it. It is computed before buildLayout, which reads
    // evalAllowed.
    evalAllowed= EvalKeyFetcher.shouldShowEval(! isEvalOffered() && getLicenseInfo().getKey().isEmpty());
    createComponents();
    buildLayout();
    registerListeners();
  }
  
  public void focusSelectedField() {
    singleFields.get(licenseTypeSelector.getSelected()).requestFocus();
  }
  
  protected String getRawKeyText() {
    return keyField.getText();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source= e.getSource();
    // Clear empties the key and the shared name and company documents, which clears both cards but
    // leaves the floating host untouched.
    if (source == clearButton) {
      keyField.setText("");
      setDocumentText(nameDocument, "");
      setDocumentText(companyDocument, "");
    } else if (source == pasteButton) {
      pasteFromClipboard();
    } else if (licenseTypeSelector.owns(source)) {
      // Changing the license type only swaps the visible card; field contents are kept.
      cardLayout.show(cardPanel, licenseTypeSelector.getSelected().getCardName());
    }
  }
  
  private void setDocumentText(PlainDocument document, String text) {
    try {
      document.replace(0, document.getLength(), text, null);
    } catch (BadLocationException ex) {
      ex.printStackTrace();
    }
  }

  private String getDocumentText(PlainDocument document) {
    try {
      // Trimmed text, or empty text if reading fails, so callers can test length() == 0.
      return document.getText(0, document.getLength()).trim();
    } catch (BadLocationException ex) {
      ex.printStackTrace();
      return "";
    }
  }

  public String getKey() {
    return keyField.getText().trim();
  }

  public String getFloatingHost() {
    return floatingHostField.getText().trim();
  }
  
  public void loadLicense() {
    License licenseInfo= getLicenseInfo();
    setDocumentText(nameDocument, licenseInfo.getName());
    setDocumentText(companyDocument, licenseInfo.getCompany());
    String key= licenseInfo.getKey().trim();
    // A stored key starting with FLOAT: is a floating license, and the rest goes into the host
    // field; for example FLOAT:server:1234 gives server:1234. Otherwise, or when floating is
    // unsupported, the whole key goes into the key field.
    if (supportsFloating() && key.startsWith("FLOAT:")) {
      floatingHostField.setText(key.substring("FLOAT:".length()));
      cardLayout.show(cardPanel, FLOATING_CARD);
      licenseTypeSelector.select(LicenseType.FLOATING);
    } else {
      keyField.setText(key);
      cardLayout.show(cardPanel, SINGLE_CARD);
      licenseTypeSelector.select(LicenseType.SINGLE);
    }
    focusSelectedField();
  }

  /**
   * True when the license was accepted and stored; on false nothing was stored.
   */
  public boolean confirm() {
    switch (modeSelector.getSelected()) {
      case LICENSE:
        return activateLicense();
      case AUTO_EVAL:
        return autoEvaluate();
      default:
        throw new RuntimeException(modeSelector.getSelected().toString());
    }
  }

  private boolean autoEvaluate() {
    // An evaluation already recorded for this product and version goes straight to the failure
    // dialog without contacting the server.
    if (! EvalKeyFetcher.isEvalAllowed(getProductCode(), getProductVersion())) {
      evaluationFailed(null);
      return false;
    }
    try {
      // The fetch runs under a progress dialog with this panel as ParameterProvider, so
      // addParameters adds the series entry to the request.
      String evalKey= ProgressDialogs.runWithProgress(
              () -> {
            return EvalKeyFetcher.fetchAutoKey(getProductCode(), LicensePanel.this, 1);
          }, "Fetching evaluation key ...", SwingUtilities.getWindowAncestor(LicensePanel.this)
      );
      // A null or empty answer counts as failure, and so does the autoEvalFail property, which
      // forces the failure path even after a successful fetch.
      if (evalKey == null || evalKey.equals("") || Boolean.getBoolean(EvalKeyFetcher.AUTO_EVAL_FAIL_PROP)) {
        evaluationFailed(null);
        return false;
      } else {
        // The evaluated flag is stored before applyLicense, so it stays set even if the key is
        // then rejected. The key is applied as a single license named Evaluation with an empty
        // company, and isEvaluation is false, so its response code is checked.
        EvalKeyFetcher.markEvaluated(getProductCode(), getProductVersion());
        return applyLicense("Evaluation", "", evalKey, false, LicenseType.SINGLE);
      }
    } catch (Exception ex) {
      // Any exception from the fetch, including IOException, is passed on so the dialog shows its
      // message.
      evaluationFailed(ex);
      return false;
    }
  }
  
  private void evaluationFailed(Exception ex) {
    if (ex != null) {
      ex.printStackTrace();
    }
    // The dialog points to the product's trial page; afterwards the panel switches to license
    // entry so an emailed key can be pasted.
    String url= "https://www.vendor.example/download/" + getProductCode() + "/trial";
    EvaluationKeyDialog.show(SwingUtilities.getWindowAncestor(this), url, ex);
    modeSelector.select(PanelMode.LICENSE);
  }
  
  private boolean activateLicense() {
    // Empty fields count as an evaluation only when the subclass offers one. The key is tested
    // untrimmed, so a key of only spaces does not count as empty here.
    boolean isEvaluation= isEvalOffered() && 
            getDocumentText(nameDocument).length() == 0 &&
            getDocumentText(companyDocument).length() == 0 &&
            keyField.getText().length() == 0;
    // Evaluations skip input validation.
    if ( ! isEvaluation) {
      if (! validateInputs()) {
        return false;
      }
    }
    String licenseName= getDocumentText(nameDocument);
    String companyName= getDocumentText(companyDocument);
    String key;
    LicenseType licenseType= licenseTypeSelector.getSelected();
    switch (licenseType) {
      case SINGLE:
        key= getKey();
        break;
      case FLOATING:
        // Floating licenses are encoded as FLOAT: plus the host, the same form that loadLicense
        // parses back.
        key= "FLOAT:" + getFloatingHost();
        break;
      default:
        throw new RuntimeException(licenseType.toString());
    }
    return applyLicense(licenseName, companyName, key, isEvaluation, licenseType);
  }
  
  private boolean applyLicense(String licenseName, String companyName, String key, boolean isEvaluation, LicenseType licenseType) {
    License licenseInfo= getLicenseInfo();
    LicenseSupport.prepare();
    int responseCode;
    if (licenseType == LicenseType.FLOATING) {
      // Floating validation runs under a progress dialog. If it throws, the trace is printed and
      // false is returned without changing the status.
      try {
        responseCode= ProgressDialogs.runWithProgress(
                () ->
                licenseInfo.validate(key, licenseName, companyName),
                "Contacting the license server ...",
                SwingUtilities.getWindowAncestor(LicensePanel.this));
      } catch (Exception ex) {
        ex.printStackTrace();
        return false;
      }
    } else {
      responseCode= licenseInfo.validate(key, licenseName, companyName);
    }
    // Status mapping: -1 and non-negative codes count as valid, with -1 stored as 0, and any other
    // negative code is stored as -1. Examples: -3 stores -1, -1 stores 0, and 7 stores 7.
    if (responseCode < 0 && responseCode != -1) {
      licenseInfo.setStatus(-1);
    } else {
      licenseInfo.setStatus(Math.max(0, responseCode));
    }
    // An evaluation stores the entered values without looking at the response code.
    if (isEvaluation) {
      storeLicense(licenseName, companyName, key);
      return true;
    } else {
      // Each known failure code gets its own message or subclass hook. Focus then returns to the
      // key or host field, and nothing is stored.
      switch (responseCode) {
        case -11:
          showFloatingKeyWarning();
          focusKeyField();
          return false;
        case -10:
          onStatusMinus10();
          focusKeyField();
          return false;
        case -9:
          onStatusMinus9();
          focusKeyField();
          return false;
        case -8:
          onStatusMinus8();
          focusKeyField();
          return false;
        case -6:
          showError(LicenseSupport.getErrorMessage());
          focusKeyField();
          return false;
        case -5:
          showError("There was an error communicating with the license server.");
          focusKeyField();
          return false;
        case -4:
          showError("The license server is invalid.");
          focusKeyField();
          return false;
        case -3:
          onStatusMinus3();
          focusKeyField();
          return false;
        case -2:
          onStatusMinus2();
          focusKeyField();
          return false;
        default:
          // -1 and non-negative codes store the license; an unlisted negative code such as -7
          // throws.
          if (responseCode < 0 && responseCode != -1) {
            throw new RuntimeException("Unknown license status " + responseCode);
          } else {
            storeLicense(licenseName, companyName, key);
            return true;
          }
      }
    }
  }
  
  @Override
  public void addParameters(Map<String, String> parameters) {
    parameters.put("series", String.valueOf(getProductVersion()));
  }

  private void focusKeyField() {
    switch (licenseTypeSelector.getSelected()) {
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
  
  /**
   * Only updates the License object from getLicenseInfo; subclasses may override it.
   */
  protected void storeLicense(String licenseName, String companyName, String key) {
    License licenseInfo= getLicenseInfo();
    licenseInfo.setName(licenseName);
    licenseInfo.setCompany(companyName);
    licenseInfo.setKey(key);
  }

  protected void createComponents() {
    modeSelector= new RadioButtonGroup<>(PanelMode.values());
    // The evaluation button text includes the subclass's day count; for example, 30 gives
    // "Evaluate for 30 days".
    modeSelector.getButton(PanelMode.AUTO_EVAL).setText("Evaluate for " + getEvalDays() + " days");
    nameDocument= new PlainDocument();
    companyDocument= new PlainDocument();
    // Each license type gets its own field objects bound to the shared documents, since a Swing
    // component can have only one parent. Only the SINGLE fields get component names.
    for (LicenseType licenseType : LicenseType.values()) {
      JTextField nameField= new UndoableTextField(10);
      nameField.setDocument(nameDocument);
      JTextField companyField= new UndoableTextField(10);
      companyField.setDocument(companyDocument);
      if (licenseType == LicenseType.SINGLE) {
        nameField.setName("name");
        companyField.setName("company");
      }
      singleFields.put(licenseType, nameField);
      singleCompanyFields.put(licenseType, companyField);
    }
    keyField= new UndoableTextField(40);
    keyField.setName("key");
    floatingHostField= new UndoableTextField(10);
    floatingHostField.setName("floatingHost");
    pasteButton= new JButton("Paste From Clipboard");
    clearButton= new JButton("Clear");
    licenseTypeSelector= new RadioButtonGroup<>(LicenseType.values());
  }
    
  public abstract License getLicenseInfo();

  protected abstract void onStatusMinus2();

  protected abstract void onStatusMinus3();

  protected abstract void onStatusMinus8();

  protected abstract void onStatusMinus9();

  protected abstract void onStatusMinus10();

  protected abstract void showError(String message);

  protected abstract int getEvalDays();

  protected abstract String getProductCode();
  
  protected abstract int getProductVersion();

  /**
   * Shown for response code -11, when a key meant for the floating server is entered; subclasses
   * may override it.
   */
  protected void showFloatingKeyWarning() {
    FrameworkApplication.getInstance().showMessage( parentComponent,
      "License key for floating license server detected", 
      "The license key you have entered is intended for a floating license server\n" + 
      "Please consult your licensing email for download details of the floating license server.\n\n" +
      "If you already have an installation of the floating license server, please add this key\n" + 
      "to the file \"license.txt\" in your floating license server installation.", JOptionPane.ERROR_MESSAGE);
  }
  
  /**
   * Default false: empty fields are never taken as an evaluation, and the option is shown by
   * default only when no key is stored.
   */
  protected boolean isEvalOffered() {
    return false;
  }
  
  protected void buildLayout() {
    // A single growing column. With evaluation shown, content below the mode buttons is indented
    // by the license icon width plus a gap plus 2, so it lines up with the button text.
    setLayout(new MigLayout("insets 0", "[grow]"));
    String indent;
    if (evalAllowed) {
      indent= ", gapleft " + (LICENSE_ICON.getIconWidth() + Dimens.GAP + 2);
      add(new JLabel(EVAL_ICON), "split");
      add(modeSelector.getButton(PanelMode.AUTO_EVAL), "wrap");
      onExtraLayout(indent);
      add(decorateEval(new PlainTextArea("The evaluation is fully functional. An activation will be performed over the internet.")), "growx, wrap para" + indent);
      add(new JLabel(LICENSE_ICON), "split");
      add(modeSelector.getButton(PanelMode.LICENSE), "wrap");
      // With a key already stored, license mode is preselected instead of evaluation.
      if (! getLicenseInfo().getKey().isEmpty()) {
        modeSelector.select(PanelMode.LICENSE);
      }
    } else {
      indent= "";
      modeSelector.select(PanelMode.LICENSE);
    }
    // The license type buttons are added only when floating is supported, and they are enabled
    // only while license mode is selected.
    if (supportsFloating()) {
      add(decorateLicense(licenseTypeSelector.getButton(LicenseType.SINGLE)), "split" + indent);
      add(decorateLicense(licenseTypeSelector.getButton(LicenseType.FLOATING)), "wrap unrel");
    }
    cardLayout= new CardLayout();
    cardPanel= new JPanel(cardLayout);
    cardPanel.add(decorateAll(createSinglePanel()), SINGLE_CARD);
    cardPanel.add(decorateAll(createFloatingPanel()), FLOATING_CARD);
    // Starts on the single card. loadLicense then shows the card that matches the stored key, so
    // it must run after cardLayout exists.
    cardLayout.show(cardPanel, SINGLE_CARD);
    add(cardPanel, "grow, pushy" + indent);
    loadLicense();
  }
  
  protected void onExtraLayout(String indent) {
    
  }
  
  /**
   * Recursively binds the enabled state of every descendant to the license mode toggle, each
   * child's children before the child itself. Every child must be a JComponent, or the cast throws
   * ClassCastException.
   */
  private JComponent decorateAll(JComponent component) {
    int count= component.getComponentCount();
    for (int i= 0; i < count; i++) {
      JComponent child= (JComponent) component.getComponent(i);
      if (child.getComponentCount() > 0) {
        decorateAll(child);
      }
      decorateLicense(child);
    }
    return component;
  }

  private <T extends JComponent> T decorateLicense(T component) {
    return SwingLafUtils.bindEnabled(component, modeSelector.getToggle(PanelMode.LICENSE));
  }

  protected <T extends JComponent> T decorateEval(T component) {
    return SwingLafUtils.bindEnabled(component, modeSelector.getToggle(PanelMode.AUTO_EVAL));
  }

  private JPanel createSinglePanel() {
    // The row constraints put paragraph gaps after the company row and after the button row.
    JPanel panel= new JPanel(new MigLayout("insets 0, wmin 350px", "[][grow]", "[][]para[][]para[]"));
    panel.add(new JLabel("Name: "));
    panel.add(singleFields.get(LicenseType.SINGLE), "growx, wrap");
    panel.add(new JLabel("Company: "));
    panel.add(singleCompanyFields.get(LicenseType.SINGLE), "growx, wrap");
    panel.add(new JLabel("License key: "));
    panel.add(keyField, "growx, wrap");
    panel.add(createButtonRow(), "alignx 100%, span, wrap");
    PlainTextArea textArea= new PlainTextArea("If you have received the license key by e-mail, you can copy the entire e-mail "
        + "to the clipboard and use the \"Paste from clipboard\" button to extract the license key.");
    panel.add(textArea, "growx, span");
    return panel;
  }

  private JPanel createFloatingPanel() {
    JPanel panel= new JPanel(new MigLayout("insets 0, wrap", "[][grow][]"));
    addFieldRow(panel, "Name:", singleFields.get(LicenseType.FLOATING), false,
        "Any user name can be entered, unless the floating license server "
        + "has been configured to accept only certain user names.<br><br>"
        + "If you leave the text field empty, the login user name will "
        + "be used.");
    addFieldRow(panel, "Company:", singleCompanyFields.get(LicenseType.FLOATING), true,
        "<html>Any company name can be entered, "
        + "it will be displayed in the about dialog.");
    addFieldRow(panel, "License server:", floatingHostField, false,
        "Enter the host name or the IP address where the floating license "
        + "server has been installed.<br><br>If the license server has been started "
        + "with a non-default port (the default port is 11862), "
        + "that port has to be appended after the host name, for example <tt>hostname:1234</tt>."
        + "<br><br> Please make sure that no firewall blocks this port between your "
        + "computer to the license server.");
    addExtraRows(panel);
    return panel;
  }
  
  /**
   * Each row holds a label, a growing field and a help component; isParaRow adds a paragraph gap
   * after the row, and only the company row uses it.
   */
  private void addFieldRow(JPanel panel, String labelText, JTextField field, boolean isParaRow, String helpText) {
    panel.add(new JLabel(labelText));
    panel.add(field, "growx");
    panel.add(new ComponentGroup(helpText, field), isParaRow ? "wrap para" : "");
  }
  
  /**
   * Hook for subclasses to add rows below the server row of the floating card.
   */
  protected void addExtraRows(JPanel panel) {
    
  }

  protected boolean supportsFloating() {
    return true;
  }
  
  protected void registerListeners() {
    clearButton.addActionListener(this);
    pasteButton.addActionListener(this);
    // The panel itself handles clear, paste and license type changes in actionPerformed.
    licenseTypeSelector.addActionListener(this);
  }

  private Box createButtonRow() {
    Box buttonBar= Box.createHorizontalBox();
    buttonBar.add(pasteButton);
    buttonBar.add(clearButton);
    return buttonBar;
  }

  private boolean validateInputs() {
    // Checks run in the order name, key, host. Name and key are required only for single licenses
    // and the host only for floating ones, and the first empty field gets focus.
    if (licenseTypeSelector.isSelected(LicenseType.SINGLE) && getDocumentText(nameDocument).length() == 0) {
      showError("Please enter a name.");
      singleFields.get(licenseTypeSelector.getSelected()).requestFocus();
      return false;
    }
    if (licenseTypeSelector.isSelected(LicenseType.SINGLE) && getKey().length() == 0) {
      showError("Please enter a license key.");
      keyField.requestFocus();
      return false;
    } else if (licenseTypeSelector.isSelected(LicenseType.FLOATING) && getFloatingHost().length() == 0) {
      showError("Please enter a license server.");
      floatingHostField.requestFocus();
      return false;
    }
    return true;
  }

  /**
   * Reads the clipboard as plain text, line by line, and takes the key from the first line that
   * has one. An empty clipboard does nothing, and unreadable content reports that no key was
   * found.
   */
  private void pasteFromClipboard() {
    Clipboard systemClipboard= Toolkit.getDefaultToolkit().getSystemClipboard();
    Transferable data= systemClipboard.getContents(null);
    if (data != null) {
      try {
        Reader reader= DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(data);
        BufferedReader br= new BufferedReader(reader);
        String key= null;
        String line;
        while ((line= br.readLine()) != null) {
          key= extractKey(line);
          if (key != null) {
            break;
          }
        }
        if (key != null) {
          keyField.setText(key);
        } else {
          reportNoKeyFound();
        }
      } catch (UnsupportedFlavorException | IOException ex) {
        reportNoKeyFound();
      }
    }
  }
  
  private String extractKey(String line) {
    // Prefixes are tried in the order E-, T-, L-, A-, S-, so an E- later in the line is chosen
    // over a T- that appears earlier. The key ends before the next double quote, else before the
    // next space, else at the end of the line. Example: Key: "L-12-34" yields L-12-34.
    int startIndex= line.indexOf("E-");
    if (startIndex == -1) {
      startIndex= line.indexOf("T-");
    }
    if (startIndex == -1) {
      startIndex= line.indexOf("L-");
    }
    if (startIndex == -1) {
      startIndex= line.indexOf("A-");
    }
    if (startIndex == -1) {
      startIndex= line.indexOf("S-");
    }
    if (startIndex == -1) {
      return null;
    } else {
      int endIndex= line.indexOf('"', startIndex);
      if (endIndex == -1) {
        endIndex= line.indexOf(' ', startIndex);
      }
      if (endIndex == -1) {
        return line.substring(startIndex);
      } else {
        return line.substring(startIndex, endIndex);
      }
    }
  }
  
  private void reportNoKeyFound() {
    showError("No license key was found on the clipboard.");
  }
  
  public boolean confirmExit() {
    // Exit is allowed for status -1 or non-negative, the two kinds of status that applyLicense
    // records. Otherwise the user is asked whether to quit, and YES calls System.exit(1).
    int status= getLicenseInfo().getStatus();
    if (status == -1 || status >= 0) {
      return true;
    } else {
      if (FrameworkApplication.getInstance().showOptionDialog(LicensePanel.this,
              "Confirm exit",
              "No valid license has been entered. Would you like to quit the application?",
              YesNo.NO, YesNo.NO, JOptionPane.WARNING_MESSAGE) == YesNo.YES) {
        try {
          // Any Throwable from System.exit, such as a SecurityException, is ignored and false is
          // returned.
          System.exit(1);
        } catch (Throwable t) {
        }
        return false;
      } else {
        return false;
      }
    }
  }
  
  /**
   * Display labels come from toString; the text of the AUTO_EVAL button is replaced in
   * createComponents.
   */
  public enum PanelMode {
    AUTO_EVAL("Evaluate"),
    LICENSE("Enter license key");

    private String label;

    private PanelMode(String label) {
      this.label= label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * Each type names the card it shows, which actionPerformed uses to switch cards.
   */
  public enum LicenseType {
    SINGLE("Single or evaluation license", SINGLE_CARD),
    FLOATING("Floating license", FLOATING_CARD);

    private String label;
    private String cardName;

    private LicenseType(String label, String cardName) {
      this.label= label;
      this.cardName= cardName;
    }

    public String getCardName() {
      return cardName;
    }

    @Override
    public String toString() {
      return label;
    }
  }

}
