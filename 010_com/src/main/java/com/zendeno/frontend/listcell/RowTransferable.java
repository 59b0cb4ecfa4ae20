/*
 * A drag-and-drop Transferable that carries one row index as an Integer. It offers only
 * ROW_FLAVOR, and getTransferDataFlavors returns the same shared array on every call.
 */
package com.zendeno.frontend.listcell;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class RowTransferable implements Transferable {
  public static final DataFlavor ROW_FLAVOR = new DataFlavor(Integer.class, "row");
  private static final DataFlavor[] FLAVORS = new DataFlavor[] { ROW_FLAVOR };

  private Integer row;

  public RowTransferable(int row) {
    this.row = row;
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    // Accepts any flavor whose representation class is Integer, not just ROW_FLAVOR; any other
    // flavor throws UnsupportedFlavorException.
    if(flavor.getRepresentationClass() != Integer.class) {
      throw new UnsupportedFlavorException(flavor);
    }
    return row;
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
