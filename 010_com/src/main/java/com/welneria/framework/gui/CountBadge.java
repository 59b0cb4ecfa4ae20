/*
 * Draws a count inside a rounded outline, sized from the current font. The count label is centred
 * by MigLayout, and the outline is painted only while the label has text. A count of zero or less
 * clears the text, which hides both the number and the outline.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Creates a simple rounded badge showing a count.
 */
public class CountBadge extends JPanel
{
	/**
	 * Computed once, when the class loads, from the look and feel active at that time.
	 */
	private static final int SIZE = new JLabel(" ").getPreferredSize().height * 2;
	private JLabel label;
	
	/**
	 * Create a count badge with the given padding around it.
	 */
	public CountBadge(int padding)
	{
		// Passing false to JPanel turns off double buffering for this panel.
		super(false);
		
		// With a SIZE of 32 and a padding of 4, the badge is fixed at 40 by 40.
		Dimension dim = new Dimension(SIZE + 2 * padding, SIZE + 2 * padding);
		setSize(dim);
		setMinimumSize(dim);
		setPreferredSize(dim);
		setOpaque(false);
		
		label = new JLabel();
		label.putClientProperty("FlatLaf.style", "font: +1 bold");
		setLayout(new MigLayout("insets 0, fill"));
		add(label, "align 50% 50%, gapright 1");
	}
	
	public void setCount(int count)
	{
		if (count > 0)
		{
			label.setText(String.valueOf(count));
		}
		else
		{
			this.setBorder(null);
			this.label.setText("");
		}
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// Drawing goes through a copy, so the colour and antialiasing changes stay off the
		// caller's Graphics.
		Graphics2D g2 = (Graphics2D)g.create();
		
		if (!label.getText().isEmpty())
		{
			Color c = getForeground();
			
			// A pure black foreground is softened to dark gray for the outline only; the label
			// keeps the colour it was given.
			if (c.equals(Color.BLACK))
			{
				c = Color.DARK_GRAY;
			}
			
			g2.setColor(c);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The outline is inset by 1 pixel and shortened by 3, so the stroke stays inside the
			// panel's bounds.
			g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 11, 11);
		}
	}

	@Override
	public void setForeground(Color fg)
	{
		super.setForeground(fg);
		
		if (label == null)
		{
			// Escape for super component which calls setter before this field is ready.
			return;
		}
		
		label.setForeground(fg);
	}
}
