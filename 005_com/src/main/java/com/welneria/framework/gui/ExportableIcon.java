/*
 * Exports an icon by rendering it once into an RGB image, saving it as a PNG named after
 * getBaseName in the target directory, and writing an image tag that refers to that file with the
 * icon's width and height.
 */
package com.welneria.framework.gui;

import com.welneria.framework.image.Exportable;
import com.welneria.framework.image.ExportUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * An {@link Icon} that can be {@link Exportable exported} to a PNG file and
 * written as an image element.
 */
public abstract class ExportableIcon implements Exportable, Icon {

    @Override
    public void exportTo(PrintWriter writer, File dir) {

        ExportUtils.writeImageTag(writer, toPngFile(dir), getIconWidth(), getIconHeight(), true);
    }

    public String toPngFile(File targetDir) {

        String pngName = getBaseName() + ".png";
        File pngFile = new File(targetDir, pngName);
        // An existing file is reused, so icons with the same base name in one directory are
        // written once and a changed icon is not rendered again.
        if (!pngFile.isFile()) {
            BufferedImage image = renderImage();
            try {
                ImageIO.write(image, "PNG", pngFile);
            } catch (IOException e) {
                // A write failure is only printed; the file name is still returned and used in the
                // tag.
                e.printStackTrace();
            }
        }
        return pngName;
    }

    private BufferedImage renderImage() {

        // This image type has no alpha channel, so any area the icon leaves unpainted stays black.
        BufferedImage bi = new BufferedImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_RGB);
        // A null component is passed, so paintIcon implementations must not depend on the
        // component.
        paintIcon(null, bi.getGraphics(), 0, 0);
        return bi;
    }

    protected abstract String getBaseName();
}
