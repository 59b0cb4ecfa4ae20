/*
 * Non-modal dialog showing read-only, word-wrapped text in a scroll pane without a horizontal bar,
 * with a disabled hint label below it. showDetails posts a SetTextTask to the event queue, which
 * sets the text and scrolls back to the top. All three dialog buttons are hidden, and the default
 * size is 500 by 300.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.LayoutMode;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.EventQueue;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

public class DetailPanel extends ViewWrapper {

  public static final Icon windowIcon = FrontendUtil.loadImage("window_view_16.png");
  
  public DetailPanel(BaseFrame baseFrame) {
    super(baseFrame);
    
    // createContent adds scrollPane, so the text area and scroll pane are built before the view is
    // initialised.
    createTextArea();
    
    initView();
    
    configureDialog();
  }
  
  protected JComponent createContent() {
    JPanel content = new JPanel();
    // A single growing column: the first row, which holds the scroll pane, takes the extra height,
    // and the hint row below it keeps its preferred size.
    content.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow][]"));
    content.add(scrollPane, "grow");
    
    JLabel hint = new JLabel("This dialog is non-modal");
    hint.setEnabled(false);
    content.add(hint);
    
    return content;
  }

  protected String getTitle() {
    return DIALOG_ID;
  }
  
  protected String getDescription() {
    return "Details for Selected Element";
  }

  /**
   * Safe to call from any thread, since the text is only set later on the event dispatch thread.
   */
  public void showDetails(String details) {
    EventQueue.invokeLater(new SetTextTask(this, details));
  }
    
  final void scrollToTop() {
    // Scrolling a small rectangle at the origin into view brings the first lines back into sight
    // after new text is set.
    textArea.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
  }

  protected int getDefaultWidth() {
    return DEFAULT_WIDTH;
  }
  
  protected int getDefaultHeight() {
    return DEFAULT_HEIGHT;
  }


  protected String getWindowName() {
    return "DetailDialog";
  }

  protected LayoutMode getSizePolicy() {
    return LayoutMode.OFFSET;
  }

  
  private void createTextArea() {
    textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    scrollPane = new JScrollPane(textArea);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
  }

  private void configureDialog() {
    setModal(false);
    getPrimaryButton().setText("Close");
    getSecondaryButton().setVisible(false);
    // The primary, secondary and tertiary buttons all end up hidden.
    getPrimaryButton().setVisible(false);
    getTertiaryButton().setVisible(false);
    invalidateView();
    validateView();
  }
  
  private static final String DIALOG_ID = "zendeno.views.detailDialog";
  
  private static final int DEFAULT_WIDTH = 500;
  private static final int DEFAULT_HEIGHT = 300;
  private JScrollPane scrollPane;
  JTextArea textArea;
}
