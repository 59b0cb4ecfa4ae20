/*
 * Writes HTML fragments to a PrintWriter and places the images they reference in an image
 * subdirectory of an output folder. The static ImageResolver supplies that subdirectory name and
 * the URLs of bundled images. The default resolver throws UnsupportedOperationException, so
 * setResolver must be called before any method that resolves files or prints image tags. The
 * static writtenFiles set records each file claimed for writing, so a repeated request for an
 * image that already exists on disk is skipped. The text helpers escape markup and insert <wbr />
 * break hints, and the tree helpers choose 18-pixel connector images that draw tree lines.
 */
package com.selmevel.ui.html;

import com.app.ui.HtmlImageIcon;
import com.welneria.framework.io.StreamUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/** Basic HTML output utility class.*/
public class HtmlUtils {

	/**
	 * This is a JLabel client-property key whose value must be a String array of tag names;
	 * printLabel turns those tags back into live markup after escaping.
	 */
	public static final Object HTML_TAGS_KEY = "htmlTags";
	private static final String MENU_TEE_PLUS_IMAGE = "menu_tee_plus_18.gif";
	private static final String MENU_BAR_IMAGE = "menu_bar_18.gif";
	private static final String MENU_CORNER_IMAGE = "menu_corner_18.gif";
	private static final String MENU_CORNER_MINUS_IMAGE = "menu_corner_minus_18.gif";
	private static final String MENU_CORNER_PLUS_IMAGE = "menu_corner_plus_18.gif";
	private static final String PIXEL_TRANSPARENT_IMAGE = "pixel_transparent_1.gif";
	private static final String MENU_TEE_IMAGE = "menu_tee_18.gif";
	private static final String MENU_TEE_MINUS_IMAGE = "menu_tee_minus_18.gif";

	/**
	 * Shared by every caller; claimFile adds to it, and nothing shown here removes entries.
	 */
	private static HashSet<File> writtenFiles = new HashSet<File>();
	private static ImageResolver resolver = new UnsupportedResolver();

	public static void setResolver(ImageResolver resolver) {
		HtmlUtils.resolver = resolver;
	}

	// Hide default constructor for utility class
	private HtmlUtils() {
	}

