/*
 * Reduces an image to an indexed 8-bit image of at most 256 colours, plus a per-row bitmask of
 * transparent pixels. The constructor runs the whole pipeline once. It fixes black and white
 * slots, flattens each pixel to a colour key, and picks palette colours by repeated
 * farthest-colour selection or borrows a parent's palette. It then maps the leftover colours to
 * their nearest slot, moves each chosen slot to the mean of its members, and renders. colorMap,
 * keyed by distinct colour, carries slot assignments between the steps, and the source image's
 * pixels are rewritten in place.
 */
package com.welneria.framework.image;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Map;

public class PaletteQuantizer {
	public static final int MAX_COLORS = 256;
	public static final int BITS_PER_PIXEL = 8;

	private static final int ALPHA_CUTOFF = 80;
	private static final Integer UNASSIGNED = -1;
	private static final Integer TRANSPARENT_INDEX = 0;
	private static final int DEFAULT_MATTE = 0xb0b0b0;

	private BufferedImage source;
	private PaletteQuantizer parent;
	private boolean hasAlpha;
	private int paletteSize;
	private byte[] reds;
	private byte[] greens;
	private byte[] blues;
	private Map<Integer, Integer> colorMap;
	private BufferedImage result;
	private byte[][] packedRows;
	private int matte;

	public PaletteQuantizer(BufferedImage source, PaletteQuantizer parent) {
		this(source, parent, DEFAULT_MATTE);
	}

	public PaletteQuantizer(
			BufferedImage source, PaletteQuantizer parent, int matte) {
		this.colorMap = new HashMap<Integer, Integer>();
		this.source = source;
		this.parent = parent;
		this.matte = matte;
		process();
	}

	public BufferedImage getResult() {
		return result;
	}

	public byte[][] getPackedRows() {
		return packedRows;
	}

	private void process() {
		initPalette();
		mapPixels();
		buildPalette();
		assignNearest();
		computeCentroids();
		result = renderIndexed();
	}

	/*
	 * Slot 0 is black (also the transparent index), slot 1 is white.
	 */
	private void initPalette() {
		hasAlpha = source.getColorModel().hasAlpha();
		reds = new byte[MAX_COLORS];
		greens = new byte[MAX_COLORS];
		blues = new byte[MAX_COLORS];
		reds[0] = 0;
		greens[0] = 0;
		blues[0] = 0;
		reds[1] = (byte) 0xff;
		greens[1] = (byte) 0xff;
		blues[1] = (byte) 0xff;
		paletteSize = 2;
	}

	private void mapPixels() {
		int rows = source.getHeight();
		int cols = source.getWidth();
		for (int y = rows - 1; y >= 0; y--) {
			for (int x = 0; x < cols; x++) {
				int pixel = source.getRGB(x, y);
				boolean transparent = false;
				Integer key;
				if (hasAlpha) {
					int alpha = (pixel >> 24) & 0xff;
					// Pixels with alpha below 80 count as transparent, and alpha from 80 to 254 is
					// blended over the matte so that the key is opaque.
					transparent = (alpha < ALPHA_CUTOFF);
					if (!transparent && alpha < 255)
						pixel = blend(pixel, matte, alpha);
				}
				if (transparent) {
					// All transparent pixels share key 0, which is distinct from opaque black
					// 0xff000000, and both map to slot 0.
					key = 0x000000;
					colorMap.put(key, TRANSPARENT_INDEX);
				}else{
					key = (0xff000000 | pixel);
					colorMap.put(key, UNASSIGNED);
				}
				// Writing the key back means renderIndexed later reads the flattened colour, not
				// the original pixel.
				source.setRGB(x, y, key);
			}
		}
		colorMap.put(0xff000000, 0);
		colorMap.put(0xffffffff, 1);
	}

	private void buildPalette() {
		// With a parent and a width of at least 48, the parent's palette array objects are used
		// directly, not copies.
		if (source.getWidth() >= 48 && parent != null) {
			reds = parent.reds;
			greens = parent.greens;
			blues = parent.blues;
			paletteSize = parent.paletteSize;
			return;
		}
		while (paletteSize < MAX_COLORS) {
			int maxMin = -1;
			int sum = -1;
			int maxMinImp = 0;
			// Each round picks the unassigned colour that lies farthest from its nearest palette
			// entry, and breaks ties by the larger total distance to all entries.
			for (Map.Entry<Integer, Integer> entry : colorMap.entrySet()) {
				if (entry.getValue() == UNASSIGNED) {
					int argb = entry.getKey();
					int r = (argb >> 16) & 0xff;
					int g = (argb >> 8) & 0xff;
					int b = argb & 0xff;
					int min = Integer.MAX_VALUE;
					int s = 0;
					for (int i = 0; i < paletteSize; i++) {

						/*
						 * Squared distance in RGB space.
						 */
						int dr = r - (reds[i] & 0xff);
						dr *= dr;
						int dg = g - (greens[i] & 0xff);
						dg *= dg;
						int db = b - (blues[i] & 0xff);
						db *= db;
						// A squared distance is at most 3*255*255 = 195075, so a sum over 256
						// entries stays within int range.
						int d = dr + dg + db;

						if (d < min)
							min = d;
						s += d;
					}
					if (min > maxMin || min == maxMin && s > sum) {
						maxMin = min;
						sum = s;
						maxMinImp = argb;
					}
				}
			}
			// maxMin stays -1 when no colour is unassigned, and it is 0 when every remaining
			// colour equals a palette entry; either way selection ends early.
			if (maxMin <= 0)
				return;
			reds[paletteSize] = (byte) ((maxMinImp >> 16) & 0xff);
			greens[paletteSize] = (byte) ((maxMinImp >> 8) & 0xff);
			blues[paletteSize] = (byte) ((maxMinImp) & 0xff);
			colorMap.put(maxMinImp, paletteSize);
			paletteSize++;
		}
	}

