/*
 * Transferable that offers a single flavor, DropSupport's edge flavor, and hands out its
 * ElementData for that flavor.
 */
package app.layout3;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

final class ElementTransferable implements Transferable
{
    private final ElementData data;
    
    ElementTransferable(final ElementData data) {
        this.data = data;
    }
    
    @Override
    public Object getTransferData(final DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
        // Any other flavor raises UnsupportedFlavorException instead of returning data.
        if (dataFlavor == DropSupport.getEdgeFlavor()) {
            return this.data;
        }
        throw new UnsupportedFlavorException(dataFlavor);
    }
    
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A new one-element array is built on each call.
        return new DataFlavor[] { DropSupport.getEdgeFlavor() };
    }
    
    @Override
    public boolean isDataFlavorSupported(final DataFlavor dataFlavor) {
        return DropSupport.getEdgeFlavor().equals(dataFlavor);
    }
}
