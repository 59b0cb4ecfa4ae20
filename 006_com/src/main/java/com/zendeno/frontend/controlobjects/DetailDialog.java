/*
 * A read-only text dialog: a title label above a scrollable text area that wraps at word
 * boundaries. The constructor builds the components, sets up the view, and then reduces the
 * buttons to a single Close. Callers set the title and text afterwards, and setting the text
 * scrolls back to the top.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.frontend.export.ViewWrapper;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.EventQueue;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class DetailDialog extends ViewWrapper
{
  private static final int DIALOG_WIDTH = 600;
  private static final int DIALOG_HEIGHT = 400;
  private JLabel titleLabel;
  private JScrollPane scrollPane;
  JTextArea detailText;

  public DetailDialog(BaseFrame frame)
  {
    super(frame);
    // createComponents runs first because createContent reads the label and scroll pane it
    // assigns.
    createComponents();
    initView();
    configureButtons();
  }

  @Override
  protected JComponent createContent() {
    JPanel panel = new JPanel();
    // One growing column and two rows. The label sits in the first row and the scroll pane fills
    // the second, growing row.
    panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
    panel.add(this.titleLabel);
    panel.add(this.scrollPane, "grow");
    return panel;
  }

  @Override
  protected String getTitle() {
    return null;
  }

  @Override
  protected String getDescription() {
    return "Details for Selected Row";
  }

  public void setTitleText(String title)
  {
    // Appends a colon, so "Events" shows as "Events:".
    this.titleLabel.setText(title + ":");
  }

  public void setDetailText(String text) {
    this.detailText.setText(text);
    // The scroll is queued on the event thread, so it runs after the current event, once the new
    // text is in place.
    EventQueue.invokeLater(new ScrollToTopTask(this));
  }

  @Override
  protected int getDefaultWidth()
  {
    return 600;
  }

  @Override
  protected int getDefaultHeight()
  {
    return 400;
  }

  @Override
  protected String getWindowName()
  {
    return "NestedDetailDialog";
  }

  private void createComponents() {
    this.titleLabel = new JLabel();
    this.detailText = new JTextArea();
    this.detailText.setEditable(false);
    this.detailText.setLineWrap(true);
    this.detailText.setWrapStyleWord(true);
    this.scrollPane = new JScrollPane(this.detailText);
    this.scrollPane.setHorizontalScrollBarPolicy(31);
  }

  private void configureButtons() {
    getPrimaryButton().setText("Close");
    getSecondaryButton().setVisible(false);
    // Lays the view out again after the button changes.
    invalidateView();
    validateView();
  }
}
