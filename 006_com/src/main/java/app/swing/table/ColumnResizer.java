/*
 * Lets the user drag the border between the second and third columns of a TreeTable2 while the
 * first column keeps its width. Moving near the border sets the resize cursor and the hovering
 * flag. A press starts a drag, each drag moves the border within the columns' limits, and release
 * applies the drag or ends it. TreeTable2 reads the hovering flag to hold off selection changes.
 */
package app.swing.table;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.table.TableColumn;

final class ColumnResizer extends MouseAdapter implements MouseMotionListener {


    final TableColumn leftColumn;    // pinned
    final TableColumn middleColumn;  // grows or shrinks
    final TableColumn rightColumn;   // gets the freed-up space

    private final TreeTable2 table;
    private boolean hovering;
    private boolean pressed;

    private int dragX;
    private long pressTime;


    public ColumnResizer(TreeTable2 table) {
        this.table = table;
        leftColumn = table.getColumnModel().getColumn(0);
        middleColumn = table.getColumnModel().getColumn(1);
        rightColumn = table.getColumnModel().getColumn(2);
        hovering = false;
        pressed = false;
        // A negative dragX means no drag position yet, and applyDragWidths then only repaints.
        dragX = -1;
    }


    /**
     * Leaving the table resets the cursor only when no press is active, so a drag that strays
     * outside keeps its state.
     */
    public void mouseExited(MouseEvent e) {
        if (!isPressed()) {
            setResizeCursor(false);
            return;
        }
    }

    public void mousePressed(MouseEvent e) {
        if (isHovering() && isOnBoundary(e)) {
            if (!table.isEditing()) {
                onPress();
                return;
            }
            setResizeCursor(false);
        }
    }


    public void mouseReleased(MouseEvent e) {
        if (isPressed()) {
            onRelease();
            setResizeCursor(false);
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (!(isHovering() || isPressed())) {
            return;
        }
        int p = e.getPoint().x;
        // The border is accepted only between min and max, which come from the column width
        // limits. Maximums are capped at 100000 so that adding a width to an Integer.MAX_VALUE
        // maximum cannot overflow. Positions outside the range are ignored and the last accepted
        // dragX stays.
        int min = Math.max(leftColumn.getWidth() + middleColumn.getMinWidth(),
            table.getWidth() - (Math.min(100000, rightColumn.getMaxWidth())
                + leftColumn.getWidth()));
        int max = Math.min(leftColumn.getWidth() + Math.min(100000, middleColumn.getMaxWidth()),
            table.getWidth() - (rightColumn.getMinWidth() + leftColumn.getWidth()));
        if (p >= min && p <= max) {
            dragX = p;
            applyDragWidths();
        }
    }

    public void mouseMoved(MouseEvent e) {
        boolean boundary = !table.isEditing() && isOnBoundary(e);
        setResizeCursor(boundary);
    }


    public boolean isHovering() {
        return hovering;
    }


    public void setResizeCursor(boolean flag) {
        if (hovering != flag) {
            hovering = flag;
            if (hovering) {
                table.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            }
            else table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }


    public boolean isPressed() {
        return pressed;
    }


    public void cancelDrag() {
        pressed = false;
        setResizeCursor(false);
        table.repaint();
    }


    private void onPress() {
        pressed = true;
        pressTime = System.currentTimeMillis();
    }


    private void onRelease() {
        pressed = false;
        // A release within 400 ms of the press reapplies the last drag position. A longer hold
        // goes through cancelDrag, which resets only the flag and cursor and keeps the widths the
        // drags already set.
        if ((System.currentTimeMillis() - pressTime) < 400) {
            applyDragWidths();
        }
        else cancelDrag();
    }


    private boolean isOnBoundary(MouseEvent e) {
        int x = e.getPoint().x;
        return isNearBoundary(x);
    }


    private boolean isNearBoundary(int x) {
        int requiredX = leftColumn.getWidth() + middleColumn.getWidth();
        int tolerance = table.getIndentWidth();
        // Example: left width 20 and middle width 100 put the border at 120; with the 6-pixel
        // indent as tolerance, x from 115 to 119 counts, but 120 does not.
        return (x > requiredX - tolerance && x < requiredX);
    }


    private void applyDragWidths() {
        if (dragX < 0 || dragX > table.getWidth()) {
            table.repaint();
            return;
        }
        // Example: left 20, table width 400 and dragX 150 give middle 130 and right 250, so the
        // three widths sum to the table width.
        int middleWidth = dragX - leftColumn.getWidth();
        int rightWidth = table.getWidth() - dragX;
        synchronized (table.getTreeLock()) {
            middleColumn.setWidth(middleWidth);
            middleColumn.setPreferredWidth(middleWidth);
            rightColumn.setWidth(rightWidth);
            rightColumn.setPreferredWidth(rightWidth);
        }
        table.repaint();
    }


}
