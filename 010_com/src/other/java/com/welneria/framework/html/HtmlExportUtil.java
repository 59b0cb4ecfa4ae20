/*
 * Turns Swing labels, panels and tree rows into HTML fragments written to a PrintWriter, and
 * copies or renders the images they reference into an image directory under a caller-given
 * resource directory. The pluggable ImageSource supplies that directory's name and the icon URLs.
 * Icon, pixel, resource and PNG writers find their target through resolveFile and skip any file
 * that claimFile has already recorded in the static writtenFiles set, so an image referenced many
 * times is written once per run. Label text goes through writeLabelContent, which turns
 * StyledLabel ranges or an explicitly set foreground into b, i and font tags.
 */
package com.welneria.framework.html;

import com.welneria.framework.io.FileIo;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.ResourceIcon;
import com.welneria.framework.gui.ColorCodes;
import com.welneria.framework.util.Identifiers;
import com.welneria.framework.util.ColorFormat;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class HtmlExportUtil {
  /**
   * Client property keys read from labels: HTML_TAGS_KEY holds a String[] of tag names that
   * writeText leaves unescaped, HTML_EXCLUDED_KEY set to Boolean.TRUE makes writeLabel and
   * writeLabelContent write nothing, and SOFT_BREAKS_KEY set to Boolean.TRUE turns off line breaks
   * during escaping.
   */
  public static final Object HTML_TAGS_KEY = "htmlTags";
  public static final Object HTML_EXCLUDED_KEY = "htmlExportExcluded";
  public static final Object SOFT_BREAKS_KEY = "preventSoftBreaks";

  /**
   * Resource paths of the tree connector images, drawn at 18 by 18 by writeTreeIndent and
   * writeTreeNode; the tree/ prefix becomes a subdirectory of the image directory, which
   * exportResource creates.
   */
  private static final String TREE_DIR = "tree/";
  private static final String MENU_TEE_PLUS = TREE_DIR + "menu_tee_plus_18.gif";
  private static final String MENU_BAR = TREE_DIR + "menu_bar_18.gif";
  private static final String MENU_CORNER = TREE_DIR + "menu_corner_18.gif";
  private static final String MENU_CORNER_MINUS = TREE_DIR + "menu_corner_minus_18.gif";
  private static final String MENU_CORNER_PLUS = TREE_DIR + "menu_corner_plus_18.gif";
  private static final String PIXEL_TRANSPARENT = TREE_DIR + "pixel_transparent_1.gif";
  private static final String MENU_TEE = TREE_DIR + "menu_tee_18.gif";
  private static final String MENU_TEE_MINUS = TREE_DIR + "menu_tee_minus_18.gif";

  /**
   * Every file claimed for writing in this JVM; entries are only ever added, so the set grows for
   * the whole run and is shared by all exports.
   */
  private static HashSet<File> writtenFiles = new HashSet<File>();
  /**
   * Shared by every export call and replaced only through setResolver; resolveFile, writeImgSrc
   * and findUrl all go through it.
   */
  private static ImageSource resolver = new UnsupportedResolver();

  /**
   * Sets the {@link ImageSource} used for the image directory name and for image lookup.
   */
  public static void setResolver(ImageSource r) {
    resolver = r;
  }

  private HtmlExportUtil() {
  }

  public static String escapeHtml(String text) {
    return ColorFormat.escapeHtml(text, true, false);
  }

  public static String escapeHtml(String text, boolean useBreaks, boolean useNbsp) {
    return ColorFormat.escapeHtml(text, useBreaks, useNbsp);
  }

  /**
   * True only when the file is on disk and was also claimed during this run; a file left over from
   * an earlier run gives false.
   */
  public static boolean isExported(String name, File resourceDir) {
    File f = resolveFile(resourceDir, name);
    return f.exists() && writtenFiles.contains(f);
  }

  /**
   * Probes name.png, then name_2.png, name_3.png and so on until a free name is found: with
   * icon.png and icon_2.png present, "icon" gives icon_3.png. The name is not claimed, so two
   * calls made before anything is written return the same name.
   */
  public static String uniqueFileName(String nameStart, File resourceDir) {
    int count = 1;
    File f;
    do {
      f = resolveFile(resourceDir, nameStart + (count == 1 ? "" : "_" + count) + ".png");
      count++;
    }
    while (f.exists());
    return f.getName();
  }

  public static void exportIcon(String iconName, File resourceDir) {
    exportIcon(iconName, resourceDir, null);
  }

  public static void exportIcon(String iconName, File resourceDir, FlatSVGIcon.ColorFilter colorFilter) {
    // Returns silently when neither the resolver nor Icons knows the name; findUrl has already
    // logged it.
    final URL url = findUrl(iconName);
    if (url == null)
      return;
    writeIcon(url, iconName, resourceDir, colorFilter);
  }

  public static String exportIcon(ResourceIcon icon, File resourceDir) {
    // An icon without a resource name exports nothing and returns null; only a ThemedSvgIcon
    // passes its color filter on.
    String iconName = icon.getResourceName();
    if (iconName != null) {
      final URL url = icon.getResourceUrl();
      writeIcon(url, iconName, resourceDir, icon instanceof ThemedSvgIcon ? ((ThemedSvgIcon) icon).getColorFilter() : null);
    }
    return iconName;
  }

  public static void writeIcon(URL url, String iconName, File resourceDir, FlatSVGIcon.ColorFilter colorFilter) {
    File f = resolveFile(resourceDir, iconName);
    // Stops when this file was already written in this run, so many labels sharing one icon
    // produce one copy.
    if (!claimFile(f))
      return;

    try {
      // SVGs are copied byte for byte and then, if a filter is given, read back and rewritten with
      // recolored hex codes.
      if (iconName.endsWith(".svg")) {
        FileIo.writeToFile(url.openStream(), f);

        if (colorFilter != null) {
          FileIo.writeText(f, recolorSvg(FileIo.readText(f), colorFilter));
        }
      }
      else {
        // Raster images are drawn onto an opaque white RGB canvas and saved as PNG whatever the
        // name's extension, so transparent areas come out white.
        BufferedImage image = ImageIO.read(url.openStream());
        BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = newImage.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
        graphics.drawImage(image, null, 0, 0);
        ImageIO.write(newImage, "PNG", f);
      }
    }
    catch (IOException | InterruptedException exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Applies the light color mappings of the filter to the svg text. Mappings whose target
   * resolves to null are skipped.
   */
  private static String recolorSvg(String svg, FlatSVGIcon.ColorFilter colorFilter) {
    // Only the light map is read, so exported SVGs carry the light variants of the mapped colors.
    for (Map.Entry<Color, Color> mapping : colorFilter.getLightColorMap().entrySet()) {
      Color from = mapping.getKey();
      Color to = resolveLightColor(mapping.getValue());
      if (to == null) continue;
      svg = replaceColor(svg, from, to);
    }
    return svg;
  }

  /**
   * Replaces both hex forms of {@code from} in the svg with the hex of {@code to}.
   */
  private static String replaceColor(String svg, Color from, Color to) {
    // Both strings that toHexString gives with its third flag false and true are replaced, so
    // either spelling in the SVG source is caught.
    String toStr = ColorCodes.toHex(to);
    return svg.replace(ColorCodes.toHexString(from, false, false), toStr)
        .replace(ColorCodes.toHexString(from, false, true), toStr);
  }

  /** Unwraps a LightOrDarkColor or the theme color to its light color. */
  private static Color resolveLightColor(Color color) {
    if (color instanceof LightOrDarkColor) {
      return ((LightOrDarkColor) color).getLightColor();
    }
    if (color.equals(ThemedSvgIcon.themeColor)) {
      return ThemedSvgIcon.themeColor.getLightColor();
    }
    return color;
  }

  private static URL findUrl(String iconName) {
    // The installed resolver is tried before the built-in Icons lookup.
    URL url = resolver.getUrl(iconName);
    if (url != null)
      return url;

    url = Icons.getUrl(iconName);
    if (url != null)
      return url;

    System.err.println("no URL for " + iconName);
    return null;
  }

  public static String exportPixel(Color color, File resourceDir) {
    // The name encodes the full ARGB value, so each distinct color maps to one file: Color.RED has
    // getRGB 0xFFFF0000 and gives pixel_ffff0000.png. The name is returned even when the file was
    // already written.
    String pixelName = "pixel_" + Integer.toHexString(color.getRGB()) + ".png";
    if (claimFile(resolveFile(resourceDir, pixelName))) {
      // A TYPE_INT_RGB image has no alpha channel, so a translucent color is stored opaque.
      final BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
      Graphics graphics = img.getGraphics();
      graphics.setColor(color);
      graphics.drawLine(0, 0, 0, 0);
      graphics.dispose();
      writePng(img, pixelName, resourceDir);
    }
    return pixelName;
  }

  public static void writePng(BufferedImage image, String fileName, File resourceDir) {
    File f = resolveFile(resourceDir, fileName);
    if (!claimFile(f))
      return;

    try {
      ImageIO.write(image, "PNG", f);
    }
    catch (IOException exc) {
      exc.printStackTrace();
    }
  }

  public static void exportResource(String fileName, File resourceDir) {
    File out = resolveFile(resourceDir, fileName);
    if (!claimFile(out))
      return;
    // The file name may carry a subdirectory such as tree/, which resolveFile does not create, so
    // its parent is made here.
    File resourceDirParent = out.getParentFile();
    if (!resourceDirParent.exists())
      resourceDirParent.mkdirs();

    final URL url = findUrl(fileName);
    if (url == null)
      return;

    // On success both streams are closed; on failure only the output stream is closed.
    FileOutputStream fos = null;
    try {
      InputStream is = url.openStream();
      fos = new FileOutputStream(out);
      FileIo.copy(is, fos);
      fos.close();
      is.close();
    }
    catch (IOException exc) {
      exc.printStackTrace();
      try {
        if (fos != null) {
          fos.close();
        }
      }
      catch (IOException exc2) {
        //don't care
      }
    }
  }

  public static void writeImg(PrintWriter pw, String src, int w, int h, boolean useNbsp) {
    writeImg(pw, src, w, h, useNbsp, null);
  }

  public static void writeImg(PrintWriter pw, String src, int w, int h, boolean useNbsp, String alignment) {
    writeImg(pw, src, w, h, useNbsp, alignment, 0);
  }

  /**
   * Writes nothing when src is null. For example writeImg(pw, "a.png", 18, 18, false, "left", 0)
   * writes <img height="18" width="18" border="0" align="left" hspace="0" vspace="0"
   * src="DIR/a.png" />, where DIR is the resolver's image directory.
   */
  public static void writeImg(PrintWriter pw, String src, int w, int h, boolean useNbsp, String alignment, int vspace) {
    if (src != null) {
      pw.print("<img height=\"");
      pw.print(h);
      pw.print("\" width=\"");
      pw.print(w);
      pw.print("\" border=\"0\" ");
      if (alignment != null) {
        pw.print("align=\"");
        pw.print(alignment);
        pw.print("\" ");
      }
      pw.print("hspace=\"0\" vspace=\"");
      pw.print(vspace);
      pw.print("\" src=\"");
      writeImgSrc(pw, src);
      pw.print("\" />");
      if (useNbsp) {
        pw.print("&nbsp;");
      }
    }
  }

  public static void writeImgSrc(PrintWriter pw, String src) {
    // The src is relative, so it resolves from a page placed in the resourceDir whose image
    // directory resolveFile fills.
    pw.print(resolver.getImageDir());
    pw.print('/');
    pw.print(src);
  }

  public static File resolveFile(File resourceDir, String fileName) {
    // mkdir creates only the last level, so resourceDir itself must already exist; the image
    // directory is created on first use, even by a check such as isExported.
    File f = new File(resourceDir, resolver.getImageDir());
    if (!f.exists()) {
      f.mkdir();
    }
    return new File(f, fileName);
  }

  /**
   * Marks a file as written. Returns false if the file exists and has already been written,
   * so the same file is not written again.
   */
  private static boolean claimFile(File f) {
    // A recorded file that has since been deleted is written again, and a file left from an
    // earlier run is written once, since it is not yet in the set.
    if (f.exists() && writtenFiles.contains(f)) {
      return false;
    }
    writtenFiles.add(f);
    return true;
  }

  public static void exportTreeIcons(File resourceDir) {
    exportResource(MENU_TEE_PLUS, resourceDir);
    exportResource(MENU_BAR, resourceDir);
    exportResource(MENU_CORNER, resourceDir);
    exportResource(MENU_CORNER_MINUS, resourceDir);
    exportResource(MENU_CORNER_PLUS, resourceDir);
    exportResource(PIXEL_TRANSPARENT, resourceDir);
    exportResource(MENU_TEE, resourceDir);
    exportResource(MENU_TEE_MINUS, resourceDir);
  }

  public static void writeTreeIndent(PrintWriter pw, TreePath tp) {
    Object[] path = tp.getPath();
    // Skips the root at index 0 and the node itself at the last index; each ancestor in between
    // gets a bar when it has a following sibling, else a transparent spacer: for the path root, A,
    // B, C two images are written, one for A and one for B.
    for (int i = 1; i < path.length - 1; i++) {
      DefaultMutableTreeNode sni = (DefaultMutableTreeNode) path[i];
      String src = sni.getNextSibling() != null ? MENU_BAR : PIXEL_TRANSPARENT;
      writeImg(pw, src, 18, 18, false, "left");
    }
  }

  public static void writeTreeNode(PrintWriter pw, boolean visible, boolean lastSibling, boolean expanded) {
    String src;
    // Visible nodes get a connector without plus or minus; other nodes get minus when expanded and
    // plus when collapsed, with lastSibling choosing the tee over the corner variant.
    if (visible) {
      if (lastSibling) {
        src = MENU_TEE;
      }
      else {
        src = MENU_CORNER;
      }
    }
    else {
      if (expanded) {
        if (lastSibling) {
          src = MENU_TEE_MINUS;
        }
        else {
          src = MENU_CORNER_MINUS;
        }
      }
      else {
        if (lastSibling) {
          src = MENU_TEE_PLUS;
        }
        else {
          src = MENU_CORNER_PLUS;
        }
      }
    }

    writeImg(pw, src, 18, 18, false, "left");
  }

  public static void writeLabelLine(PrintWriter pw, JLabel label, File resourceDir) {
    writeLabel(label, resourceDir, pw);
    pw.print("<br />\n");
  }

  public static void writeLabel(final JLabel label, File resourceDir, PrintWriter pw) {
    writeLabel(label, resourceDir, pw, true);
  }

  public static void writeLabel(final JLabel label, File resourceDir, PrintWriter pw, boolean allowEmpty) {
    if (isExcluded(label))
      return;

    // Only ResourceIcon and HtmlWritableIcon are exported; any other icon type is dropped and
    // counts as no icon.
    boolean iconWritten = false;
    final Icon i = label.getIcon();
    if (i != null) {
      if (i instanceof ResourceIcon) {
        ResourceIcon icon = ((ResourceIcon) i);
        String iconName = icon.getResourceName();
        exportIcon(icon, resourceDir);
        // The img is aligned absmiddle and followed by &nbsp; before the text.
        HtmlExportUtil.writeImg(pw, iconName, icon.getIconWidth(), icon.getIconHeight(), true, "absmiddle");
        iconWritten = true;
      }
      else if (i instanceof HtmlWritableIcon) {
        ((HtmlWritableIcon) i).writeHtml(pw, resourceDir);
        iconWritten = true;
      }
    }
    final String s = label.getText();
    // Text is written when it is not blank, or, with allowEmpty, when no icon was written, in
    // which case a blank label becomes &nbsp; so the line keeps its place.
    if ((s != null && !s.trim().isEmpty()) || (allowEmpty && !iconWritten))
      writeLabelContent(label, pw);
  }

  private static boolean isExcluded(JComponent component) {
    return Boolean.TRUE.equals(component.getClientProperty(HTML_EXCLUDED_KEY));
  }

  public static void writeLabelContent(final JLabel label, PrintWriter pw) {
    if (isExcluded(label))
      return;

    String c = label.getText();
    if (c.trim().isEmpty())
      pw.print("&nbsp;");
    else {
      if (label instanceof StyledLabel) {
        StyledLabel sl = (StyledLabel) label;
        StyleRange[] styleRanges = sl.getStyleRanges();
        // A StyledLabel without ranges falls through to the plain path below.
        if (styleRanges.length > 0) {
          List<StyledLabelUtil.StyledSegment> segs = StyledLabelUtil.getSegments(sl, styleRanges);
          for (Iterator<StyledLabelUtil.StyledSegment> it = segs.iterator(); it.hasNext(); ) {
            StyledLabelUtil.StyledSegment seg = it.next();
            StyleRange sr = seg.getStyleRange();
            //segments flagged 0x800 are written without style
            if (sr != null) {
              int add = sr.getAdditionalStyle();
              if ((add & 0x800) != 0) {
                sr = null;
              }
            }
            //segments flagged 0x400 are skipped
            if (sr == null || (sr.getAdditionalStyle() & 0x400) == 0) {
              writeStyle(sr, true, pw);
              writeText(seg.getText(), pw, label);
              writeStyle(sr, false, pw);
            }
          }
          // Returns so the plain text and foreground color are not written a second time.
          return;
        }
      }

      Color color = label.getForeground();
      // Colors from the look and feel and the default label color are left out, so only explicitly
      // set foregrounds become font tags.
      boolean includeColor = !(color instanceof UIResource) && !color.equals(UIManager.getColor("Label.foreground"));
      if (includeColor) {
        writeTag("font", colorAttribute(color), true, pw);
      }
      writeText(c, pw, label);
      if (includeColor) {
        writeTag("font", colorAttribute(color), false, pw);
      }
    }
  }

  private static void writeText(final String s, PrintWriter pw, JLabel label) {
    // Newlines become breaks unless SOFT_BREAKS_KEY is TRUE; useNbsp is passed as false.
    String escaped = escapeHtml(s, !Boolean.TRUE.equals(label.getClientProperty(SOFT_BREAKS_KEY)), false);

    String extraHtml[] = (String[]) label.getClientProperty(HTML_TAGS_KEY);
    if (extraHtml != null) {
      for (int i = 0; i < extraHtml.length; ++i) {
        String s1 = extraHtml[i];
        // Each listed tag is turned back into a bare tag without attributes, and the name goes
        // into the regular expression as is: with {"b"}, &lt;b&gt;x&lt;/b&gt; becomes <b>x</b>.
        escaped = escaped.replaceAll("&lt;" + s1 + "&gt;", "<" + s1 + ">")
            .replaceAll("&lt;/" + s1 + "&gt;", "</" + s1 + ">");
      }
    }
    pw.print(escaped);
  }

  public static void writeStyle(StyleRange sr, boolean open, PrintWriter pw) {
    if (sr == null) {
      return;
    }

    // Closing calls emit the same b, i, font sequence as opening calls.
    if ((sr.getFontStyle() & Font.BOLD) != 0)
      writeTag("b", open, pw);
    if ((sr.getFontStyle() & Font.ITALIC) != 0)
      writeTag("i", open, pw);
    if (sr.getFontColor() != null) {
      writeTag("font", colorAttribute(sr.getFontColor()), open, pw);
    }
  }

  private static String colorAttribute(Color color) {
    // Alpha is dropped, and each channel becomes two hex digits padded with '0' by
    // Identifiers.pad, so Color(255, 128, 160) gives color="#ff80a0".
    StringBuilder sb = new StringBuilder("color=\"#");
    appendHex(sb, color.getRed());
    appendHex(sb, color.getGreen());
    appendHex(sb, color.getBlue());
    sb.append("\"");
    return sb.toString();
  }

  private static void appendHex(StringBuilder sb, int value) {
    sb.append(Identifiers.pad(Integer.toHexString(value), '0', 2));
  }

  public static void writeTag(String tag, boolean open, PrintWriter pw) {
    writeTag(tag, null, open, pw);
  }

  public static void writeTag(String tag, String att, boolean open, PrintWriter pw) {
    pw.print('<');
    if (!open) {
      pw.print('/');
    }
    pw.print(tag);
    // The attribute is written only on opening tags, so callers may pass the same attribute for
    // both ends, as writeLabelContent does.
    if (open && att != null) {
      pw.print(' ');
      pw.print(att);
    }
    pw.print('>');
  }

  public static void writePanel(PrintWriter pw, JPanel panel, File resourceDir) {
    // Only direct, visible JLabel children are written, with allowEmpty false, so a blank label
    // without an icon writes nothing; the panel always ends with one line break.
    for (Component c : panel.getComponents()) {
      if (c instanceof JLabel && c.isVisible())
        writeLabel((JLabel) c, resourceDir, pw, false);
    }
    pw.print("<br />\n");
  }

  /**
   * Parses styled-label markup into a throwaway label and returns the HTML of its content. Blank
   * text gives "&nbsp;".
   */
  public static String toHtml(String text) {
    StyledLabel sl = new StyledLabel();
    StyledLabelBuilder.setStyledText(sl, text);
    StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);
    writeLabelContent(sl, pw);
    pw.flush();
    return sw.toString();
  }

  /**
   * Default resolver whose two methods both throw UnsupportedOperationException, so setResolver
   * must run before any export, img src or URL lookup.
   */
  private static class UnsupportedResolver implements ImageSource {

    @Override
    public String getImageDir() {
      throw new UnsupportedOperationException();
    }

    @Override
    public URL getUrl(String iconName) {
      throw new UnsupportedOperationException();
    }
  }
}
