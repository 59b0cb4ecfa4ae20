/*
 * Extends the code editor with look-and-feel styling and with a fallback for measuring and drawing
 * text when EditorUiUtils reports that the painter's graphics is not ready. In that case
 * _offsetToX measures token widths itself, xToOffset searches a line using that measure, and the
 * painter draws the caret without the base implementation. The token list for one line is cached
 * on the StyledEditorPainter, keyed by line index, so a line is tokenized again only when a
 * different line is measured. Widths are corrected for spaces under HiDPI scaling.
 */
package com.welneria.editor.ui;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.util.StringUtils;
import com.intellij.ui.DarculaColors;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.CodeEditorPainter;
import com.jidesoft.editor.SyntaxStyle;
import com.jidesoft.editor.SyntaxStyleSchema;
import com.jidesoft.editor.caret.CaretPosition;
import com.jidesoft.editor.tokenmarker.Token;
import com.jidesoft.editor.tokenmarker.TokenMarker;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.text.Segment;

public class StyledCodeEditor extends CodeEditor {

	public StyledCodeEditor() {
		super();
		if (EditorUiUtils.isCustomLookAndFeel()) {
			setBorder(UIManager.getBorder("ScrollPane.border"));
			if (EditorUiUtils.isDarcula()) {
				getLineNumberMargin().setForeground(DarculaColors.RED);
			}
		}
	}

	@Override
	protected CodeEditorPainter createCodeEditorPainter(CodeEditor codeEditor) {
		CodeEditorPainter painter = new StyledEditorPainter(codeEditor);
		painter.setBackground(EditorUiUtils.getEditorBackground());
		painter.setForeground(UIManager.getColor("TextArea.foreground"));
		return painter;
	}
	
	@Override
	protected JScrollBar createScrollBar(int orientation) {
		JScrollBar scrollBar = super.createScrollBar(orientation);
		if (EditorUiUtils.isCustomLookAndFeel()) {
			scrollBar.setOpaque(true);
		}
		return scrollBar;
	}
	
	@Override
	public int _offsetToX(int offset) {
		// With ready graphics the base computation is used unchanged; otherwise the token walk
		// below gives the x position.
		if (isGraphicsReady()) {
			return super._offsetToX(offset);
		}
		return tokenOffsetToX(offset);
	}

	private boolean isGraphicsReady() {
		return EditorUiUtils.isGraphicsReady((Graphics2D)_painter.getGraphics());
	}

	// Measures the x position of an offset token by token, used instead of the default
	// implementation when the painter's graphics can't be used for it
	private int tokenOffsetToX(int offset) {
		TokenMarker tokenMarker = getTokenMarker();
		int line = getLineNumber(offset);
		if (line < 0 || line >= getLineCount()) {
			// An offset whose line lies outside the document maps to the scroll origin
			// _horizontalOffset.
			return _horizontalOffset;
		}
		// Offset 0 on the first line, and a line whose text cannot be read into lineSegment, also
		// map to the scroll origin without measuring.
		if (offset == 0 && line == 0 || !getLineText(line, lineSegment)) {
			return _horizontalOffset;
		}
		// From here offset counts characters from its line start, while segmentOffset keeps the
		// segment's first position so the loop can tell how far lineSegment.offset has advanced.
		offset -= getLineStartOffset(line);
		int segmentOffset = lineSegment.offset;
		int x = _horizontalOffset;

		Token tokens;
		if (tokenMarker == null) {
			// Without a token marker, the whole line is one token of id 0 and is measured in the
			// default style.
			tokens = new Token(lineSegment.count, (byte) 0);
		} else {
			StyledEditorPainter painter = (StyledEditorPainter) _painter;
			// A different line, or no cached list yet, calls markTokens and replaces the painter's
			// cache; otherwise the cached list is reused.
			if (painter.getCurrentLineIndex() != line || painter.getCurrentLineTokens() == null) {
				painter.setCurrentLineIndex(line);
				tokens = tokenMarker.markTokens(lineSegment, line);
				painter.setCurrentLineTokens(tokens);
			} else {
				tokens = painter.getCurrentLineTokens();
			}
		}

		Font defaultFont = _painter.getFont();
		SyntaxStyleSchema schema = getStyles();

		for (; ; ) {
			byte id = tokens.id;
			// The token list ends at a token with id 127, so the walk stops there even if the
			// offset lies past every measured token.
			if (id == 127) {
				break;
			}

			SyntaxStyle style = schema.getStyle(id);

			Graphics2D graphics = (Graphics2D) _painter.getGraphics();
			FontMetrics fontMetrics;
			if (graphics == null) {
				fontMetrics = _painter.getFontMetrics();
			} else {
				// A missing style, or id 0 with no foreground, uses the painter's default font;
				// any other style sets its font flags on the graphics before the metrics are read.
				if (style == null || id == 0 && style.getForeground() == null) {
					if (!defaultFont.equals(graphics.getFont())) {
						graphics.setFont(defaultFont);
					}
				} else {
					style.setGraphicsFlags(graphics, defaultFont);
				}
				fontMetrics = graphics.getFontMetrics();
			}

			int length = tokens.length;

			// True when the offset lies inside the current token. Example: with token lengths 3
			// and 5 and line offset 5, the first token fails 5 < 3, so all 3 of its characters are
			// measured and the segment moves on; the second passes 5 < 8, so count becomes 5 - 3 =
			// 2, those 2 characters are added and the loop ends.
			if (offset + segmentOffset < lineSegment.offset + length) {
				lineSegment.count = offset - (lineSegment.offset - segmentOffset);
				x += measureSegmentWidth(lineSegment, fontMetrics, graphics);
				break;
			} else {
				lineSegment.count = length;
				x += measureSegmentWidth(lineSegment, fontMetrics, graphics);
				// lineSegment is advanced in place, so after the loop its offset and count no
				// longer describe the whole line.
				lineSegment.offset += length;
			}
			tokens = tokens.next;
		}
		return x;
	}

