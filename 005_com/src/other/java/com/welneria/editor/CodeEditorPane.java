/*
 * Code editor pane with theme colors and a scroll pane border that recomputes caret x positions so
 * they stay correct on fractional display scales. measureOffsetToX walks the line's tokens,
 * reusing the painter's cached tokens for the current line, and advances the shared lineSegment
 * through them; segmentWidth removes each space's rounding error. On non-integer scales, xToOffset
 * scans the line using these positions.
 */
package com.welneria.editor;

import com.welneria.framework.gui.HiDpiUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.listener.ListUtil;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.CodeEditorPainter;
import com.jidesoft.editor.SyntaxStyle;
import com.jidesoft.editor.SyntaxStyleSchema;
import com.jidesoft.editor.tokenmarker.Token;
import com.jidesoft.editor.tokenmarker.TokenMarker;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.UIManager;
import javax.swing.text.Segment;

public class CodeEditorPane extends CodeEditor
{
	public CodeEditorPane()
	{
		getLineNumberMargin().setForeground(new LightOrDarkColor(new Color(128, 0, 0), ThemeColors.lineNumberContrastColor));
		addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				repaint();
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				repaint();
			}
		});
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		setBorder(UIManager.getBorder("ScrollPane.border"));
	}

	@Override
	protected CodeEditorPainter createCodeEditorPainter(CodeEditor editor)
	{
		CodeEditorPainter painter = super.createCodeEditorPainter(editor);
		painter.setBackground(SwingUtils.getControlBackgroundColor());
		painter.setForeground(new LazyUiManagerColor("TextArea.foreground"));
		return painter;
	}
	
	public int _offsetToX(int offset)
	{
		return measureOffsetToX(offset);
	}
	
	private boolean hasIntegerScale()
	{
		Graphics2D graphics = (Graphics2D)_painter.getGraphics();
		if(graphics != null)
		{
			return HiDpiUtil.isIntegerScale(graphics);
		}
		// When there is no graphics context yet, the scale is treated as integer and xToOffset
		// uses the library mapping.
		return true;
	}

	// Measures the x position of an offset token by token, using the width of whole segments
	private int measureOffsetToX(int offset)
	{
		TokenMarker tokenMarker = getTokenMarker();
		int line = getLineNumber(offset);
		if(line < 0 || line >= getLineCount()) return _horizontalOffset;
		// An offset at the very start of the text, or on a line whose text cannot be read, sits at
		// the horizontal offset.
		if((offset == 0 && line == 0) || !getLineText(line, lineSegment)) return _horizontalOffset;
		int tokenLine = offset - getLineStartOffset(line);
		int segmentOffset = lineSegment.offset;
		int x = _horizontalOffset;
		Token tokens;
		if(tokenMarker != null)
		{
			// Tokens for the painter's current line are cached and reused; any other line is
			// tokenized and becomes the cached line.
			if(_painter.getCurrentLineIndex() == line && _painter.getCurrentLineTokens() != null)
			{
				tokens = _painter.getCurrentLineTokens();
			}
			else
			{
				_painter.setCurrentLineIndex(line);
				tokens = tokenMarker.markTokens(lineSegment, line);
				_painter.setCurrentLineTokens(tokens);
			}
		}
		else
		{
			// Without a token marker, the whole line is a single token of id 0.
			tokens = new Token(lineSegment.count, (byte)0);
		}
		Font defaultFont = _painter.getFont();

		SyntaxStyleSchema styles = getStyles();
		for(;;)
		{
			byte id = tokens.id;
			// A token id of 127 ends the walk and returns the width gathered so far.
			if(id == 127)
			{
				return x;
			}
			SyntaxStyle style = styles.getStyle(id);
			Graphics2D gfx = (Graphics2D)_painter.getGraphics();
			FontMetrics fontMetrics = null;
			if(gfx == null)
			{
				fontMetrics = _painter.getFontMetrics();
			}
			else
			{
				// Styled tokens set their own font flags; otherwise the default font is restored
				// so the metrics match plain text.
				if(style != null && (id != 0 || style.getForeground() != null))
				{
					style.setGraphicsFlags(gfx, defaultFont);
				}
				else if(!defaultFont.equals(gfx.getFont()))
				{
					gfx.setFont(defaultFont);
				}
				fontMetrics = gfx.getFontMetrics();
			}

			int length = tokens.length;

			// Example with tokens of length 4 and 6 and an offset 7 into the line: the first token
			// adds the width of 4 chars; the second holds the offset, so count becomes 7 - 4 = 3.
			if(tokenLine + segmentOffset < lineSegment.offset + length)
			{
				lineSegment.count = tokenLine - (lineSegment.offset - segmentOffset);
				return x + segmentWidth(lineSegment, fontMetrics, gfx);
			}
			else
			{
				lineSegment.count = length;
				x += segmentWidth(lineSegment, fontMetrics, gfx);
				lineSegment.offset += length;
			}
			tokens = tokens.next;
		}
	}

	// Corrects the width of spaces for the rounding caused by the display scale
	private int segmentWidth(Segment segment, FontMetrics fontMetrics, Graphics2D graphics)
	{
		// An empty segment, such as one ending at a token start, has width 0.
		if(segment.count <= 0)
		{
			return 0;
		}
		String text = segment.toString();
		double scale = HiDpiUtil.getScale(graphics); 
		double defaultSpaceWidth = fontMetrics.stringWidth(" ") * scale;
		// Example: a space 3 wide at scale 1.5 is 4.5 device pixels, rounded up to 5, so each
		// space subtracts 0.5 / 1.5 ≈ 0.33; text 30 wide with 3 spaces then gives round(30 - 1.0)
		// = 29.
		double corrected = (Math.ceil(defaultSpaceWidth) - defaultSpaceWidth) / scale;
		return (int)Math.round(fontMetrics.stringWidth(text) - ListUtil.countOccurrences(' ', text) * corrected);
	}
	
	// If not integer scale, search the line with the corrected positions before falling back to super
	@Override
	public int xToOffset(int line, int x)
	{
		if(!hasIntegerScale())
		{
			int offset = getLineStartOffset(line);
			String text = getLineText(line);
			for(int i =0; i < text.length(); i++)
			{
				// Returns the first offset whose x reaches the target; a point past the line end
				// falls through to super.
				if(_offsetToX(offset + i) >= x)
				{
					return offset + i;
				}
			}
		}
		return super.xToOffset(line, x);
	}
}
