/*
 * Wraps one list row index as drag-and-drop data: the constructor boxes the index, and
 * getTransferData returns it for any flavor whose representation class is Integer and refuses all
 * other flavors.
 */
package com.zendeno.frontend.d.b.b.list;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class DragTransferable implements Transferable {

    /**
     * Only flavor advertised, but the support check compares just the representation class, so any
     * Integer-based flavor is accepted too.
     */
    public static final DataFlavor ROW_FLAVOR = new DataFlavor(Integer.class, "row");
    private static final DataFlavor[] FLAVORS = new DataFlavor[]{ROW_FLAVOR};

    private Integer row;

    public DragTransferable(int row) {
        this.row = Integer.valueOf(row);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.getRepresentationClass() == Integer.class) {
            return row;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.getRepresentationClass() == Integer.class;
    }
}