	/**
	 * Converts newline characters into HTML line breaks.
	 *
	 * @param text -
	 *            input text
	 * @return converted text
	 */
	public static String newlinesToBr(String text) {
		// Text without a newline is returned as the same instance. split drops trailing empty
		// pieces, so "a\nb\n" becomes "a<br/>b", while leading empty pieces are kept, so "\nx"
		// becomes "<br/>x".
		if (text.indexOf('\n') < 0) {
			return text;
		}
		StringBuffer buffer = new StringBuffer();
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				buffer.append("<br/>");
			}
			buffer.append(lines[i]);
		}
		return buffer.toString();
	}

	public static String insertWordBreaks(String text) {
		int length = text.length();
		StringBuffer buffer = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			// A slash right after '<' belongs to a closing tag and gets no break hint. So "a/b"
			// becomes "a/<wbr />b", while "</b>" is left unchanged.
			if (ch == '/') {
				if (i > 0 && text.charAt(i - 1) == '<') {
					buffer.append(ch);
					continue;
				}
				buffer.append(ch);
				buffer.append("<wbr />");
				continue;
			}
			// A break hint follows each separator character, so "java.lang.String" becomes
			// "java.<wbr />lang.<wbr />String".
			switch (ch) {
			case '\\':
			case '.':
			case '_':
			case '$':
				buffer.append(ch);
				buffer.append("<wbr />");
				break;
			default:
				buffer.append(ch);
				break;
			}
		}
		return buffer.toString();
	}

	// =====================================================================
	// Image Operations
	// =====================================================================

	public static boolean isImageWritten(String imageName, File resourceDir) {
		// This is true only when the file exists on disk and was also claimed during this run.
		// resolveFile may create the image directory as a side effect.
		File imageFile = resolveFile(resourceDir, imageName);
		return imageFile.exists() && writtenFiles.contains(imageFile);
	}

	/**
	 * The names tried are prefix.png, then prefix_2.png, prefix_3.png and so on; if chart.png
	 * exists, the result is chart_2.png. The name is not claimed, so two calls made before
	 * anything is written return the same name.
	 */
	public static String uniqueImageName(String prefix, File resourceDir) {
		File imageFile;
		int number = 1;
		do {
			StringBuffer buffer = new StringBuffer().append(prefix);
			if (number > 1) {
				buffer.append('_').append(number);
			}
			buffer.append(".png");
			imageFile = resolveFile(resourceDir, buffer.toString());
			number++;
		} while (imageFile.exists());
		return imageFile.getName();
	}

	/**
	 * The source may have transparency, but TYPE_INT_RGB has no alpha, so the image is drawn over
	 * a white fill and transparent areas come out white in the PNG.
	 */
	public static void saveImageOnWhite(String fileName, File resourceDir) {
		File imageFile = resolveFile(resourceDir, fileName);
		// The claim comes before the URL lookup. If the URL is null, nothing is written; a later
		// call can still claim the file, because claimFile refuses only files that exist.
		if (!claimFile(imageFile)) {
			return;
		}
		URL url = resolver.resolveUrl(fileName);
		if (url == null) {
			return;
		}
		try {
			BufferedImage originalImage = ImageIO.read(url.openStream());
			BufferedImage newImage = new BufferedImage(originalImage.getWidth(),
					originalImage.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = newImage.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
			g.drawImage(originalImage, null, 0, 0);
			ImageIO.write(newImage, "PNG", imageFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file name is built from the ARGB value in hex. For example, Color.RED has getRGB
	 * 0xFFFF0000, which gives pixel_ffff0000.png. The name is returned even when the file was
	 * already written, so callers can always reference it.
	 */
	public static String createPixelImage(Color color, File destinationDir) {
		StringBuffer buffer = new StringBuffer("pixel_");
		buffer.append(Integer.toHexString((color.getRGB()))).append(".png");
		String imageFileName = buffer.toString();
		File imageFile = resolveFile(destinationDir, imageFileName);
		if (claimFile(imageFile)) {
			BufferedImage image = new BufferedImage(1, 1,
					BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(color);
			// A zero-length line sets the one pixel of the 1x1 image.
			g.drawLine(0, 0, 0, 0);
			g.dispose();
			writeImage(image, imageFileName, destinationDir);
		}
		return imageFileName;
	}

	/**
	 * An image already written in this run is skipped. Write errors are printed and not passed on
	 * to the caller.
	 */
	public static void writeImage(BufferedImage image, String name,
			File destinationDir) {
		File imageFile = resolveFile(destinationDir, name);
		if (!claimFile(imageFile)) {
			return;
		}
		try {
			ImageIO.write(image, "PNG", imageFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// =====================================================================
	// Resource Management
	// =====================================================================

	public static void copyResource(String resourcePart, File destinationDir) {
		// resourcePart serves as the resolver lookup key and also as the file name inside the
		// image directory.
		File destFile = resolveFile(destinationDir, resourcePart);
		if (!claimFile(destFile)) {
			return;
		}
		URL url = resolver.resolveUrl(resourcePart);
		if (url == null) {
			return;
		}
		FileOutputStream output = null;
		try {
			InputStream input = url.openStream();
			output = new FileOutputStream(destFile);
			StreamUtil.copy(input, output);
			// Both streams are closed on success. On an IOException, only the output stream is
			// closed.
			output.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e2) {
				// Ignore this problem
			}
		}
	}

	// =====================================================================
	// HTML Text Operations
	// =====================================================================

	public static String escapeHtml(String text) {
		// Word-break hints are added, and double quotes are left as they are.
		return escape(text, true, false);
	}

	/**
	 * Break hints are inserted before escaping, and the loop passes each exact "<wbr />" through
	 * unescaped, so "a.b<c" becomes "a.<wbr />b&lt;c". A literal "<wbr />" in the input also
	 * survives.
	 */
	public static String escape(String text, boolean addWordBreaks, boolean quote) {
		if (addWordBreaks) {
			text = insertWordBreaks(text);
		}
		int length = text.length();
		StringBuffer buffer = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				if (length - i >= 7 && text.substring(i, i + 7).equals("<wbr />")) {
					buffer.append("<wbr />");
					// Together with the loop increment, this skips all seven characters of the
					// hint.
					i += 6;
				} else {
					buffer.append("&lt;");
				}
				break;
			case '>':
				buffer.append("&gt;");
				break;
			case '\n':
				buffer.append("<br/>");
				break;
			case '&':
				buffer.append("&amp;");
				break;
			case '"':
				if (quote) {
					buffer.append("&quot;");
				} else {
					buffer.append(c);
				}
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	// =====================================================================
	// Printer Utilities
	// =====================================================================

	public static void printImage(PrintWriter writer, String fileName,
			int width, int height, boolean padding) {
		printImageTag(writer, fileName, width, height, padding, null);
	}

	/**
	 * With image directory img, the call printImageTag(w, "x.gif", 18, 18, false, "left") prints
	 * <img height="18" width="18" border="0" align="left" hspace="0" vspace="0" src="img/x.gif"
	 * />.
	 */
	public static void printImageTag(PrintWriter writer, String fileName,
			int width, int height, boolean padding, String align) {
		writer.print("<img height=\"");
		writer.print(height);
		writer.print("\" width=\"");
		writer.print(width);
		writer.print("\" border=\"0\" ");
		if (align != null) {
			writer.print("align=\"");
			writer.print(align);
			writer.print("\" ");
		}
		writer.print("hspace=\"0\" vspace=\"0\" src=\"");
		writer.print(resolver.getImageDirectory());
		writer.print('/');
		writer.print(fileName);
		writer.print("\" />");
		if (padding) {
			writer.print("&nbsp;");
		}
	}

	// =====================================================================
	// Utilities
	// =====================================================================

	public static File resolveFile(File root, String resourcePart) {
		// The image directory is created on demand, and only one level of it. The mkdir result is
		// not checked.
		File resDir = new File(root, resolver.getImageDirectory());
		if (!resDir.exists()) {
			resDir.mkdir();
		}
		return new File(resDir, resourcePart);
	}

	/**
	 * A file is refused only when it both exists and was already recorded, so a file that was
	 * deleted, or never got written, can be claimed again.
	 */
	private static boolean claimFile(File file) {
		if (file.exists() && writtenFiles.contains(file)) {
			return false;
		}
		writtenFiles.add(file);
		return true;
	}

	/**
	 * These are the eight connector images that printTreeIndent and printTreeBranch refer to, and
	 * they must be in place for those tags to resolve.
	 */
	public static void copyMenuImages(File destinationDir) {
		copyResource(MENU_TEE_PLUS_IMAGE, destinationDir);
		copyResource(MENU_BAR_IMAGE, destinationDir);
		copyResource(MENU_CORNER_IMAGE, destinationDir);
		copyResource(MENU_CORNER_MINUS_IMAGE, destinationDir);
		copyResource(MENU_CORNER_PLUS_IMAGE, destinationDir);
		copyResource(PIXEL_TRANSPARENT_IMAGE, destinationDir);
		copyResource(MENU_TEE_IMAGE, destinationDir);
		copyResource(MENU_TEE_MINUS_IMAGE, destinationDir);
	}

	/**
	 * The loop skips the root at index 0 and the node itself at the end. For a path root/a/b/c it
	 * checks a and b, printing a bar where that ancestor has a following sibling and a transparent
	 * spacer where it has none. Every node must be a DefaultMutableTreeNode.
	 */
	public static void printTreeIndent(PrintWriter writer, TreePath path) {
		Object[] treePath = path.getPath();
		for (int i = 1; i < treePath.length - 1; i++) {
			String name;
			if (((DefaultMutableTreeNode)treePath[i]).getNextSibling() != null) {
				name = MENU_BAR_IMAGE;
			} else {
				name = PIXEL_TRANSPARENT_IMAGE;
			}
			printImageTag(writer, name, 18, 18, false, "left");
		}
	}

	/**
	 * A leaf gets a plain connector, an expanded node a minus and a collapsed node a plus. The tee
	 * form is used when more siblings follow, and the corner form for the last child.
	 */
	public static void printTreeBranch(PrintWriter writer, boolean leaf,
			boolean hasNextSibling, boolean expanded) {
		String name;
		if (leaf) {
			if (hasNextSibling) {
			    name = MENU_TEE_IMAGE;
			} else {
			    name = MENU_CORNER_IMAGE;
			}
		} else if (expanded) {
			if (hasNextSibling) {
			    name = MENU_TEE_MINUS_IMAGE;
			} else {
			    name = MENU_CORNER_MINUS_IMAGE;
			}
		} else {
			if (hasNextSibling) {
			    name = MENU_TEE_PLUS_IMAGE;
			} else {
			    name = MENU_CORNER_PLUS_IMAGE;
			}
		}
		printImageTag(writer, name, 18, 18, false, "left");
	}

	/**
	 * An HtmlImageIcon is saved flattened on white and emitted as an image tag, while an
	 * HtmlWritable icon writes its own markup. The label text is then escaped.
	 */
	public static void printLabel(PrintWriter writer, JLabel label, File dir) {
		Icon icon = label.getIcon();
		if (icon != null) {
			if (icon instanceof HtmlImageIcon) {
				HtmlImageIcon hii = (HtmlImageIcon)label.getIcon();
				if (hii != null) {
					String name = hii.getName();
					saveImageOnWhite(name, dir);
					printImageTag(writer, name, hii.getIconWidth(), hii
							.getIconHeight(), true, "left");
				}
			} else if (icon instanceof HtmlWritable) {
				((HtmlWritable)icon).writeHtml(writer, dir);
			}
		}
		String text = escapeHtml(label.getText());
		// The escaping is undone for the listed tags: with tags {"b"}, "&lt;b&gt;x&lt;/b&gt;"
		// becomes "<b>x</b>". Tag names go into replaceAll, so they are read as regular
		// expressions.
		String[] tags = (String[])label.getClientProperty(HTML_TAGS_KEY);
		if (tags != null) {
			for (String tag : tags) {
				text = text.replaceAll("&lt;" + tag + "&gt;", "<" + tag + ">");
				text = text.replaceAll("&lt;/" + tag + "&gt;", "</" + tag + ">");
			}
		}
		writer.print(text);
		writer.print("<br />\n");
	}

	/**
	 * Both methods throw, so any image operation fails until setResolver installs a real resolver.
	 */
	private static class UnsupportedResolver implements ImageResolver {

		public java.lang.String getImageDirectory() {
			throw new UnsupportedOperationException();
		}

		public URL resolveUrl(String resourcePart) {
			throw new UnsupportedOperationException();
		}
	}
}