	private int measureSegmentWidth(Segment segment, FontMetrics fontMetrics, Graphics2D graphics) {
		// An empty segment, as when the offset sits at a token's start, adds no width.
		if (segment.count <= 0) {
			return 0;
		}
		String text = segment.toString();
		double hiDpiScale = EditorUiUtils.getScale(graphics);
		// Example: with a 3 pixel space at scale 1.5, the scaled width 4.5 rounds up to 5, so each
		// space is counted 0.5 / 1.5 ≈ 0.33 pixels narrower and "a b c" loses about 0.67 before
		// rounding. At scale 1 the integer width gives no correction.
		double scaledSpaceWidth = fontMetrics.stringWidth(" ") * hiDpiScale;
		double spacePixelSize = (Math.ceil(scaledSpaceWidth) - scaledSpaceWidth) / hiDpiScale;
		return (int)Math.round(fontMetrics.stringWidth(text) - spacePixelSize * StringUtils.countChar(' ', text));
	}

	@Override
	public int xToOffset(int y, int x) {
		// y is used as a line index here. Each character's x comes from _offsetToX, and the first
		// offset whose x reaches the requested x is returned; an empty line, or an x beyond the
		// last character, falls through to the base method.
		if (!isGraphicsReady()) {
			int startOffset = getLineStartOffset(y);
			String line = getLineText(y);
			for (int i = 0; i < line.length(); i++) {
				int nextX = _offsetToX(startOffset + i);
				if (nextX >= x) {
					return startOffset + i;
				}
			}
		}
		return super.xToOffset(y, x);
	}

	public static class StyledEditorPainter extends CodeEditorPainter {

		public StyledEditorPainter(CodeEditor codeEditor) {
			super(codeEditor);
		}

		@Override
		public void paint(Graphics g) {
			EditorUiUtils.paintWithHints(g, () -> super.paint(g));
		}

		@Override
		protected void paintHighlight(Graphics gr, int line, int y, CaretPosition caret, CaretPosition mark, int lineEnd) {
			EditorUiUtils.paintHighlightWithHints(gr, () -> super.paintHighlight(gr, line, y, caret, mark, lineEnd));
		}
		
		// Draws the caret directly when the default caret painting can't use the graphics
		@Override
		protected void paintCaret(final Graphics g, final int line) {
			if (EditorUiUtils.isGraphicsReady((Graphics2D)g)) {
				super.paintCaret(g, line);
			} else if (_editor.isCaretVisible() && line >= _editor.getFirstLine() && line <= _editor.getFirstLine() + _editor.getVisibleLines()) {
				CaretPosition viewPosition = _editor.getCaretModel().getViewPosition();
				int x = this.columnToX(line, viewPosition.column);
				int width;
				if (!_editor.isBlockCaret() && !_editor.isOverwriteEnabled()) {
					// A plain insert caret is one pixel wide; a block or overwrite caret is as
					// wide as 'w'.
					width = 1;
				} else {
					width = _fm.charWidth('w');
				}
				int y = this.getCaretStartY(line);
				int height = getCaretHeight();
				g.setColor(_editor.getCaretColor());
				// Overwrite mode fills an XOR rectangle against the line highlight color, then
				// restores paint mode so later drawing is not XORed; otherwise a vertical line of
				// the caret height is drawn.
				if (_editor.isOverwriteEnabled()) {
					g.setXORMode(_editor.getLineHighlightColor());
					g.fillRect(x, y, width, height - 1);
					g.setPaintMode();
				} else {
					g.drawLine(x, y, x, y + height - 1);
				}
			}
		}

		public Token getCurrentLineTokens() {
			return currentLineTokens;
		}

		public int getCurrentLineIndex() {
			return currentLineIndex;
		}

		/**
		 * Converts a view column to pixels. The x of the matching model offset is taken first. One
		 * space width is then added per model column past the line's end without line breaks, and
		 * one per view column the model does not map back to. Example: on "ab\n", model column 4
		 * is 2 past the trimmed length 2, so two space widths are added.
		 */
		public int columnToX(final int line, final int column) {
			CaretPosition caretPosition = new CaretPosition(line, column);
			CaretPosition modelPosition = _editor.viewToModelPosition(caretPosition);
			int trimmedLineLength = trimmedLineLength(modelPosition.line);
			int x = _editor.offsetToX(_editor.modelPositionToOffset(modelPosition));
			FontMetrics fontMetrics = getFontMetrics();
			if (modelPosition.column > trimmedLineLength) {
				x += (modelPosition.column - trimmedLineLength) * fontMetrics.charWidth(' ');
			}
			int diff = column - _editor.modelToViewPosition(modelPosition).column;
			if (diff > 0) {
				x += diff * fontMetrics.charWidth(' ');
			}
			return x;
		}

		/**
		 * "ab\r\n" gives 2, and a line holding only breaks gives 0.
		 */
		private int trimmedLineLength(int line) {
			String str = _editor.getLineText(line);
			int i = str.length();
			while (i > 0 && (str.charAt(i - 1) == '\r' || str.charAt(i - 1) == '\n')) {
				i--;
			}
			return i;
		}

		public void setCurrentLineIndex(int currentLineIndex) {
			this.currentLineIndex = currentLineIndex;
		}

		public void setCurrentLineTokens(Token currentLineTokens) {
			this.currentLineTokens = currentLineTokens;
		}
	}

}
