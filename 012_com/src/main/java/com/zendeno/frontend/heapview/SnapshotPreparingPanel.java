package com.zendeno.frontend.heapview;

import com.app.ui.ProgressDialog2;
import com.zendeno.frontend.heapwalker.HeapWalkerPage;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;

/**
 * A page that is shown while the heap snapshot is being prepared.
 */
public class SnapshotPreparingPanel extends HeapWalkerPage {

  private JLabel statusLabel;

  /**
   * Create the page.
   * @param controller the heap walker controller
   */
  public SnapshotPreparingPanel(HeapWalkerView controller) {
    super(controller);
    createStatusLabel();
    buildLayout();
    addVisibilityListener();
  }

  /**
   * Creates the status label.
   */
  private void createStatusLabel() {
    statusLabel = new JLabel();
  }

  /**
   * Lays out the status label together with a message.
   */
  private void buildLayout() {
    setLayout(new FlowLayout(FlowLayout.LEFT));
    add(statusLabel);
    add(new JLabel(" Preparing heap snapshot"));
  }

  /**
   * Adds a visibility listener that shows the progress icon while the panel is visible and
   * removes it when the panel is hidden.
   */
  private void addVisibilityListener() {
    // The progress icon is set only while the page is shown, and cleared when it is hidden, so it
    // is not shown on a hidden page.
    addComponentListener(new ComponentAdapter() {
      public void componentShown(ComponentEvent e) {
        // Until the first componentShown event the label has no icon.
        statusLabel.setIcon(ProgressDialog2.PROGRESS_ICON);
      }

      public void componentHidden(ComponentEvent e) {
        statusLabel.setIcon(null);
      }
    });
  }
}
