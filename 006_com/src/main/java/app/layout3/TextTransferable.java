/*
 * Transferable that offers only the flavor from DropSupport.getDataFlavor and returns its TextData
 * for that flavor.
 */
package app.layout3;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

final class TextTransferable implements Transferable
{
    private TextData data;
    
    TextTransferable(final TextData data) {
        this.data = data;
    }
    
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A new one-element array is built on each call.
        return new DataFlavor[] { DropSupport.getDataFlavor() };
    }
    
    @Override
    public boolean isDataFlavorSupported(final DataFlavor dataFlavor) {
        return DropSupport.getDataFlavor().equals(dataFlavor);
    }
    
    @Override
    public Object getTransferData(final DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
        // Any other flavor raises UnsupportedFlavorException rather than returning null.
        if (dataFlavor == DropSupport.getDataFlavor()) {
            return this.data;
        }
        throw new UnsupportedFlavorException(dataFlavor);
    }
}
