package com.welneria.framework.gui;

import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog with an OK and a Cancel button. Users of this class need to implement
 * {#link createContent}.
 */
public abstract class OkCancelDialog extends AppDialog implements ActionListener {

  /**
   * Button spacing matches the check box width, so button gaps line up with check box indentation.
   */
  protected static final int buttonGap = SwingUtils.CHECK_BOX_WIDTH;
  /**
   * Client property key; any non-null value keeps the help button out of the button panel.
   */
  protected static final String HIDE_HELP_BUTTON_PROPERTY = "hideHelpButton";

  private JButton helpButton;
  private JButton okButton;
  private JButton cancelButton;
  private boolean confirmed;  // default = false
  /**
   * Package-visible so OkCancelDialogWindowListener can make onFirstActivated run only once.
   */
  boolean activatedOnce;

  private JComponent content;
  /**
   * True from setVisible(true) until first activation, while DialogResizeListener may reapply the
   * bounds; only set when isRememberBounds() is true.
   */
  boolean boundsPending;
  Rectangle initialBounds;
  private JToolBar toolBar;
  
  public OkCancelDialog(AppDialog owner) {
    super(owner);
  }
  
  public OkCancelDialog(AppFrame owner) {
    super(owner);
  }
  
  public OkCancelDialog(Frame owner) {
    super(owner);
  }

  protected abstract String getHelpKey();

  protected abstract String getDialogTitle2();

  protected abstract JComponent createContent();

  /**
   * All initialization and layout should occur in this method. Default
   * implementation calls the following sequence of methods:
   * <ol>
   * <li> beforeBuild();
   * <li> createButtons();
   * <li> layoutContent();
   * <li> addListeners();
   * <li> bindEscape();
   * <li> afterLayout();
   * </ol>
   * Subclasses can override this for more control.
   */
  protected void buildDialog() {
    beforeBuild();
    createButtons();
    layoutContent();
    addListeners();
    bindEscape();
    afterLayout();
  }

  public JComponent getContent() {
    return content;
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  @Override
	public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (src == cancelButton) {
      confirm();
    } else if (src == okButton) {
      cancel();
    }
  }

  @Override
	public void setVisible(boolean b) {
    if (b) {
      // Bounds are recomputed on every show, not only when the dialog is built.
      setBounds(computeBounds());

      // Remember the proposed bounds so the resize listener can apply them
      // again until the dialog has been activated
      if (isRememberBounds()) {
        boundsPending = true;
        // Stored as the reference size; the resize listener reapplies bounds only when they grow
        // beyond this.
        initialBounds = computeBounds();
      }
    }
    super.setVisible(b);
  }

  /**
   * Called before buttons are created and content is laid out. Does nothing by
   * default.
   */
  protected void beforeBuild() {
  }

  /** Creates the help button (only if getHelpKey() is not null) and the OK and
   * Cancel buttons.
   */
  protected void createButtons () {
    String helpKey = getHelpKey();
    if (helpKey != null){
      helpButton = AppFramework.getInstance().createButton(helpKey);
      helpButton.setName("help");
      // Keeps the help button out of the equal-width sizing used for the other buttons.
      helpButton.putClientProperty("buttonEqualize", Boolean.FALSE);
    }
    // Create okButton and cancelButton JButtons
    okButton = new JButton("OK");
    okButton.setName("ok");
    cancelButton = new JButton("Cancel");
    cancelButton.setName("cancel");
  }

  public JButton getPrimaryButton() {
    return okButton;
  }

  protected JButton getCancelButton() {
    return cancelButton;
  }
  public JButton getHelpButton(){
	  return this.helpButton;
  }

  /**
   * Calls createContent() and places it above the button panel. Also calls
   * pack(), setTitle(), and setDefaultCloseOperation() with
   * DO_NOTHING_ON_CLOSE, and makes the dialog modal.
   */
  protected void layoutContent() {
    // Set up body component
    content = createContent();
    // Hook runs before the content is placed in any panel.
    onContentCreated(content);

    // Set up full panel (okcancel buttons at bottom)
    JPanel fullPanel = new JPanel(new MigLayout(getLayoutConstraints(), "[grow]", "[grow][]"));
    fullPanel.add(content, "grow");

    JPanel panel2 = createButtonPanel();
    // The content row grows and the button row keeps its preferred height; gaptop 3 adds a small
    // gap above the buttons.
    fullPanel.add(panel2, "newline, gaptop 3, growx");
    JPanel extra = createExtraPanel();
    // An extra panel is stacked above the content and buttons; a null result leaves the layout
    // unchanged.
    if (extra != null)
      fullPanel = stackPanels(extra, fullPanel);

    // Wrap with tool bar if desired
    fullPanel = wrapWithToolBar(fullPanel);

    setContentPanel(fullPanel);
    // pack() must run before setBounds so computeBounds can start from the packed size; the
    // content pane is then sized and validated to match right away.
    pack();
    setBounds(computeBounds());
    getContentPane().setSize(getSize());
    getContentPane().validate();

    // Both listeners share boundsPending: the resize listener reapplies bounds until the
    // activation listener clears it.
    if (isRememberBounds()) {
      addWindowListener(new DialogActivationListener(this));
      getContentPane().addComponentListener(new DialogResizeListener(this));
    }

    setTitle(getDialogTitle2());
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    setModal(true);
    getRootPane().setDefaultButton(okButton);

    String helpKey = getHelpKey();
    if (helpKey != null)
      AppFramework.getInstance().setRootPaneTitle(getRootPane(), helpKey);
  }

  private JPanel stackPanels(JPanel northPanel, JPanel fullPanel) {
    // Row spec is "[]0[][grow]" with a separator and "[]0[grow]" without it; the second row exists
    // only while showSeparator() is true.
    JPanel toRet = new JPanel(new MigLayout("insets 0", "[grow, fill]", "[]0" +
        (showSeparator() ? "[]" : "") + "[grow]"));
    northPanel.setBackground(Color.white);
    toRet.add(northPanel, "wrap 0");
    if (showSeparator())
      toRet.add(new JSeparator(SwingConstants.HORIZONTAL), "wrap");
    toRet.add(fullPanel, "grow");
    return toRet;
  }

  /**
   * Whether to show a separator below the extra panel.
   */
  protected boolean showSeparator() {
    return true;
  }

  private String getLayoutConstraints() {
    // With a tool bar the top inset is 0 so the content sits directly below the tool bar.
    if (hasToolBar()) {
      return "insets 0 n n n";
    }
    if (useDialogInsets())
      return "insets dialog";
    return "";
  }

  /**
   * Whether to use the layout's dialog insets around the content.
   */
  protected boolean useDialogInsets() {
    return false;
  }

  protected JPanel createExtraPanel() {
    return null;
  }

  private JPanel wrapWithToolBar(JPanel toWrap) {
    if (!hasToolBar())
      return toWrap;
    ButtonBarBuilder builder = new ButtonBarBuilder(true);
    populateToolBar(builder);
    toolBar = new JToolBar(SwingConstants.HORIZONTAL);
    toolBar.setFloatable(false);
    for (AbstractButton button : builder.getButtons()) {
      // Buttons marked as spacers get a separator in front of them
      Object separatorHack = button.getClientProperty("spacer");
      if (separatorHack != null) {
        toolBar.addSeparator();
      }
      toolBar.add(button);
    }
    JPanel toRet = new JPanel(new BorderLayout());
    toRet.add(toolBar, BorderLayout.NORTH);
    toRet.add(toWrap, BorderLayout.CENTER);
    return toRet;
  }

  /**
   * Called when the tool bar is created. Does nothing by default.
   */
  protected void populateToolBar(ButtonBarBuilder builder) {
  }

  protected boolean hasToolBar() {
    return false;
  }

  protected JToolBar getToolBar() {
    return toolBar;
  }

  protected boolean isRememberBounds() {
    return false;
  }

  protected void onContentCreated(JComponent content) {
  }

  /**
   * Adds listeners to make the cancel and okay buttons do what you'd expect
   */
  protected void addListeners() {
    cancelButton.addActionListener(this);
    okButton.addActionListener(this);
    addWindowListener(new OkCancelDialogWindowListener(this));
  }

  protected void onWindowClosing() {
    confirm();
  }

  /**
   * Called when this dialog is activated for the first time. Does nothing by
   * default.
   */
  protected void onFirstActivated() {
  }

  /**
   * Binds the Escape key to the cancel button
   */
  protected void bindEscape() {
    // Escape on the content pane acts like pressing the cancel button.
    KeyBindings2.bindListener(1, cancelButton,
        (JComponent) getContentPane(), this, KeyEvent.VK_ESCAPE, 0);
  }

  /**
   * Called after the content has been laid out. Does nothing by default. Can be
   * used to modify the buttons.
   */
  protected void afterLayout() {
  }

  /**
   * Creates the panel with the OK and Cancel buttons
   */
  protected JPanel createButtonPanel() {
    JPanel buttonPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "[grow]", "[nogrid]"));
    if (helpButton != null
        && helpButton.getClientProperty(HIDE_HELP_BUTTON_PROPERTY) == null) {
      // The help button is tagged left and the other buttons ok and cancel, so MigLayout places
      // them in the platform button order; "sgy buttons" gives them one height.
      buttonPanel.add(helpButton, "tag left, h " + SwingUtils.BUTTON_HEIGHT + "!, sgy buttons");
    }
    addCustomButtons(buttonPanel);
    buttonPanel.add(okButton, "tag ok, sgy buttons");
    buttonPanel.add(cancelButton, "tag cancel, sgy buttons");
    return buttonPanel;
  }

  /**
   * Lets you add custom buttons before the OK Cancel pair. OVERRIDE
   */
  protected void addCustomButtons(JPanel buttonPanel) {
  }

  /**
   * Sets 'confirmed' to true and hides the dialog.
   */
  protected void confirm() {
    confirmed = true;
    setVisible(false);
  }

  /**
   * Sets 'confirmed' to false and hides the dialog.
   */
  protected void cancel() {
    confirmed = false;
    setVisible(false);
  }

  public void accept2() {
    confirm();
  }
}
