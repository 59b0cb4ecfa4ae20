/*
 * Builds and caches derived versions of icons: a grayscale variant used for disabled states, a
 * brightened variant for hover, and a lazily built disabled icon. getDisabledIcon first tries a
 * separate "_gray.png" file next to a ThemedIcon's image. If that fails, it uses
 * createIconVariant, which paints the icon into an ARGB buffer, converts it and wraps the result
 * by source type. Results live in two static HashMaps keyed by the source icon and shared by all
 * callers. ExportableImageIcon records a derived file name so HTML export can copy and reference
 * the image.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.welneria.framework.export.ExportableComponent;
import com.welneria.framework.export.HtmlExport;

public class ImageIcons {
	/** Suffix of gray (disabled) images */
	public static final String grayNameSuffix = "_g";
	
	/** Factor used to dim darker-theme icons */
	public static final float dimFactor = 0.8f;
	
	/**
	 * Holds getDisabledIcon results, whether loaded from a gray file or painted; entries are never
	 * removed.
	 */
	private static Map<Icon, ImageIcon> enabledIconCache = new HashMap<>();
	private static Map<Icon, ImageIcon> hoverIconCache = new HashMap<>();
	
	public static ImageIcon getDisabledIcon(Icon icon, Component component) {
		ImageIcon graySrc = enabledIconCache.get(icon);
		
		if (graySrc == null) {
			// Returns null for anything but a ThemedIcon and on any failure, so the painted
			// variant is the fallback.
			graySrc = loadGrayFileIcon(icon);
			
			if (graySrc == null) {
				graySrc = createIconVariant(icon, component, false);
			}
			
			enabledIconCache.put(icon, graySrc);
		}
		
		return graySrc;
	}
	
	private static ImageIcon loadGrayFileIcon(Icon icon) {
		if (icon instanceof ThemedIcon) {
			try {
				URL url = ((ThemedIcon) icon).getUrl();
				return ThemedIcon.load(url.getFile().replaceFirst("(@2x)?\\.png", "_gray.png"), path -> {
					try {
						URL fileUrl = new URL(url.getProtocol(), url.getHost(), path);
						
						if (new File(fileUrl.toURI()).exists()) {
							return fileUrl;
						}
						else {
							return null;
						}
					}
					catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				});
			}
			catch (Exception exc) {
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	public static ImageIcon createIconVariant(Icon icon, Component component, boolean disabled) {
		boolean hiDpi = icon instanceof HiDpiIcon;
		BufferedImage image;
		// Hi-DPI icons are rendered at double size, e.g. a 16x16 icon fills a 32x32 buffer.
		int sf = hiDpi ? 2 : 1;
		image = new BufferedImage(icon.getIconWidth() * sf, icon.getIconHeight() * sf, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		
		if (hiDpi) {
			g.drawImage(((HiDpiIcon) icon).getHiDpiImage(component), 0, 0, component);
		}
		else {
			icon.paintIcon(component, g, 0, 0);
		}
	
		g.dispose();
		
		Image grayImage;
		
		// true uses Swing's GrayFilter, dimmed by dimFactor under the dark look and feel; false
		// converts to the gray color space, which is the path getDisabledIcon takes.
		if (disabled) {
			grayImage = GrayFilter.createDisabledImage(image);
			
			// Dim gray icons further with the Darcula look and feel
			if (GuiUtils.isDarkLookAndFeel()) {
				grayImage = scaleBrightness(grayImage, dimFactor, null);
			}
		}
		else {
			grayImage = toGrayscale(image, component);
		}
			
		if (hiDpi) {
			HiDpiIcon hiDpiIcon = (HiDpiIcon) icon;
			String filename = hiDpiIcon.getImagePath();
			// Requires a '.' in the path, otherwise substring throws; "a/b.png" becomes
			// "a/b_g.png".
			String newName = filename.substring(0, filename.lastIndexOf('.')) + grayNameSuffix + ".png";
			
			// Recursively builds the same variant for the base icon, so both resolutions exist;
			// the subclass always reports disabled painting.
			return new HiDpiIcon(hiDpiIcon.getResourceBase(), newName, createIconVariant(hiDpiIcon.getBaseIcon(), component, disabled), grayImage) {
				@Override
				protected boolean isDisabledPaint(Component component) {
					return true;
				}
			};
		}
		else {
			if (icon instanceof ThemedIcon) {
				return new ExportableImageIcon(grayImage, (ThemedIcon) icon, grayNameSuffix);
			}
			else {
				return new ImageIcon(grayImage);
			}
		}
	}
	
	/**
	 * Multiply R, G, and B with specified factor
	 *
	 * @param image - Image to process
	 */
	public static BufferedImage scaleBrightness(Image image, float factor, Component component) {
		BufferedImage bufferedImage = toBufferedImage(image, component);
		WritableRaster raster = bufferedImage.getRaster();
		int[] pixelComps = new int[4];
		
		for (int x = 0; x < raster.getWidth(); x++) {
			for (int y = 0; y < raster.getHeight(); y++) {
				raster.getPixel(x, y, pixelComps);
				// Compound assignment truncates to int, e.g. 255 * 0.8 gives 204; index 3 (alpha)
				// is left as is.
				pixelComps[0] *= factor;
				pixelComps[1] *= factor;
				pixelComps[2] *= factor;
				raster.setPixel(x, y, pixelComps);
			}
		}

		return bufferedImage;
	}
	
    public static BufferedImage toGrayscale(Image image, Component component) {
        BufferedImageOp bio = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

        return applyImageOp(image, bio, component);
    }

    private static BufferedImage applyImageOp(Image image, BufferedImageOp bio, Component component) {
        BufferedImage bufferedImage = toBufferedImage(image, component);

        // The op writes into the copy made by toBufferedImage, so the caller's image is not
        // modified.
        bio.filter(bufferedImage, bufferedImage);

        return bufferedImage;
    }
    
	public static BufferedImage toBufferedImage(Image image, Component component) {
        // Image.getWidth returns -1 while the size is unknown, and BufferedImage then throws, so
        // the image must be loaded.
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(component), image.getHeight(component),
        		BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bufferedImage.createGraphics();
        g.drawImage(image, 0, 0, component);
        g.dispose();

        return bufferedImage;
	}

	public static ImageIcon getHighlightIcon(Icon icon, Component component) {
		if (icon == null)  {
			return null;
		}
		
		ImageIcon exportableIcon = hoverIconCache.get(icon);
		
		if (exportableIcon == null) {
			// Painted at logical size, with no hi-DPI doubling.
			BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			icon.paintIcon(component, g, 0, 0);
			g.dispose();
			
			// Multiplies R, G and B by 1.25 with clipping, keeping alpha: 200 becomes 250, 220
			// clips to 255.
			float[] scales = { 1.25f, 1.25f, 1.25f, 1f };
			float[] offsets = new float[4];
			BufferedImage result = new RescaleOp(scales, offsets, null).filter(image, null);
			
			if (icon instanceof ThemedIcon) {
				exportableIcon = new ExportableImageIcon(result, (ThemedIcon) icon, "_h");
			}
			else {
				exportableIcon = new ImageIcon(result);
			}
			
			hoverIconCache.put(icon, exportableIcon);
		}

		return exportableIcon;
	}

	
	/**
	 * Simple ImageIcon wrapper which can export itself as HTML
	 */
	private static class ExportableImageIcon extends ImageIcon implements ExportableComponent {
		private String sourceName;
		
		public ExportableImageIcon(Image image, ThemedIcon sourceIcon, String suffix) {
			super(image);
			String path = sourceIcon.getPath();
			// For example, "img/open.png" with suffix "_g" gives "img/open_g.png".
			sourceName = path.substring(0, path.lastIndexOf('.')) + suffix + ".png";
		}

		@Override
		public void saveTo(PrintWriter writer, File targetDir) {
			// Copies the derived image file into the target directory and then emits a tag sized
			// to this icon.
			HtmlExport.copyImage(sourceName, targetDir);
			HtmlExport.writeImageTag(writer, sourceName, getIconWidth(), getIconHeight(), true);
		}
	}
			
	/**
	 * Defers the disabled image until first paint; width and height come from the source, so
	 * layout never triggers it.
	 */
	public static class LazyIcon implements Icon {
		private final Icon source;
		private final Lazy<Icon> lazyIcon;
		
		public LazyIcon(Icon source, Component component) {
			this.source = source;
			lazyIcon = new Lazy<>(() -> ImageIcons.getDisabledIcon(source, component));
		}
		
		@Override
		public int getIconWidth() {
			return source.getIconWidth();
		}

		@Override
		public int getIconHeight() {
			return source.getIconHeight();
		}

		@Override
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			lazyIcon.get().paintIcon(component, graphics, x, y);
		}
	}
}
