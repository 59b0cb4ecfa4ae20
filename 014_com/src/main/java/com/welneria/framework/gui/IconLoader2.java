package com.welneria.framework.gui;

import com.welneria.framework.report.Exportable;
import com.selmevel.ui.html.HtmlUtils;

import java.awt.Toolkit;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An image icon loaded through a {@link ResourceResolver}, with an optional
 * double-resolution variant on high DPI screens.
 */
public class IconLoader2 extends ImageIcon implements Exportable {

	public static interface ResourceResolver {
		URL getImageUrl(String imageName);
	}
	
	/**
	 * Loads an icon with the specified {@code imageName}.
	 * <p>
	 * On high DPI screens, if an "@2x" variant exists, a {@link ThemeIcon} drawing that
	 * variant at half scale is returned. Otherwise, it will return a regular icon.
	 * 
	 * @param imageName The name of the image (including the extension)
	 * @return The icon image, or null if not found
	 */
	public static IconLoader2 load(String imageName, ResourceResolver resolver) {
		URL url = resolver.getImageUrl(imageName);
		if (url != null) {
			IconLoader2 sib = new IconLoader2(url, imageName);
			
			// see if there's a high dpi version for this image
			if (SwingLafUtils.isHighDpi()) {
			  	String lname = imageName.toLowerCase();
			  	int ix = lname.lastIndexOf('.');
			  	if (ix > -1) {
			  		String n = imageName.substring(0, ix) + "@2x" + imageName.substring(ix);
			  		url = resolver.getImageUrl(n);
			  		if (url != null) {
			  			// The plain icon goes along so that getImage still returns the normal
			  			// resolution image.
			  			return new ThemeIcon(url, imageName, sib);
			  		}
			  	}
			}
			return sib;
		}
		return null;
	}

	private URL url;
	private String name;
	IconLoader2(URL url, String name) {
		super(url);

		this.url = url;
		this.name = name;
	}

	@Override
	public void export(PrintWriter out, File resourcePath) {
		// copy and register the file
		HtmlUtils.copyResource(name, resourcePath);
		
		// Reports the icon's logical size, which a ThemeIcon halves.
		HtmlUtils.printImage(out, name, getIconWidth(), getIconHeight(), true);
	}

	public URL getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}
	
	public ImageIcon toPlainIcon() {
		return new ImageIcon(Toolkit.getDefaultToolkit().createImage(url));
	}
}
