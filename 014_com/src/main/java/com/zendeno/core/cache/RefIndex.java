/*
 * Keeps three int reference slots per index in a PagedIntFile row of 12 bytes, and exposes them
 * through one reusable Node2 cursor that nodeAt rebinds to the requested index. Slots store the
 * value plus one, so a stored 0 reads back as -1, the empty marker callers test for. visitAll
 * walks every index from 0 to getMaxIndex in order, handing the same cursor to the visitor and
 * reporting each rise in whole percent.
 */
package com.zendeno.core.cache;

import java.io.File;
import java.io.IOException;

public class RefIndex {
    private final PagedIntFile table;

    /**
     * Shared by every nodeAt call: a node kept across another nodeAt call moves to the new index,
     * so callers that hold on to it must use copy().
     */
    private final Node2 cursorNode = new Node2();   // for performance, keeping object creation to a minimum

    public RefIndex(int rows, File file) throws IOException {
        table = new PagedIntFile(rows, 3 * 4, file);
    }

    public void visitAll(RefVisitor visitor) throws IOException {
        int maxIndex = table.getMaxIndex();
        int lastPercent = 0;
        for (int i = 0; i <= maxIndex; i++) {
            visitor.visit(i, nodeAt(i));

            // With maxIndex 200, index 2 gives percent 1, so onProgress fires once per new whole
            // percent.
            int percent = i * 100 / maxIndex;
            if (percent > lastPercent) {
                visitor.onProgress(percent);
                lastPercent = percent;
            }
        }
    }

    public void close() {
        table.dispose();
    }

    public int size() {
        // Returns the highest valid index, one less than the row count.
        return table.getMaxIndex();
    }

    public Node2 nodeAt(int index) throws IOException {
        return cursorNode.bind(index);
    }

    public class Node2 implements Cloneable {
        private int index;

        private Node2 bind(int i) {
            index = i;
            return this;
        }

        public int getFirstRef() {
            // Offsets 0, 4 and 8 are byte positions within the 12-byte row; subtracting one undoes
            // the +1 added by the setters.
            return table.readValueUnchecked(index, 0) - 1;
        }

        public int getSecondRef() {
            return table.readValueUnchecked(index, 4) - 1;
        }
        
        public int getThirdRef() {
            return table.readValueUnchecked(index, 8) - 1;
        }

        public void setFirstRef(int ref) {
            table.writeValueUnchecked(index, 0, ref + 1);
        }
        
        public void setSecondRef(int ref) {
            table.writeValueUnchecked(index, 4, ref + 1);
        }

        public void setThirdRef(int ref) {
            table.writeValueUnchecked(index, 8, ref + 1);
        }

        public final Node2 copy() {
            return new Node2().bind(index);
        }

        public int getIndex() {
            return index;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }
    }

    public static abstract class RefVisitor {
        public abstract void visit(int index, RefIndex.Node2 node) throws IOException;
        public void onProgress(int p) {
            // nop
        }
    }
}
