/*
 * Builds call-path text for stack-trace labels, either as plain text or as styled-label markup
 * depending on the flag given at construction. The static helpers join segments with arrow
 * separators, and appendPathSegment is called once per path element with an increasing index,
 * stopping after five elements.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.source.browser.FilterSpec;
import com.zendeno.core.source.browser.HostManifest;

import java.util.StringTokenizer;

import javax.swing.UIManager;

public class CallPathFormatter implements FilterSpec {
	private static final char LEFT_ARROW_CHAR = '\u2190';
	private static final char RIGHT_ARROW_CHAR = '\u2192';


	/**
	 * StringTokenizer skips empty tokens, so "a\t\tb" gives two segments, not three; text without
	 * a tab is returned unchanged.
	 */
	public static String replaceTabsWithArrows(String traceElement, boolean html) {
		if (traceElement.contains("\t")) {
			StringTokenizer st = new StringTokenizer(traceElement, "\t");
			StringBuilder elemElements = new StringBuilder();
			while (st.hasMoreTokens()) {
				elemElements.append(st.nextToken());
				if (st.hasMoreTokens()) {
					if(html) {
						appendRightArrow(elemElements, true);
					} else {
						appendLeftArrow(elemElements, true);
					}
				}
			}
			traceElement = elemElements.toString();
		}
		return traceElement;
	}

	public static void appendLeftArrow(StringBuilder sb, boolean html) {
		sb.append(" ");
		// The arrow glyph is used only when the label font can show it; otherwise the ASCII form
		// is written.
		if (html && LEFT_ARROW_SUPPORTED) {
			sb.append(LEFT_ARROW_STYLED);
		} else {
			sb.append("<-");
		}
		sb.append(" ");
	}

	public static void appendRightArrow(StringBuilder sb, boolean html) {
		sb.append(" ");
		if (html && RIGHT_ARROW_SUPPORTED) {
			sb.append(RIGHT_ARROW_STYLED);
		} else {
			sb.append("->");
		}
		sb.append(" ");
	}

	/**
	 * Both flags are computed once, when the class loads, from the current look-and-feel label
	 * font.
	 */
	private static final boolean LEFT_ARROW_SUPPORTED = UIManager.getFont("Label.font").canDisplay(LEFT_ARROW_CHAR);
	private static final boolean RIGHT_ARROW_SUPPORTED = UIManager.getFont("Label.font").canDisplay(RIGHT_ARROW_CHAR);

	private static final String LEFT_ARROW_STYLED = "{" + LEFT_ARROW_CHAR + ":b,pe,f:(128,128,128)}";
    private static final String RIGHT_ARROW_STYLED = "{" + RIGHT_ARROW_CHAR + ":b,pe,f:(128,128,128)}";

    private final boolean styled;

	public CallPathFormatter(boolean styled) {
		this.styled = styled;
	}

	@Override
	public String formatLabel(HostManifest removedNodeName) {
		return removedNodeName.toString();
	}

	@Override
	public boolean appendPathSegment(StringBuilder sb, String methodName, int elementIndex, boolean omitMethod, boolean removedNode) {
		if (elementIndex > 0) {
			appendLeftArrow(sb, styled);
		}
		if (elementIndex == 5) {
			if (!styled) {
				sb.append("...");
			}
			return false;
		}

		int lastSpace = methodName.lastIndexOf(' ');
		if (omitMethod && lastSpace != -1) {
			sb.append(styleText(methodName.substring(0, lastSpace), removedNode));
		} else {
			sb.append(styleText(methodName, removedNode));
		}

		return elementIndex < 5;
	}

	@Override
	public boolean isStyled() {
		return styled;
	}

	private String styleText(String text, boolean removedNode) {
		// Removed nodes are passed through unescaped even in styled mode.
		return styled && !removedNode ? StyledLabelUtil.escape(text) : text;
	}
}
