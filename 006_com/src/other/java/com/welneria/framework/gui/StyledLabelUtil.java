/*
 * Helpers for JIDE StyledLabel text. They split the text into plain and styled segments, measure
 * the pixel width of a character span, build markup from escaped text, colours and hyperlinks, and
 * paint through a shared UI. measureRange reads segments through getSegments, which reuses the
 * last split while the text and ranges are unchanged. The single-entry cache and the shared UI are
 * static and unsynchronized.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.platform.StringUtils;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StyledLabelUtil {
	public static final StyleRangeStartComparator rangeComparator = new StyleRangeStartComparator();
	private static final StyledLabelUtil$AccessibleStyledLabelUI ui = new StyledLabelUtil$AccessibleStyledLabelUI();
	/**
	 * Holds only the most recent text, ranges and segments; a call for a different label replaces
	 * them.
	 */
	private static StyledLabelData cache;
	
	public static String getPlainText(StyledLabel component) {
		StyleRange[] ranges = component.getStyleRanges();
		if (ranges.length > 0) {
			List<StyledText> items = splitIntoSegments(component, ranges);
			StringBuilder sb = new StringBuilder();
			for (StyledText item : items) {
				sb.append(item.getText());
			}
			return sb.toString();
		} else {
			return component.getText();
		}
	}
	
	public static List splitIntoSegments(StyledLabel component, StyleRange[] ranges) {
		List<StyledText> items = new ArrayList<StyledText>();
		// The caller's array is sorted in place, and the loop below relies on ranges arriving in
		// ascending start order.
		Arrays.sort(ranges, rangeComparator);
		int index = 0;
		String text = component.getText();
		if (text == null || text.length() == 0) return items;
		// Example: for "Hello world" with ranges (start 0, length 5) and (start 6, length -1), the
		// first range yields styled "Hello" and index 5. The second range starts after 5, so it
		// yields plain " " and then styled "world" to the end, since length -1 means the rest of
		// the text.
		for (StyleRange range : ranges) {
			if (range.getStart() > index) {
				items.add(new StyledText(text.substring(index, range.getStart())));
				index = range.getStart();
			}
			
			if (range.getStart() == index) {
				if (range.getLength() == -1) {
					items.add(new StyledText(text.substring(index), range));
					index = text.length();
				} else {
					items.add(new StyledText(text.substring(index, index + range.getLength()), range));
					index += range.getLength();
				}
			} else if (range.getStart() < index) {
				//overlapping style ranges, ignoring
			}
		}
		
		// Any text after the last range becomes a final unstyled segment.
		if (index < text.length()) {
			items.add(new StyledText(text.substring(index, text.length())));
		}
		
		return items;
	}
	
	public static String escape(String value) {
		if (value == null) return null;
		// Backslashes are escaped first so the ones added for ':' and '{' are not doubled again;
		// for example, "a:b" becomes "a\:b".
		value = value.replace("\\", "\\\\");
		value = value.replace(":", "\\:");
		value = value.replace("{", "\\{");
		return value;
	}
	
	public static String colorToMarkup(Color color) {
		// getRGB puts alpha in the top byte, so the first two hex digits are dropped. Opaque red,
		// for example, gives "ffff0000" and returns "f:#ff0000".
		String s = Integer.toHexString(color.getRGB());
		s = StringUtils.padLeft(s, '0', 8);
		s = s.substring(2);
		return "f:#" + s;
	}
	
	public static int measureRange(StyledLabel styledLabel, StyleRange[] styleRanges, int start, int end) {
		List<StyledText> items = getSegments(styledLabel, styleRanges);
		Font baseFont = styledLabel.getFont();
		FontMetrics defaultMetrics = styledLabel.getFontMetrics(baseFont);
		//keep a sum of the character length of elapsed items so we know when we are in the range
		int length = 0;
		//keep a sum of the display width of the chosen range items so we can return it
		int value = 0;
		boolean foundStart = false;
		boolean foundEnd = false;
		// start and end are character offsets into the label text, with end exclusive. Example:
		// with segments "Hello" (bold), " " and "world", start 3 and end 8 measure "lo" in bold,
		// then " ", then "wo", where the loop stops.
		for (StyledText item : items) {
			StyleRange range = item.getStyleRange();
			String content = item.getText();
			
			if (!foundStart && (length + content.length()) > start) {
				foundStart = true;
				if (end <= (length + content.length())) {
					foundEnd = true;
					//final item, substring both ends
					content = content.substring(start - length, end - length);
				} else {
					//first item within range, will go to the end unless overruled in following else if
					//substring beginning of item
					content = content.substring(start - length);
				}
			} else if (end <= (length + content.length())) {
				foundEnd = true;
				//final item, substring end of item
				content = content.substring(0, end - length);
			}
			
			if (foundStart) {				
				//handle regular style ranges
				FontMetrics metrics = null;
				
				int fontSize = baseFont.getSize();
				if (range != null && (range.isSuperscript() || range.isSubscript())) {
					// Superscript and subscript text is measured at the base size divided by the
					// shrink ratio; for example, 12 / 1.5 rounds to 8.
					fontSize = Math.round((float) (baseFont.getSize()) / (float) range.getFontShrinkRatio());
				}

				Font font = styledLabel.getFont();
				// A derived font is used only when the range sets a style that differs from the
				// label font, or when the size changed. A style of -1 keeps the label's style.
				if (range != null && (range.getFontStyle() != -1 && font.getStyle() != range.getFontStyle() || font.getSize() != fontSize)) {
					int fontStyle = font.getStyle();
					if (range.getFontStyle() != -1) {
						fontStyle = range.getFontStyle();
					}
					font = font.deriveFont(fontStyle, (float) fontSize);
					metrics = styledLabel.getFontMetrics(font);
					
					value += metrics.stringWidth(content);
				} else {
					metrics = defaultMetrics;
					value += metrics.stringWidth(content);
				}
			}
			if (foundEnd) break;
			// length grows by the whole segment, not by the trimmed content, so offsets stay in
			// label-text coordinates.
			length += item.getText().length();
		}
		return value;
	}
	
	public static List getSegments(StyledLabel styledLabel, StyleRange[] styleRanges) {
		String text = styledLabel.getText();
		// A hit needs equal text and Arrays.equals on the ranges. A miss also sorts the passed
		// array in place through splitIntoSegments.
		if (cache != null && text.equals(cache.text) && Arrays.equals(styleRanges, cache.styleRanges)) {
			return cache.items;
		} else {
			List items = splitIntoSegments(styledLabel, styleRanges);
			cache = new StyledLabelData(text, styleRanges, items);
			return items;
		}
	}
	
	public static void applyStyledText(StyledLabel component, String content, HyperlinkContainer container) {
		StyledLabelBuilder.setStyledText(component, content);
		if (container != null) {
			List<Hyperlink> hyperlinks = container.getHyperlinks();
			if (hyperlinks != null) {
				for (Hyperlink hyperlink : hyperlinks) {
					hyperlink.computeRanges(component);
				}
			}
		}
	}

	//returns the equal hyperlink from currentTags with its ranges cleared, or the given tag if there is none
	public static Hyperlink resolveTag(Hyperlink tag, List currentTags) {
		if (currentTags != null) {
			for (Iterator j = currentTags.iterator(); j.hasNext();) {
				Hyperlink taggedItem = (Hyperlink) j.next();
				if (taggedItem.equals(tag)) {
					taggedItem.clearRanges();
					return taggedItem;
				}
			}
		}
		return tag;
	}
	
	public static void appendTag(StringBuilder sb, Hyperlink tag, List hyperlinks, List currentTags) {
		// If currentTags already holds an equal hyperlink, that object is reused with its ranges
		// cleared and added to the list instead of the new one.
		tag = resolveTag(tag, currentTags);
		hyperlinks.add(tag);
		sb.append("{");
		sb.append(escape(tag.getText()));
		// Active links get STYLE_SECONDARY and inactive ones STYLE_PRIMARY.
		if (tag.isActive()) {
			sb.append(Hyperlink.STYLE_SECONDARY);
		} else {
			sb.append(Hyperlink.STYLE_PRIMARY);
		}
	}
	
	public static void paintStyledText(StyledLabel styledLabel, Graphics graphics, int textX, int textY) {
		ui.paintStyledText(styledLabel, graphics, textX, textY);
	}
}
