/*
 * Presents a dialog saying that the automatic evaluation key could not be obtained, with the
 * failure's message when there is one, and offers the trial web page URL as a button that opens it
 * in a browser. The static show method builds the dialog, makes it visible and disposes it once
 * setVisible returns. The base dialog's hooks supply the title, content, width and buttons. The
 * cancel button is hidden, and an extra button copies the URL to the system clipboard.
 */
package com.welneria.framework.license;

import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.IconLoader;
import com.install4j.api.Util;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Shown when the fetching of the automatic evaluation key fails
 */
public class EvaluationKeyDialog extends AbstractDialog {

  private static final Icon INFO_ICON= IconLoader.getIcon("info_48.png");
  
  /**
   * Cause of the failure; may be null, in which case the content has no error line.
   */
  private Exception error;

  private String url;

  private JButton copyButton;

  private EvaluationKeyDialog(Window owner, String url, Exception ex) {
    super(owner);
    this.error= ex;
    this.url= url;
    initialize2();
  }
  
  public static void show(Window owner, String url, Exception ex) {
    EvaluationKeyDialog dialog= new EvaluationKeyDialog(owner, url, ex);
    dialog.setVisible(true);
    dialog.dispose();
  }

  @Override
  protected String getDialogTitle() {
    return "Evaluation Key";
  }

  @Override
  protected JComponent createContent() {
    JPanel p= new JPanel(new MigLayout("insets 0, wrap",
            "[]para[grow]"));
    StringBuilder buf= new StringBuilder();
    // With an error, its message is put in bold and followed by a blank line; getMessage() is
    // inserted into the HTML as it is.
    if (error != null) {
      buf.append("<b>An error has occurred:&nbsp;&nbsp;</b>");
      buf.append(error.getMessage());
      buf.append("<br><br>");
    }
    buf.append("The automatic evaluation key could not be acquired. Please visit the web page");
    // The icon spans every row of the first column, so later components use skip to stay in the
    // text column.
    p.add(new JLabel(INFO_ICON), "aligny top, spany");
    p.add(new HtmlTextPane(buf.toString()), "gaptop unrel, growx, wrap para");
    p.add(new ActionButton(url, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          // Opens the URL through the installer runtime's helper; a malformed URL only prints a
          // stack trace and nothing is opened.
          Util.showUrl(new URL(url));
        } catch (MalformedURLException ex) {
          ex.printStackTrace();
        }
      }
    }), "skip, alignx 50%, wrap para");
    p.add(new HtmlTextPane("An evaluation key will then be sent by email and you can paste it to the license dialog."), "skip, growx");
    return p;
  }

  @Override
  protected int getBaseWidth() {
    return 450;
  }

  @Override
  protected int getBaseHeight() {
    return -1;
  }

  @Override
  protected void createButtons() {
    super.createButtons();
    // Hides the inherited cancel button. copyButton is created here because addListeners and
    // addExtraButtons dereference it.
    getCancelButton().setVisible(false);
    copyButton= new JButton("Copy URL To Clipboard");
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    copyButton.addActionListener((ActionEvent e) ->         {
        // The same StringSelection serves as both the clipboard contents and its ownership
        // listener.
        StringSelection data= new StringSelection(url);
        Toolkit.getDefaultToolkit().getSystemClipboard().
        setContents(data, data);
        FrameworkApplication.getInstance().showMessage(copyButton,
            "The URL was copied to the clipboard.", null, 
            JOptionPane.INFORMATION_MESSAGE);

      });
  }

  @Override
  protected void addExtraButtons(JPanel panel) {
    super.addExtraButtons(panel);
    // Placed with the ok tag and in the same size group as the other dialog buttons.
    panel.add(copyButton, "tag ok, sgy buttons");
  }
}
