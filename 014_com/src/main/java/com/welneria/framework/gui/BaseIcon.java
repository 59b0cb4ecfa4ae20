package com.welneria.framework.gui;

import com.welneria.framework.report.Exportable;
import com.selmevel.ui.html.HtmlUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Icon;

@SuppressWarnings({ "all" })
public abstract class BaseIcon implements Exportable, Icon {

	public BaseIcon() {
	}
	
	// Writes an image tag for this icon, creating the PNG first if it is not there yet.
	@Override
	public void export(PrintWriter dest, File baseDir) {
		String imgSrc = saveImage(baseDir);
		HtmlUtils.printImage(dest, imgSrc, getIconWidth(), getIconHeight(), true);
	}

	/**
	 * Saves the image of this icon in a file in baseDir unless it is already there
	 * @param baseDir a directory to save the image
	 * @return an image reference
	 */
	public String saveImage(File baseDir) {
		String baseName = getBaseName();
		String imgSrc = baseName + ".png";
		// An existing file with the same base name is reused and not rendered again, so base names
		// must be unique for each distinct image.
		if(!HtmlUtils.isImageWritten(imgSrc, baseDir)) {
			BufferedImage img = renderImage();
			HtmlUtils.writeImage(img, imgSrc, baseDir);
		}
		return imgSrc;
	}

	/**
	 * @return a base file name to store this icon (without the ".png" extension)
	 */
	protected abstract String getBaseName();

	private BufferedImage renderImage() {
		// The image has no alpha channel, so transparent parts of the icon come out as black.
		BufferedImage bi = new BufferedImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_RGB);
		// The component argument is null, so paintIcon must not use it.
		paintIcon(null, bi.getGraphics(), 0, 0);
		return bi;
	}

}
