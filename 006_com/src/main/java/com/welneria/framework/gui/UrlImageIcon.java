package com.welneria.framework.gui;

import com.welneria.framework.report.Exportable;
import com.welneria.framework.image.ExportUtils;

import java.awt.Toolkit;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An ImageIcon that also associates a resource URL and a description
 * so it can be exported to a report.
 * 
 */
public class UrlImageIcon extends ImageIcon implements Exportable {
	private URL url;
	private String description;
	
	public UrlImageIcon(URL url, String description) {
		super(url);
		this.url = url;
		this.description = description;
	}
	
	/**
	 * The description is used as the resource name to copy and to reference, so it must name the
	 * image resource.
	 */
	public void export(PrintWriter w, File csDir) {
		ExportUtils.exportResource(description, csDir);
		ExportUtils.writeImageTag(w, description, getIconWidth(), getIconHeight(), true);
	}

	public URL getUrl() {
		return url;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Creates a new ImageIcon loaded from the same URL as this 
	 * UrlImageIcon.
	 * @return New ImageIcon instance
	 */
	public ImageIcon loadImageIcon() {
		// Builds a fresh image through the Toolkit, separate from the image this icon already
		// holds.
		return new ImageIcon(Toolkit.getDefaultToolkit().createImage(url));
	}
}