	/*
	 * Assign all other pixels to same slot as nearest palette color
	 */
	private void assignNearest() {
		for (Map.Entry<Integer, Integer> entry : colorMap.entrySet()) {
			if (entry.getValue() == UNASSIGNED) {
				int argb = entry.getKey();
				int r = (argb >> 16) & 0xff;
				int g = (argb >> 8) & 0xff;
				int b = argb & 0xff;
				int min = Integer.MAX_VALUE;
				int nearest = 0;
				for (int i = 0; i < paletteSize; i++) {
					// Squared distance in RGB space
					int dr = r - (reds[i] & 0xff);
					dr *= dr;
					int dg = g - (greens[i] & 0xff);
					dg *= dg;
					int db = b - (blues[i] & 0xff);
					db *= db;
					int d = dr + dg + db;
					// Ties keep the lowest slot, because only a strictly smaller distance replaces
					// nearest.
					if (d < min) {
						min = d;
						nearest = i;
					}
				}
				entry.setValue(nearest);
			}
		}
	}

	/*
	 * Compute centroid of everything in each slot of palette
	 */
	private void computeCentroids() {
		for (int i = 2 /* skip the fixed black and white slots */; i < paletteSize; i++) {
			int r = 0;
			int g = 0;
			int b = 0;
			int count = 0;
			for (Map.Entry<Integer, Integer> entry : colorMap.entrySet()) {
				// Each distinct colour counts once whatever its pixel count, so the centroid is
				// unweighted.
				if (entry.getValue() == i) {
					int argb = entry.getKey();
					r += ((argb >> 16) & 0xff);
					g += ((argb >> 8) & 0xff);
					b += (argb & 0xff);
					count++;
				}
			}
			if (count > 0) {
				// Adding count before halving rounds half up: r=5 and count=2 give (10+2)/2/2 = 3.
				reds[i] = (byte) ((2 * r + count) / 2 / count);
				greens[i] = (byte) ((2 * g + count) / 2 / count);
				blues[i] = (byte) ((2 * b + count) / 2 / count);
			}
		}
	}

	private BufferedImage renderIndexed() {
		int rows = source.getHeight();
		int cols = source.getWidth();
		packedRows = new byte[rows][rowBytes(source)];
		// The transparent index is 0 when the source has alpha; otherwise it is 0xffffffff, an
		// out-of-range index, so no entry is transparent.
		IndexColorModel colorModel = new IndexColorModel(
				8,
				paletteSize,
				reds,
				greens,
				blues,
				(hasAlpha ? 0 : 0xffffffff));
		BufferedImage dstImage = new BufferedImage(
				cols, rows, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
		WritableRaster dstRaster = dstImage.getRaster();
		byte[] pix = new byte[1];
		for (int y = rows - 1; y >= 0; y--) {
			int bits = 0;
			int reg = 0;
			int i = 0;
			for (int x = 0; x < cols; x++) {
				int rgb = source.getRGB(x, y);
				// Transparent pixels
				boolean transp = false;
				if (hasAlpha) {
					int alpha = rgb >> 24 & 0xff;
					transp = alpha < ALPHA_CUTOFF;
				}
				// Mask bits go most significant first, with 1 meaning transparent: reg gains the
				// pixel's bit, is stored once eight pixels are in, and is then shifted left by reg
				// += reg.
				if (transp)
					reg++; // is part of transparency mask
				else
					rgb |= 0xff000000; // not transparent, fix full opacity
				if (++bits == 8) {
					packedRows[y][i++] = (byte) reg;
					bits = 0;
					reg = 0;
				}
				reg += reg;
				Integer cpkey = colorMap.get(rgb);
				if (cpkey != null)
					pix[0] = (byte) (int) cpkey;
				else {
					pix[0] = (byte) 0;
				}
				dstRaster.setDataElements(x, y, pix);
			}
		}
		return dstImage;
	}

	private int rowBytes(BufferedImage src) {
		// One bit per pixel, rounded up to a multiple of 4 bytes: width 33 gives (40>>3)=5, then
		// (5+3)&~3 = 8.
		return (((src.getWidth() + 7) >> 3) + 3) & ~3;
	}

	/**
	 * Composite two colors
	 *
	 * @param f
	 *            textured foreground
	 * @param b
	 *            plain background
	 * @param a
	 *            alpha channel
	 * @return rgb composite
	 */
	private static int blend(int f, int b, int a) {
		if (a == 0xff)
			return f;
		if (a == 0)
			return b;
		int a2 = 0xff - a;
		// The blend scales with >>8, so red 0xff over matte 0xb0 at alpha 128 gives 127 + 87 =
		// 214.
		int red = (((f >> 16) & 0xff) * a >> 8) + (((b >> 16) & 0xff) * a2 >> 8);
		int green = (((f >> 8) & 0xff) * a >> 8) + (((b >> 8) & 0xff) * a2 >> 8);
		int blue = ((f & 0xff) * a >> 8) + ((b & 0xff) * a2 >> 8);
		return 0xff000000 | red << 16 | green << 8 | blue;
	}
}
