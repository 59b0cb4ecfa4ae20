/*
 * Builds, parses and measures JIDE StyledLabel markup, where a block like {text:style} styles its
 * text and backslash, colon and braces in plain text must be escaped. Markup is written by the
 * append and format helpers or converted from simple XHTML by fromXhtml, and applied to labels
 * through a shared StyledLabelBuilder or StyledLabelBuilder.setStyledText. A label's text and
 * style ranges are split into ordered Segment2 pieces by splitSegments, which measureWidth and
 * parseSegments read through a one-entry static cache. The scratch label, the cache and the
 * painting UI are static and shared by all callers.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.welneria.framework.listener.JavaRuntime;
import com.welneria.framework.listener.ListUtil;
import com.jidesoft.plaf.basic.BasicStyledLabelUI;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.UIManager;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public class StyledLabelUtil
{
    /**
     * One instance, shared by paintStyled, draws every label passed there; the preferred size is
     * computed for that label right before its text is painted.
     */
    private static class AccessibleStyledLabelUI extends BasicStyledLabelUI
    {
        @Override
        protected void paintStyledText(StyledLabel c, Graphics g, int left, int right)
        {
            getPreferredSize(c);
            super.paintStyledText(c, g, left, right);
        }
    }
    
    /**
     * Captures a label's text and style ranges at construction so they can be read back later.
     */
    public static class LabelState
    {
        private String text = null;
        private StyleRange[] styleRanges = null;
        
        public LabelState(StyledLabel label)
        {
            this.text = label.getText();
            this.styleRanges = label.getStyleRanges();
        }
        
        public String getText()
        {
            return text;
        }
        
        public StyleRange[] getStyleRanges()
        {
            return styleRanges;
        }
    }
    
    public static interface TextProvider
    {
        public String getText();
    }
    
    /**
     * The single cache entry: the text and style array a segment list was computed from, compared
     * by getSegmentsCached to decide reuse.
     */
    private static class SegmentCache {
        private String text;
        private StyleRange[] ranges;
        private List<Segment2> segments;
		private SegmentCache(String text, StyleRange[] ranges, List<Segment2> segments)
		{
			super();
			this.text = text;
			this.ranges = ranges;
			this.segments = segments;
		}
        
    }
    
    /**
     * Orders StyleRange objects by start offset; being raw lets Arrays.sort take it for a
     * StyleRange array.
     */
    private static class StartComparator implements Comparator
    {
        public int compareStart(StyleRange r1, StyleRange r2)
        {
            return Integer.compare(r1.getStart(), r2.getStart());
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareStart((StyleRange)o1, (StyleRange)o2);
        }
    }

    /**
     * One piece of label text with the style range covering it, or a null style when the piece is
     * unstyled.
     */
    public static class Segment2
    {
        private StyleRange style = null;
        private String text = null;
        
        public Segment2(String text)
        {
            this.text = text;
        }
        
        public Segment2(String text, StyleRange style)
        {
            this.text = text;
            this.style = style;
        }
        
        public StyleRange getStyle()
        {
            return style;
        }
        
        public String getText()
        {
            return text;
        }
    }
    
    /**
     * A display value given as styled label markup; renderers apply it with StyledLabelBuilder.
     */
    public static class StyledText
    {
        private final String text;

        public StyledText(String text)
        {
            this.text = text;
        }

        public String getText()
        {
            return text;
        }

        public String getStyledText()
        {
            return text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    /**
     * A display value that renders like the wrapped value, with the given style ranges on top.
     */
    public static class StyledValue
    {
        private final Object value;
        private final StyleRange[] styleRanges;

        public StyledValue(Object value, StyleRange... styleRanges)
        {
            this.value = value;
            this.styleRanges = styleRanges;
        }

        public Object getValue()
        {
            return value;
        }

        public StyleRange[] getStyleRanges()
        {
            return styleRanges;
        }

        @Override
        public String toString()
        {
            return String.valueOf(value);
        }
    }

    public static final StartComparator startComparator = new StartComparator();
    
    public static final int WRAP_WIDTH = 350;
    
    private static final AccessibleStyledLabelUI accessibleUI = new AccessibleStyledLabelUI();
    
    public static final String HIDDEN_STYLE_TAG = "he";
    public static final int HIDDEN_STYLE_FLAG = 1024;
    
    public static final String PLAIN_STYLE_TAG = "pe";
    public static final int PLAIN_STYLE_FLAG = 2048;
    
    private static final StyledLabelBuilder styleBuilder = new StyledLabelBuilder();
    
    static
    {
        // register custom style tags with their own flags
        styleBuilder.register(HIDDEN_STYLE_TAG, 0, HIDDEN_STYLE_FLAG);
        styleBuilder.register(PLAIN_STYLE_TAG, 0, PLAIN_STYLE_FLAG);
    }

    /**
     * With style ranges the result is joined from the segments, which run from the start of the
     * text to its end without gaps; without ranges the label text is returned directly.
     */
    public static String getPlainText(StyledLabel label)
    {
        StyleRange[] styles = label.getStyleRanges();
        if (styles.length > 0)
        {
	        List<Segment2> segments = splitSegments(label, styles);
	
	        StringBuilder result = new StringBuilder();
	        for (Segment2 segment : segments)
	        {
	            result.append(segment.getText());
	        }
	        return result.toString();
        }
        else
        {
            return label.getText();
        }
    }
    
    /**
     * Cuts the text at range boundaries, in start order, into unstyled gaps and styled pieces.
     * Example: text "Hello world" with one range starting at 6 of length 5 gives "Hello " unstyled
     * and "world" with that range; a length of -1 makes a range run to the end of the text. A
     * range starting inside an already covered part adds nothing. The passed array is sorted in
     * place, and null or empty text gives an empty list.
     */
    public static List<Segment2> splitSegments(StyledLabel label, StyleRange[] styles)
    {
        List<Segment2> segments = new ArrayList<Segment2>();
        Arrays.sort(styles, startComparator);
        String text = label.getText();
        if (text != null && text.length() > 0)
        {
            int lastSegmentEnd = 0;
            for (StyleRange r : styles)
            {
                // A gap before this range becomes an unstyled segment so the pieces stay
                // contiguous.
                if (r.getStart() > lastSegmentEnd)
                {
                    segments.add(new Segment2(text.substring(lastSegmentEnd, r.getStart())));
                    lastSegmentEnd = r.getStart();
                }
                if (r.getStart() == lastSegmentEnd)
                {
                    if (r.getLength() == -1)
                    {
                        segments.add(new Segment2(text.substring(lastSegmentEnd), r));
                        lastSegmentEnd = text.length();
                    }
                    else
                    {
                        segments.add(new Segment2(text.substring(lastSegmentEnd, lastSegmentEnd + r.getLength()), r));
                        lastSegmentEnd += r.getLength();
                    }
                }
                else if (r.getStart() < lastSegmentEnd)
                {
                    // overlapping styles are ignored
                }
            }
            // Text after the last range is kept as a final unstyled segment.
            if (lastSegmentEnd < text.length())
            {
                segments.add(new Segment2(text.substring(lastSegmentEnd)));
            }
        }
        return segments;
    }
    
    /**
     * Scratch label used by parseSegments and stripStyles to turn markup into text and ranges.
     */
    private static StyledLabel scratchLabel = new StyledLabel();
    /**
     * Most recent splitSegments result, reused while the text and ranges stay equal.
     */
    private static SegmentCache lastResult;
    
    /**
     * Escapes markup characters so text shows literally. Backslashes are doubled first, since
     * doing it later would double the backslashes just added for colons and braces. Example:
     * "a:b{" has an unmatched brace, so it becomes "a:b" and then "a\:b". Null stays null.
     */
    public static String escape(String text)
    {
        if (text == null)
            return null;
        if (hasUnbalancedBraces(text))
        {
        	// drop all braces when they don't balance
            text = text.replace("{", "").replace("}", "");
        }
        return text.replace("\\", "\\\\").replace(":", "\\:").replace("{", "\\{").replace("}", "\\}");
    }

    // watch out for brace-imbalanced text
    private static boolean hasUnbalancedBraces(String text)
    {
        if (text.isEmpty())
            return false;
        
        // Adds one per opening brace and subtracts one per closing brace; only the final count
        // matters, so "}{" counts as balanced.
        int braceCounter = 0;
        int len = text.length();
        for (int i = 0; i < len; i++)
        {
            char ch = text.charAt(i);
            if (ch == '{')
            {
                braceCounter++;
            }
            else if (ch == '}')
            {
                braceCounter--;
            }
        }
        return braceCounter != 0;
    }
    
    public static String unescape(String text)
    {
        // Undoes the four escapes written by escape, turning the doubled backslash back last.
        return text.replace("\\{", "{").replace("\\}", "}").replace("\\:", ":").replace("\\\\", "\\");
    }

    public static String colorTag(Color color)
    {
        // getRGB gives an ARGB int; for an opaque color its hex string has eight digits and the
        // first two, the alpha byte, are dropped. Example: opaque red 0xFFFF0000 gives "ffff0000",
        // then "ff0000", so the tag is f:#ff0000.
        return "f:#"+ListUtil.padLeft(Integer.toHexString(color.getRGB()), '0', 8).substring(2);
    }
    
    // returns the pixel width of the text between start (inclusive) and end (exclusive),
    //   measured with the label's font and the given style ranges
    public static int measureWidth(StyledLabel label, StyleRange[] styles, int start, int end)
    {
        // Example: segments "Hello " (unstyled) and "world" (bold), start 3, end 8. The first
        // segment starts measuring and is cut to "lo " at base metrics; the second ends it, is cut
        // to "wo" and is measured with a derived bold font. The sum of both widths is returned,
        // and a start beyond the text gives 0.
        List<Segment2> segments = getSegmentsCached(label, styles);
        Font initialFont = resolveFont(label);
        Font baseFont = initialFont;

        FontMetrics baseMetrics = label.getFontMetrics(baseFont);

        int currentStart = 0;
        int length = 0;
        boolean started = false;
        boolean ended = false;
        for (Segment2 segment : segments)
        {
            StyleRange style = segment.getStyle();
            String text = segment.getText();

            // skip overflow characters before or after visible characters
            if (!started && currentStart + text.length() > start)
            {
                started = true;
                if (end <= currentStart + text.length())
                {
                    ended = true;
                    text = text.substring(start - currentStart, end - currentStart);
                }
                else
                {
                    text = text.substring(start - currentStart);
                }
            }
            else if (end <= currentStart + text.length())
            {
                ended = true;
                text = text.substring(0, end - currentStart);
            }
            
            if (started)
            {
                // We'll re-derive fonts from the base font so that we can assume each font derivation is independent.
                Font font = resolveFont(label);
                // Superscript and subscript pieces are measured at the base size divided by the
                // range's shrink ratio, rounded; size 12 with ratio 1.5 gives 8.
                float fontSize = (float)((style == null || (!style.isSuperscript() && !style.isSubscript())) ? font.getSize() : Math.round(font.getSize()/style.getFontShrinkRatio()));
                // A derived font is built only when the range changes the font style or size;
                // otherwise the base metrics are reused.
                if (style != null && ((style.getFontStyle() != -1 && font.getStyle() != style.getFontStyle()) || font.getSize() != fontSize))
                {
                    font = font.deriveFont(style.getFontStyle() == -1 ? font.getStyle() : style.getFontStyle(), fontSize);
                    FontMetrics metrics = label.getFontMetrics(font);
                    length += metrics.stringWidth(text);
                }
                else
                {
                    length += baseMetrics.stringWidth(text);
                }
            }
            
            if (ended)
                break;
            
            // Advances by the full segment length, not the cut text, so currentStart stays in
            // label text positions.
            currentStart += segment.getText().length();
        }

        return length;
    }

    /**
     * Measuring falls back to the look-and-feel label font when the label has none, for both base
     * metrics and derived fonts.
     */
    private static Font resolveFont(StyledLabel label) {
		Font initialFont = label.getFont();
        if (initialFont == null)
        {
            // fall back to the default label font
            initialFont = UIManager.getFont("Label.font");
        }
		return initialFont;
	}

    public static List<Segment2> parseSegments(String text)
    {
        // Parses the markup into the shared scratch label and splits the result through the cache.
        StyledLabelBuilder.setStyledText(scratchLabel, text);
        StyleRange[] styles = scratchLabel.getStyleRanges();

        return getSegmentsCached(scratchLabel, styles);
    }

	/**
	 * Keeps one entry in a static field: the list is recomputed only when the text or the style
	 * array (compared element by element with equals) differs from the last call, so alternating
	 * between two labels recomputes each time.
	 */
	public static List<Segment2> getSegmentsCached(StyledLabel label, StyleRange[] styles) {

        String text = label.getText();
        if (lastResult == null || !text.equals(lastResult.text) || !Arrays.equals(styles, lastResult.ranges))
        {
        	List<Segment2> segments = splitSegments(label, styles);
        	lastResult = new SegmentCache(text, styles, segments);
        }

		return lastResult.segments;
	}

    public static void applyStyledText(StyledLabel label, String text, HyperlinkContainer container)
    {
        styleBuilder.configure(label, text);
        
        // Hyperlink ranges are laid out after the label has been configured from the markup; a
        // null container or null link list skips this step.
        if (container != null)
        {
            List<StyledLabelHyperlink> links = container.getHyperlinks();
            if (links != null)
            {
                for (StyledLabelHyperlink link : links)
                {
                    link.layoutRanges(label);
                }
            }
        }
    }

    /**
     * Returns the element of states equal to state, with its ranges cleared, so an existing
     * hyperlink object carries over; with no match or a null list the given state is returned
     * unchanged.
     */
    public static StyledLabelHyperlink findOrReuseState(StyledLabelHyperlink state, List<StyledLabelHyperlink> states)
    {
        if (states != null)
        {
	        for (StyledLabelHyperlink s : states)
	        {
	            if (s.equals(state))
	            {
	                // clear the ranges so the existing hyperlink can be reused
	                s.clearRanges();
	                state = s;
	                break;
	            }
	        }
        }
        return state;
    }

    public static void appendState(StringBuilder doc, StyledLabelHyperlink state, List<StyledLabelHyperlink> states, List<StyledLabelHyperlink> prevStates)
    {
        // The state kept is the matching one from prevStates when present; it is added to states
        // and its style code written to doc.
        state = findOrReuseState(state, prevStates);
        states.add(state);
        StyledLabelHyperlink.appendStyleCode(state, doc);
    }

    public static void paintStyledWithGraphics(StyledLabel label, Graphics2D g, int xStart, int xEnd)
    {
        // Painting goes through wrapGraphics, which on a JetBrains runtime at Java 17 or later
        // drops every rendering-hint change made during painting.
        paintStyled(label, wrapGraphics(g), xStart, xEnd);
    }

	private static Graphics wrapGraphics(Graphics2D g) {
		if (JavaRuntime.isJetBrains && JavaRuntime.isJava17OrLater())
        {
            // ignore rendering hint changes on JetBrains runtimes
            g = new Graphics2DDelegate(g)
            {
                @Override
                public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
                {
                }
                
                @Override
                public void setRenderingHints(Map<?, ?> hints)
                {
                }
                
                @Override
                public void addRenderingHints(Map<?, ?> hints)
                {
                }
            };
        }
		return g;
	}

    public static void paintStyled(StyledLabel label, Graphics g, int xStart, int xEnd)
    {
        accessibleUI.paintStyledText(label, g, xStart, xEnd);
    }

    public static void appendEscaped(String text, StringBuilder doc)
    {
        doc.append(escape(text));
    }

    public static void appendDefaultStyled(String text, StringBuilder doc)
    {
        // Colors the text with ThemeColors.separatorColor through appendColored.
        appendColored(text, ThemeColors.separatorColor, doc);
    }

    public static void appendColored(String text, Color color, StringBuilder doc)
    {
        // Writes {escaped text:f:(r,g,b)}, leaving out alpha. Example: "a:b" in color 128,0,0
        // gives {a\:b:f:(128,0,0)}.
        doc.append("{");
        doc.append(escape(text));
        doc.append(":f:(");
        doc.append(color.getRed());
        doc.append(",");
        doc.append(color.getGreen());
        doc.append(",");
        doc.append(color.getBlue());
        doc.append(")}");
    }

    /**
     * Escapes the text for styled output; plain output keeps it as it is.
     */
    public static String format(String text, boolean styled)
    {
        return styled ? escape(text) : text;
    }

    /**
     * Ends a style block opened with "{", giving its text the default (separator) color.
     */
    public static void closeStyle(StringBuilder doc)
    {
        Color color = ThemeColors.separatorColor;
        doc.append(":f:(");
        doc.append(color.getRed());
        doc.append(",");
        doc.append(color.getGreen());
        doc.append(",");
        doc.append(color.getBlue());
        doc.append(")}");
    }

    public static List<StyledLabelHyperlink> appendSnapshot(StringBuilder doc, List<StyledLabelHyperlink> states, StyledLabelHyperlink state)
    {
        // Returns a new list holding only this state, written after a separating space; the passed
        // states are only searched for an object to reuse.
        doc.append(' ');
        state = findOrReuseState(state, states);
        List<StyledLabelHyperlink> result = new ArrayList<StyledLabelHyperlink>();
        result.add(state);
        StyledLabelHyperlink.appendStyleCode(state, doc);
        return result;
    }
    
    public static String stripStyles(String text)
    {
        // Returns the plain text the builder leaves on the scratch label after parsing the markup.
        StyledLabelBuilder.setStyledText(scratchLabel, text);
        return scratchLabel.getText();
    }

    public static void setStyledText(StyledLabel label, String text)
    {
        // wrap the text at WRAP_WIDTH
        StyledLabelBuilder.setStyledText(label, wrapToWidth(text));
    }
    
    public static String wrapToWidth(String text)
    {
        return ListUtil.truncate(text, WRAP_WIDTH);
    }

    public static boolean hasStyles(String message)
    {
        // True when the text holds at least one {text:style} block whose separating colon is
        // unescaped.
        return markupPattern.matcher(message).find();
    }

    /**
     * Group 1 takes the block text, made of escaped characters or any character but colon and
     * closing brace; the lookbehind requires the separating colon to be unescaped, and the style
     * runs to the next closing brace.
     */
    private static final Pattern markupPattern = Pattern.compile("\\{((?:\\\\.|[^:}])*)(?<!\\\\):[^}]*}");

    public static String stripMarkup(String message)
    {
        // Example: "{Save:b} now" becomes "Save now"; escapes are then undone across the whole
        // result.
        return unescape(markupPattern.matcher(message).replaceAll("$1"));
    }

    public static String fromXhtml(String tip)
    {
        // Converts simple XHTML into markup: the text is wrapped in html tags when needed, parsed
        // with external entities and external DTD loading switched off, and walked by appendXhtml.
        // Any failure is printed with the text and rethrown as RuntimeException. Example: "Hi
        // <b>x</b>" gives "Hi {x:b}".
        SAXBuilder sb = new SAXBuilder();
        try
        {
            // don't resolve external entities or DTDs
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = sb.build(new InputSource(new StringReader(wrapHtml(tip))));
            StringBuilder result = new StringBuilder();
            appendXhtml(doc.getRootElement(), result);
            return result.toString();
        }
        catch (Exception e)
        {
            System.err.println("Error for XHTML text \""+tip+"\"");
            throw new RuntimeException(e);
        }
    }

	private static String wrapHtml(String tip) {
		// The check uses the trimmed lowercase text, but the tags are added to the untrimmed
		// original.
		String lowTip = tip.trim().toLowerCase();
        if (!lowTip.startsWith("<html>"))
        {
            tip = "<html>"+tip;
        }
        if (!lowTip.endsWith("</html>"))
        {
            tip += "</html>";
        }
		return tip;
	}

    /**
     * b, i and font write only their direct text as one escaped block, so elements nested inside
     * them are not written; p adds a blank line before its content, and any other element is
     * walked for its content.
     */
    @SuppressWarnings("unchecked")
    private static void appendXhtml(Element element, StringBuilder doc)
    {
        for (Content c : (List<Content>)element.getContent())
        {
            if (c instanceof Text)
            {
                doc.append(((Text)c).getText());
            }
            else if (c instanceof Element)
            {
                Element e = (Element)c;
                switch (e.getName())
                {
                case "b":
                    doc.append("{");
                    appendEscaped(e.getText(), doc);
                    doc.append(":b}");
                    break;
                case "i":
                    doc.append("{");
                    appendEscaped(e.getText(), doc);
                    doc.append(":i}");
                    break;
                case "p":
                    doc.append("\n\n");
                    appendXhtml(e, doc);
                    break;
                case "font":
                    // supports font color
                    doc.append("{");
                    appendEscaped(e.getText(), doc);
                    doc.append(":f:");
                    String color = e.getAttributeValue("color");
                    // A missing leading # is added before the color value.
                    if (!color.startsWith("#"))
                        doc.append("#");
                    doc.append(color);
                    doc.append("}");
                    break;
                default: 
                    // append contents of any other element
                    appendXhtml(e, doc);
                    break;
                }
            }
        }
    }

    /**
     * Example: "a:b" gives {a\:b:b}.
     */
    public static String boldMarkup(String text)
    {
        return "{"+escape(text)+":b}";
    }
}
