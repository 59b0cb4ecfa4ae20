/*
 * A Composite that ignores the source pixels and writes the destination back in gray, with each
 * colour band set to the mean of the first three. It serves as its own context, so createContext
 * returns itself and dispose has nothing to free.
 */
package com.welneria.framework.gui.dialog;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class GrayscaleComposite implements Composite, CompositeContext {

	@Override
	public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
		return this;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
		int w = dstOut.getWidth();
		int h = dstOut.getHeight();
		int bands = src.getNumBands();

		int[] srcPixel = new int[bands];
		int[] dstPixel = new int[bands];

		for (int x = 0; w > x; ++x) {
			for (int y = 0; h > y; ++y) {
				dstIn.getPixel(x, y, dstPixel);
				// Plain average with integer division, e.g. (90+120+30)/3 = 80, and (1+1+2)/3 = 1.
				int gray = (dstPixel[0] + dstPixel[1] + dstPixel[2]) / 3;
				srcPixel[2] = gray;
				srcPixel[1] = gray;
				srcPixel[0] = gray;
				dstOut.setPixel(x, y, srcPixel);
			}
		}
	}

}
