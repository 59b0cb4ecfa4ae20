/*
 * Runnable demo: opens a frame holding a ScrollPane over the 800 by 800 grid model, with numbered
 * row and column headers and green labelled panels in all four corners. The pane's preferred size
 * of 600 by 400 is smaller than the grid, so both axes need scrolling after packing. Closing the
 * frame disposes it, and the window listener then ends the process.
 */
package com.welneria.framework.gui.scroll;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ScrollDemo implements SwingConstants {

  private static final int CELL_WIDTH = 100;
  private static final int CELL_HEIGHT = 100;

  public static void main(String[] args) {
    JFrame frame;
    Container contentPane;

    frame = new JFrame();

    // Dispose rather than exit on close, so windowClosed fires and ExitOnCloseListener calls
    // System.exit.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setTitle("Virtual scroll pane");
    frame.addWindowListener(new ExitOnCloseListener());

    contentPane = frame.getContentPane();
    contentPane.setLayout(new BorderLayout());

    contentPane.add(createDemoPane(), BorderLayout.CENTER);

    // pack sizes the frame from the pane's preferred 600 by 400.
    frame.pack();
    frame.setVisible(true);
  }

  private static Component createDemoPane() {
    DemoContentModel demoModel;
    RowHeaderModel rowHeaderModel;
    ColumnHeaderModel columnHeaderModel;
    JComponent topLeft, topRight, bottomLeft, bottomRight;
    ScrollPane scrollPane;

    demoModel = new DemoContentModel();
    rowHeaderModel = new RowHeaderModel();
    columnHeaderModel = new ColumnHeaderModel();

    topLeft = createLabel(1, 2);
    topRight = createLabel(1, 4);
    bottomLeft = createLabel(3, 2);
    bottomRight = createLabel(3, 4);

    // The two trailing flags keep each bar pinned at its end when the pane is resized while
    // scrolled to the end.
    scrollPane = new ScrollPane(demoModel, rowHeaderModel, columnHeaderModel,
        topLeft, topRight, bottomLeft, bottomRight, true, true);

    scrollPane.setPreferredSize(new Dimension(600, 400));

    return scrollPane;
  }

  private static JComponent createLabel(int num1, int num2) {
    JPanel pane;

    pane = new JPanel(new BorderLayout());
    pane.setBackground(Color.GREEN);
    pane.add(new JLabel("" + num1 + " " + num2), BorderLayout.CENTER);

    return pane;
  }
}
