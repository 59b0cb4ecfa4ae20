/*
 * Merges the slices of one SegmentView into another, with a byte mode choosing where the source
 * lines up against the destination and whether its nodes go after or before the nodes already in
 * each destination slice. align turns the mode into a starting offset and an order flag. placeRows
 * then inserts empty slices at the front for a negative offset and walks the source slices,
 * appending empty slices to the destination until the target index exists, then copying nodes
 * across. The destination is changed in place and the source is only read.
 */
package app.curve.segment;

import app.layout.Diagram;
import app.linked.ChainList;
import app.linked.ListCell;
import app.linked.Node3;

public class ColumnAligner implements NodeSize {

    public static final byte ALIGN_TOP = (byte) 0;

    public static final byte ALIGN_BOTTOM = (byte) 1;

    public static final byte ALIGN_LEFT = (byte) 18;

    public static final byte ALIGN_CENTER = (byte) 34;

    public static final byte ALIGN_RIGHT = (byte) 66;

    public static final byte ALIGN_LEFT_FLAG = (byte) 19;

    public static final byte ALIGN_CENTER_FLAG = (byte) 35;

    public static final byte ALIGN_RIGHT_FLAG = (byte) 67;

    private static final byte MASK_LOW = (byte) 3;

    private static final byte FLAG_NONE = (byte) 0;

    private static final byte FLAG_ONE = (byte) 1;

    private static final byte FLAG_TWO = (byte) 2;

    private static final byte MASK_TWO_BITS = (byte) 3;

    private static final byte FLAG_EIGHT = (byte) 8;

    private static final byte FLAG_SIXTEEN = (byte) 16;

    private static final byte FLAG_THIRTY_TWO = (byte) 32;

    private static final byte FLAG_SIXTY_FOUR = (byte) 64;

    private static final byte MASK_ALL = (byte) 120;

    /**
     * align reads this through getMode on every call, so setMode affects later calls; a value
     * outside the eight ALIGN_ constants falls to the default case.
     */
    private byte mode;

    // Creates a ColumnAligner with the default mode.
    public ColumnAligner() {
        // The default 18 equals ALIGN_LEFT, so source slice 0 meets destination slice 0 and nodes
        // are appended.
        this((byte) 18);
    }

    // Creates a ColumnAligner with the given mode.
    public ColumnAligner(byte mode) {
        this.mode = mode;
    }

    // Returns the mode.
    public byte getMode() {
        return (mode);
    }

    // Sets the mode.
    public void setMode(byte newValue) {
        mode = newValue;
    }

    // Aligns the source layout columns with the destination layout columns.
    public void align(Diagram diagram, ElementLookup lookup, SegmentView source, SegmentView destination) {
        // The low two bits are 3 only for the *_FLAG modes 19, 35 and 67, so those modes put nodes
        // in front while 18, 34 and 66 append them; ALIGN_TOP, ALIGN_BOTTOM and the default pass
        // true directly.
        boolean header = (getMode() & MASK_TWO_BITS) != MASK_LOW;
        switch (getMode()) {
            case ALIGN_TOP:
                // An offset equal to the destination size puts every source slice after the
                // existing ones, each as a slice newly added by placeRows.
                placeRows(source, destination, destination.size(), true);
                if (FixedGroupingState.flag) {
                    return;
                }
                break;
            case ALIGN_BOTTOM:
                // An offset of -source.size() makes placeRows insert that many empty slices at the
                // front, so source slice i lands in new slice i, ahead of the old content.
                placeRows(source, destination, -source.size(), true);
                if (FixedGroupingState.flag) {
                    return;
                }
                break;
            case ALIGN_LEFT:
                placeRows(source, destination, 0, header);
                if (FixedGroupingState.flag) {
                    return;
                }
                break;
            case ALIGN_LEFT_FLAG:
                placeRows(source, destination, 0, header);
                if (FixedGroupingState.flag) {
                    return;
                }
                break;
            case ALIGN_CENTER:
                // The offset is the size difference, so the last source slice meets the last
                // destination slice: with 5 destination and 3 source slices, the sources go to 2,
                // 3 and 4.
                placeRows(source, destination, destination.size() - source.size(), header);
                if (FixedGroupingState.flag) {
                    return;
                }
                break;
            case ALIGN_CENTER_FLAG:
                placeRows(source, destination, destination.size() - source.size(), header);
                if (FixedGroupingState.flag) {
                    return;
                }
                break;
            case ALIGN_RIGHT:
                // The offset is half the size difference, rounded toward zero: with 5 destination
                // and 3 source slices, the sources go to 1, 2 and 3.
                placeRows(source, destination, (destination.size() - source.size()) / 2, header);
                if (FixedGroupingState.flag) {
                    return;
                }
                break;
            case ALIGN_RIGHT_FLAG:
                placeRows(source, destination, (destination.size() - source.size()) / 2, header);
                if (FixedGroupingState.flag) {
                    return;
                }
                break;
            default:
                placeRows(source, destination, destination.size(), true);
                if (FixedGroupingState.flag) {
                    return;
                }
                break;
        }

    }

