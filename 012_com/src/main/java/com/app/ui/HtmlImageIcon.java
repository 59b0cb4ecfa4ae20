package com.app.ui;

import com.selmevel.ui.html.HtmlUtils;
import com.selmevel.ui.html.HtmlWritable;

import java.awt.Toolkit;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Image icon loaded from a URL that also keeps that URL and a name, so it can export itself as an
 * HTML image.
 */
public class HtmlImageIcon extends ImageIcon implements HtmlWritable
{
    private URL url;
    private String name;

    public HtmlImageIcon(URL url, String name)
    {
        super(url);
        this.url = url;
        this.name = name;
    }

    public void writeHtml(PrintWriter writer, File folder)
    {
        // Saves the image file into the folder first, then writes the tag using the icon's loaded
        // width and height.
        HtmlUtils.saveImageOnWhite(name, folder);
        HtmlUtils.printImage(writer, name, getIconWidth(), getIconHeight(), true);
    }

    public URL getUrl()
    {
        return url;
    }

    public String getName()
    {
        return name;
    }

    public ImageIcon loadImageIcon()
    {
        // Builds a fresh image from the URL on every call instead of reusing this icon's image.
        return new ImageIcon(Toolkit.getDefaultToolkit().createImage(url));
    }
}
