/*
 * Exports an icon into an HTML report as a PNG named from getImageName. The file is rendered and
 * written only when ReportWriter does not report it as already written, and an image tag with the
 * icon's size is written either way.
 */
package com.welneria.framework.gui;

import com.welneria.framework.export.Exportable;
import com.welneria.framework.export.ReportWriter;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Icon;

/**
 * Implements the {@link com.welneria.framework.export.Exportable} interface for an Icon by writing it as a PNG image.
 * 
 */
public abstract class PngExportableIcon implements Exportable, Icon {

	@Override
	public void export(PrintWriter htmlWriter, File imagesDir) {
		String imageFileName = getImageName() + ".png";
		boolean imageAlreadyWritten = ReportWriter.isImageWritten(imageFileName, imagesDir);
		if (!imageAlreadyWritten) {
			BufferedImage buffImg = renderImage();
			ReportWriter.writeImage(buffImg, imageFileName, imagesDir);
		}
		ReportWriter.writeImageTag(htmlWriter, imageFileName, getIconWidth(), getIconHeight(), true);
	}
	
	private BufferedImage renderImage() {
		BufferedImage result = new BufferedImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = result.getGraphics();
		// Paints with a null component, so a subclass's paintIcon must not need one.
		paintIcon(null, g, 0, 0);

		return result;
	}

	protected abstract String getImageName(); 
	
}
