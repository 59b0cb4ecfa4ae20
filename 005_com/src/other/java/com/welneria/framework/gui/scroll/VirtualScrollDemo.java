/*
 * Opens a window that shows an 800×800 grid in a ScrollPanel. DemoModel paints 100-pixel cells
 * labelled with their (column,row) coordinates, and two header painters with a 30×30 corner size
 * draw the row and column numbers. Four green labelled panels are passed as the remaining
 * components. Every painter derives its cell range from the graphics clip, so only the area being
 * repainted is drawn. Closing the window disposes it, and the close listener then exits the JVM.
 */
package com.welneria.framework.gui.scroll;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class VirtualScrollDemo implements SwingConstants {
    private static final int CELL_WIDTH = 100;
    private static final int CELL_HEIGHT = 100;

    public static void main(String[] args) {
        JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.setTitle("Virtual scroll pane");
        // With DISPOSE_ON_CLOSE the window is disposed, which fires windowClosed, and that ends
        // the process.
        f.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                System.exit(0);
            }
        });
        Container cp = f.getContentPane();
        cp.setLayout(new BorderLayout());

        cp.add(createDemoPane(), BorderLayout.CENTER);

        f.pack();
        f.setVisible(true);
    }

    private static Component createDemoPane() {
        // Create the components.
        PreferredSizeSource rowHead = new RowHeaderPainter();
        PreferredSizeSource colHead = new ColumnHeaderPainter();

        JComponent c12 = createLabelPanel(1, 2);
        JComponent c14 = createLabelPanel(1, 4);
        JComponent c32 = createLabelPanel(3, 2);
        JComponent c34 = createLabelPanel(3, 4);

        Paintable model = new DemoModel();
        ScrollPanel scrollPane = new ScrollPanel(model, rowHead, colHead, c12, c14, c32, c34, true, true);
        // The preferred size is smaller than the model's 800×800 view size.
        scrollPane.setPreferredSize(new Dimension(600, 400));
        return scrollPane;
    }

    private static JComponent createLabelPanel(int column, int row) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.GREEN);
        panel.add(new JLabel(column + " " + row), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Paints grid lines and the coordinates of each cell.
     */
    private static class DemoModel implements Paintable {

        /**
         * getViewSize returns this same object, and ScrollViewport.setBounds writes into the
         * returned Dimension when a fit flag is set; both flags are false here, so the size stays
         * 800×800.
         */
        private Dimension size;

        private DemoModel() {
            size = new Dimension(800, 800);
        }

        @Override
        public Dimension getViewSize() {
            return size;
        }

        @Override
        public int getUnitIncrement(int orientation) {
            // need to not hardcode this
            return 20;
        }

        @Override
        public int getBlockIncrement(int orientation) {
            // should not hard code, generally speaking, should be smaller than page size
            return 200;
        }

        @Override
        public boolean isFitWidth() {
            return false;
        }

        @Override
        public boolean isFitHeight() {
            return false;
        }

        @Override
        public void paint(CachedView view, Graphics2D g) {
            Rectangle clip = g.getClipBounds();
            g.setColor(Color.WHITE);
            g.fill(clip);
            g.setColor(Color.BLACK);
            // Cell range from the clip: with clip x 250 and width 300, startX is 2 and endX is 2 +
            // 3 + 2 = 7, so lines from 200 to 600 cover partial cells at both ends of 250..550.
            int startX = clip.x / CELL_WIDTH;
            int startY = clip.y / CELL_HEIGHT;
            int endX = startX + clip.width / CELL_WIDTH + 2;
            int endY = startY + clip.height / CELL_HEIGHT + 2;
            // Vertical lines span only the clip's height, and horizontal lines span only its
            // width.
            int y = clip.y;
            int y2 = clip.y + clip.height;
            for (int x = startX; x < endX; x++) {
                int lx = x * CELL_WIDTH;
                g.drawLine(lx, y, lx, y2);
            }
            int x = clip.x;
            int x2 = clip.x + clip.width;
            for (int ly = startY; ly < endY; ly++) {
                y = ly * CELL_HEIGHT;
                g.drawLine(x, y, x2, y);
            }
            for (int column = startX; column < endX; column++) {
                for (int row = startY; row < endY; row++) {
                    String s = "(" + column + "," + row + ")";
                    Rectangle2D bounds = g.getFontMetrics().getStringBounds(s, g);
                    // Text is offset inside the cell by half the spare space; a label 30 wide in a
                    // 100-wide cell starts 35 pixels in, and y uses the text height the same way
                    // as the baseline.
                    g.drawString(s, (int) (column * CELL_WIDTH + (CELL_WIDTH - bounds.getWidth()) / 2), (int) (row * CELL_HEIGHT + (CELL_HEIGHT - bounds.getHeight()) / 2));
                }
            }
        }

        @Override
        public void track(int viewWidth, int viewHeight) {
            // ScrollViewport.setBounds calls this only when a fit flag is true, and both are false
            // here.
            System.out.println("track " + viewWidth + ", " + viewHeight);
        }
    }

    /**
     * Paints row header numbers vertically.
     */
    private static class RowHeaderPainter implements PreferredSizeSource {
        @Override
        public void paint(CachedView view, Graphics2D g) {
            Rectangle clip = g.getClipBounds();
            g.setColor(Color.GRAY);
            g.fill(clip);
            g.setColor(Color.WHITE);
            // Only the vertical clip range matters; each row number is centred across the header
            // view's width.
            int startY = clip.y / CELL_HEIGHT;
            int endY = startY + clip.height / CELL_HEIGHT + 2;
            for (int row = startY; row < endY; row++) {
                String s = String.valueOf(row);
                Rectangle2D bounds = g.getFontMetrics().getStringBounds(s, g);
                g.drawString(s, (int) ((view.getWidth() - bounds.getWidth()) / 2), (int) (row * CELL_HEIGHT +
                        (CELL_HEIGHT - bounds.getHeight()) / 2));
            }
        }

        @Override
        public Dimension getCornerSize() {
            // This 30×30 size becomes the preferred size of any SizedScrollComponent built on this
            // painter.
            return new Dimension(30, 30);
        }
    }

    /**
     * Paints column headers horizontally.
     */
    private static class ColumnHeaderPainter implements PreferredSizeSource {
        @Override
        public void paint(CachedView view, Graphics2D g) {
            Rectangle clip = g.getClipBounds();
            g.setColor(Color.GRAY);
            g.fill(clip);
            g.setColor(Color.WHITE);
            int startX = clip.x / CELL_WIDTH;
            int endX = startX + clip.width / CELL_WIDTH + 2;
            for (int column = startX; column < endX; column++) {
                String s = String.valueOf(column);
                Rectangle2D bounds = g.getFontMetrics().getStringBounds(s, g);
                // The baseline is the view height minus half the spare height, minus 1; a height
                // of 30 and text 16 high give 30 - 7 - 1 = 22.
                g.drawString(s, (int) (column * CELL_WIDTH + (CELL_WIDTH - bounds.getWidth()) / 2), (int) (view.getHeight() - (view.getHeight() - bounds.getHeight()) / 2) -
                        1);
            }
        }

        @Override
        public Dimension getCornerSize() {
            return new Dimension(30, 30);
        }
    }
}
