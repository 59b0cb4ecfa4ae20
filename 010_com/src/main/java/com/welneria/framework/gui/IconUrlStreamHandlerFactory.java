/*
 * Registers a URL handler that turns icon URLs into image data. The inner URI names a file plus a
 * width and height. SVG files are rendered in memory to PNG at that size times the system scale,
 * with the theme color applied. Other files are opened directly, with "_dark" inserted before the
 * extension when the theme is dark. If dark loading fails, the light file is loaded and its image
 * is adjusted.
 */
package com.welneria.framework.gui;

import com.welneria.framework.io.FileIo;
import com.welneria.framework.gui.laf.ThemeManager;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Provides a URL handler for icon URLs.<br>
 * Icon URLs match the regex pattern "icon(.+)#(\d+)#(\d+)" that describes a hidden URI: "URI#WIDTH#HEIGHT".
 * The width and height values define the size of the scaled icon.
 */
public class IconUrlStreamHandlerFactory implements URLStreamHandlerFactory {
	
	public static final String PROTOCOL = "icon";
	/**
	 * Traced example: "iconfile:/img/a.png#16#16" yields group 1 "file:/img/a.png" and 16 by 16;
	 * the greedy first group keeps any earlier "#" in the path, because the last two "#"-number
	 * pairs are matched as the size.
	 */
	private static final Pattern ICON_URL_PATTERN = Pattern.compile(IconUrlStreamHandlerFactory.PROTOCOL + "(.+)#(\\d+)#(\\d+)"); 

	public static void install() {
		// Java accepts a URL stream handler factory only once per JVM, and a second call throws an
		// Error, so install must run at most once.
		URL.setURLStreamHandlerFactory(new IconUrlStreamHandlerFactory());
	}

	private IconUrlStreamHandlerFactory() {

	}

	/**
	 * Create new stream handler for protocol
	 * 
	 * @return a handler for icon URLs, or null for other protocols
	 */
	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Any protocol starting with "icon", such as "iconfile", reaches this handler; null lets
		// URL fall back to its default handler lookup.
		if (protocol.startsWith(PROTOCOL)) {
			return new IconStreamHandler();
		}
		return null;
	}
	
	/**
	 * Handler that opens connections for icon URLs.
	 */
	private static class IconStreamHandler extends URLStreamHandler {

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			try {
				// The theme is read once per openConnection call and used for both the first
				// attempt and the fallback decision.
				boolean dark = ThemeManager.isDark2();
				try {
					return createIconConnection(u, dark);
				}
				catch (Throwable t) {
					// In dark mode any failure triggers the fallback; in light mode the failure is
					// rethrown unchanged.
					if (dark) {
						// fall back to the light icon and filter its image
						Function<byte[], byte[]> filter = byteArray -> {
							try {
								BufferedImage image = ImageIO.read(new ByteArrayInputStream(byteArray));
								// The light image goes through IconUtil.adjustImage and is
								// re-encoded as PNG before being served.
								image = IconUtil.adjustImage(image, 0.8f, null);
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								ImageIO.write(image, "png", out);
								return out.toByteArray();
							}
							catch (IOException e) {
								// Function cannot throw checked exceptions, so read or write
								// failures leave the lambda unchecked.
								throw new RuntimeException(e);
							}
						};
						// Errors in the fallback are not caught again and propagate to the caller.
						return transformBytes(createIconConnection(u, false), filter);
					}
					else {
						throw t;
					}
				}
			}
			catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		
		private URLConnection createIconConnection(URL u, boolean dark) throws IOException, URISyntaxException {
			String urlString = u.toExternalForm();
			Matcher matcher = ICON_URL_PATTERN.matcher(urlString);
			// 1 - file location
			// 2 - width in pixels
			// 3 - height in pixels
			if (matcher.matches()) {
				String iconFileLocation = matcher.group(1);
				int width = Integer.parseInt(matcher.group(2));
				int height = Integer.parseInt(matcher.group(3));
				// This branch ignores the dark flag; the theme color comes from getThemedIcon.
				if (iconFileLocation.endsWith(".svg")) {
					// The scale comes from the current window's graphics configuration, so the
					// rendered bitmap follows that screen's scale.
					double sysScale = GraphicsUtils.getSystemScale(BaseFrame.getCurrentWindow().getGraphicsConfiguration());
					ThemedSvgIcon icon = new ThemedSvgIcon(new FlatSVGIcon(new URI(iconFileLocation).toURL()).derive(width, height).derive((float) sysScale));
					ThemedSvgIcon themedIcon = icon.getThemedIcon();
					BufferedImage renderedIcon = renderIcon(themedIcon);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					ImageIO.write(renderedIcon, "png", out);
					byte[] byteArray = out.toByteArray();
					// Serves the PNG bytes from memory; connect does nothing, and type and length
					// are reported from the array.
					return new URLConnection(new URI("https", "host", "file").toURL()) {
						
						@Override
						public void connect() {
						}
						
						@Override
						public InputStream getInputStream() {
							return new ByteArrayInputStream(byteArray);
						}
						
						@Override
						public String getContentType() {
							return "image/png";
						}
						
						@Override
						public int getContentLength() {
							return byteArray.length;
						}
						
						@Override
						public long getContentLengthLong() {
							return byteArray.length;
						}
					};
				}
				else {
					// Example: "file:/img/a.png" becomes "file:/img/a_dark.png" when dark and
					// stays the same when light; only the last extension is replaced, and a path
					// without a dot is left unchanged.
					String fileExtension = dark ? "_dark.$1" : ".$1";
					String filterPath = iconFileLocation.replaceFirst("\\.([^.]+)$", fileExtension);
					URLConnection conn = new URI(filterPath).toURL().openConnection();
					// Connecting here makes a missing file fail inside openConnection's try, where
					// the dark case can fall back.
					conn.connect();
					return conn;
				}
			}
			else {
				// A non-matching URL fails both attempts in dark mode, so the exception comes from
				// the fallback.
				throw new RuntimeException("Invalid icon URL: " + urlString);
			}
		}
	}
	
	/**
	 * Connection that serves a fixed byte array under the URL of the connection it replaces.
	 */
	private static class BytesUrlConnection extends URLConnection {
		
		private final byte[] data;
		
		public BytesUrlConnection(URL url, byte[] data) {
			super(url);
			this.data = data;
		}

		@Override
		public void connect() throws IOException {
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(data);
		}
	}

	private static URLConnection transformBytes(URLConnection connection, Function<byte[], byte[]> transform) throws IOException {
		// The whole source stream is read before the transform runs, and the result is served
		// under the original URL.
		byte[] transformedBytes = transform.apply(readAllBytes(connection));
		URLConnection transformedConnection = new BytesUrlConnection(connection.getURL(), transformedBytes);
		return transformedConnection;
	}

	private static byte[] readAllBytes(URLConnection connection) throws IOException {
		try (InputStream is = connection.getInputStream()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FileIo.copy(is, bos);
			return bos.toByteArray();
		}
	}
	
	private static BufferedImage renderIcon(ThemedSvgIcon icon) {
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		// ARGB keeps the SVG's transparent areas transparent in the PNG.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// With a null component, ThemedSvgIcon.paintIcon skips its menu-item branch and paints
			// the icon as is.
			icon.paintIcon(null, g2d, 0, 0);
		} finally {
			g2d.dispose();
		}
		return image;
	}
}