    /**
     * Copies each source slice's nodes into destination slice row + offset; useCenter true appends
     * them after the existing nodes, and false puts them, in their own order, before the existing
     * nodes.
     */
    private void placeRows(SegmentView source, SegmentView destination, int offset, boolean useCenter) {
        int shift = offset;
        int index = 0;
        do {
            // For a negative offset, each pass inserts one empty slice at index 0 and raises shift
            // by one until shift is 0; with offset -2, the empties made from source slices 0 and 1
            // end up in the order 1, 0.
            if (!((shift < 0))) {
                break;
            }
            destination.insertAt(source.get(index).createEmpty(), 0);
            index++;
            shift++;
            if (FixedGroupingState.flag) {
                continue;
            }
        } while (!FixedGroupingState.flag);
        int row = 0;
        do {
            if (!((row < source.size()))) {
                return;
            }
            LayerInfo srcSlice = source.get(row);
            int targetIndex = row + shift;
            do {
                // If targetIndex is past the end, the else branch appends one empty slice and
                // leaves without advancing row, so the outer loop retries this row until the
                // destination is long enough.
                if (!((destination.size() <= targetIndex))) {
                    LayerInfo dstSlice = destination.get(targetIndex);
                    if ((useCenter)) {
                        // Appends the source nodes in order.
                        ListCell cell = srcSlice.getNodes().firstNode();
                        do {
                            if (!((cell != null))) {
                                break;
                            }
                            dstSlice.addNode((Node3) cell.getValue());
                            cell = cell.getNext();
                            if (FixedGroupingState.flag) {
                                continue;
                            }
                        } while (!FixedGroupingState.flag);
                        row++;
                    } else {
                        // Prepends the source nodes, walking them from last to first.
                        ChainList dstList = dstSlice.getNodes();
                        ListCell cell = srcSlice.getNodes().lastNode();
                        do {
                            if (!((cell != null))) {
                                row++;
                                if (FixedGroupingState.flag) {
                                    return;
                                }
                                break;
                            }
                            // Each node is added, then the list's last cell, taken as the node
                            // just added, is moved to the front; walking the source from last to
                            // first keeps its order: source [a,b] into [x] gives [b,x], then
                            // [a,b,x].
                            dstSlice.addNode((Node3) cell.getValue());
                            ListCell node = dstList.lastNode();
                            dstList.unlinkNode(node);
                            dstList.linkFirst(node);
                            cell = cell.getPrev();
                            if (FixedGroupingState.flag) {
                                continue;
                            }
                        } while (!FixedGroupingState.flag);
                    }
                } else {
                    destination.insertAt(srcSlice.createEmpty(), destination.size());
                    if (FixedGroupingState.flag) {
                        continue;
                    }
                }
                break;
            } while (!FixedGroupingState.flag);
            if (FixedGroupingState.flag) {
                return;
            }
        } while (!FixedGroupingState.flag);
    }
}
