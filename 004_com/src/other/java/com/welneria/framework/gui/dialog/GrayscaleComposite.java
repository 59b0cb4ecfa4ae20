/*
 * Composite that turns the destination area gray. Each pixel's first three bands are replaced by
 * their integer mean, so (30, 60, 90) becomes 60 in every band. The source raster supplies only
 * the band count.
 */
package com.welneria.framework.gui.dialog;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class GrayscaleComposite implements Composite, CompositeContext {

	public GrayscaleComposite() {}

	public CompositeContext createContext(ColorModel srcModel, ColorModel dstModel, RenderingHints hints) {
		// Holds no state, so the same object serves as its own context.
		return this;
	}

	public void dispose() { /* do nothing */ }

	public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
		int w = dstOut.getWidth();
		int h = dstOut.getHeight();
		int numBands = src.getNumBands();
		int[] dTmp = new int[numBands];
		int[] sTmp = new int[numBands];
		for(int x = 0; w > x; x++) {
			for (int y = 0; h > y; y++) {
				dstIn.getPixel(x, y, sTmp);
				int dot = (sTmp[0] + sTmp[1] + sTmp[2])/3;
				dTmp[2] = dot;
				dTmp[1] = dot;
				dTmp[0] = dot;
				dstOut.setPixel(x,y,dTmp);
			}
		}
	}
}
