/*
 * Installs a JVM-wide URL handler for protocols starting with "icon": the rest of the protocol
 * becomes the real URI scheme, and the URL's file is opened under it. In a dark theme it first
 * tries a "_dark" sibling of the file. If that fails, it loads the normal image, runs it through
 * ImageScaler.scale with factor 0.8 and serves the PNG bytes from memory. install() can succeed
 * only once per JVM, because URL.setURLStreamHandlerFactory throws an Error on a second call.
 */
package com.welneria.framework.gui;

import com.welneria.framework.util.StreamUtil;
import com.welneria.framework.gui.laf.ThemeManager;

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

import javax.imageio.ImageIO;

public class IconUrlFactory implements URLStreamHandlerFactory {
	public static final String PROTOCOL = "icon";

	public static void install() {
		URL.setURLStreamHandlerFactory(new IconUrlFactory());
	}

	private IconUrlFactory() {
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Returning null lets the JDK use its built-in handler for any other protocol.
		if (protocol.startsWith("icon"))
			return new IconStreamHandler(protocol);
		else
			return null;
	}

	private static URLConnection transform(URLConnection connection, Function<byte[], byte[]> function)
			throws IOException {
		return new TransformedConnection(connection.getURL(), function.apply(readBytes(connection)));
	}

	private static byte[] readBytes(URLConnection connection) throws IOException {
		try (InputStream inputStream = connection.getInputStream()) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			StreamUtil.copy(inputStream, stream);
			return stream.toByteArray();
		}
	}

	private static class TransformedConnection extends URLConnection {
		private final byte[] data;

		public TransformedConnection(URL url, byte[] data) {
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

	private static class IconStreamHandler extends URLStreamHandler {
		/**
		 * Full protocol name, e.g. "iconfile", whose remainder after "icon" becomes the real
		 * scheme.
		 */
		private final String spec;

		public IconStreamHandler(String spec) {
			this.spec = spec;
		}

		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			try {
				boolean dark = ThemeManager.isDarkTheme();
				try {
					return openResource(url, dark);
				} catch (Throwable e) {
					if (dark)
						return transform(openResource(url, false),
								bytes -> {
									try {
										BufferedImage image = ImageScaler
												.scale(ImageIO.read(new ByteArrayInputStream(bytes)), 0.8f, null);
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										ImageIO.write(image, "png", stream);
										return stream.toByteArray();
									} catch (IOException e2) {
										throw new RuntimeException(e2);
									}
								});
					else
						throw e;
				}
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}

		private URLConnection openResource(URL url, boolean dark) throws IOException, URISyntaxException {
			String file = url.getFile();

			// For example, "/img/save.png" becomes "/img/save_dark.png", while a name without a
			// dot stays unchanged.
			String path = dark ? file.replaceFirst("\\.([^.]+)$", "_dark.$1") : file;

			URLConnection connection = new URI(spec.substring(PROTOCOL.length()), path, null)
					.toURL()
					.openConnection();
			// Connecting here makes a missing file fail inside the try, so the dark-variant
			// fallback can catch it.
			connection.connect();
			return connection;
		}
	}
}
