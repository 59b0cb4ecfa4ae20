/*
 * Transferable that offers only DropSupport's node flavor and returns its ItemData for it. This is
 * the flavor DragDropHandler checks when deciding whether to accept a drag.
 */
package app.layout3;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

final class ItemTransferable implements Transferable
{
    private final ItemData data;
    
    ItemTransferable(final ItemData data) {
        this.data = data;
    }
    
    @Override
    public Object getTransferData(final DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
        // Any other flavor raises UnsupportedFlavorException.
        if (dataFlavor == DropSupport.getNodeFlavor()) {
            return this.data;
        }
        throw new UnsupportedFlavorException(dataFlavor);
    }
    
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A new one-element array is built on each call.
        return new DataFlavor[] { DropSupport.getNodeFlavor() };
    }
    
    @Override
    public boolean isDataFlavorSupported(final DataFlavor dataFlavor) {
        return DropSupport.getNodeFlavor().equals(dataFlavor);
    }
}
