/*
 * Builds horizontal or vertical Box rows of components in which every JButton shares one width.
 * horizontalBox and verticalBox first pass the components through equalizeButtons. It widens the
 * buttons to the widest preferred width and puts a rigid spacer before each button. fillBox then
 * adds the non-null results between optional glue. The other static helpers pin or pad the size of
 * single buttons.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * I provide some helper functions for creating bars of buttons that are evenly
 * sized and separated.
 */
public class ButtonBars{
	/**
	 * Bit flags for glueSet: GLUE_BOTH is GLUE_LEADING|GLUE_TRAILING, and fillBox tests each bit
	 * on its own.
	 */
	public static final int
			GLUE_NONE=0,
			GLUE_LEADING=1,
			GLUE_TRAILING=2,
			GLUE_BOTH=3;

	private ButtonBars(){}

	/**
	 * Creates a horizontal box of the given components, with equal button widths.
	 */
	public static Box horizontalBox(Component[] kids,int glueSet){
		Box ret=Box.createHorizontalBox();

		fillBox(ret,equalizeWidthsWithGaps(kids),
			Box.createHorizontalGlue(),glueSet);

		return ret;
	}

	/**
	 * Creates a vertical box of the given components, with equal button widths.
	 */

	public static Box verticalBox(Component[] kids,int glueSet){
		Box ret=Box.createVerticalBox();

		fillBox(ret,equalizeWidths(kids),
			Box.createVerticalGlue(),glueSet);

		return ret;
	}

	private static void fillBox(Box ret,Component[] kids,
		Component glue,int glueSet){
		if((glueSet&GLUE_LEADING)!=0)
			ret.add(glue);
		for(Component k:kids){
			if(k!=null)
				ret.add(k);
		}
		if((glueSet&GLUE_TRAILING)!=0)
			ret.add(glue);
	}

	private static final Dimension zeroSize=new Dimension(0,0);
	private static final Dimension emptySize=new Dimension(0,0);

	public static Component[] equalizeWidths(Component[] kids){
		return equalizeButtons(kids,emptySize);
	}

	public static Component[] equalizeWidthsWithGaps(Component[] kids){
		return equalizeButtons(kids,zeroSize);
	}

	private static Component[] equalizeButtons(Component[] kids,
		Dimension gap){
		List<Component> ret=
			new LinkedList<Component>();

		List<JButton> btns=new LinkedList<JButton>();

		// Widest preferred width among equalized buttons. For example, buttons preferring 80 and
		// 60 pixels give 80, and both end up 80 wide while keeping their own heights.
		int w=0;
		for(Component k:kids){
			if(k instanceof JButton){
				JButton b=(JButton)k;
				//Buttons with text recompute their preferred size
				if(b.getText()!=null&&b.getText().length()!=0)
					b.setPreferredSize(null);
				// A button opts out by setting this client property to Boolean.FALSE. It still
				// gets a spacer but keeps its own width.
				Boolean doEq=(Boolean)b.getClientProperty(EQUALIZE_KEY);
				if(doEq==null||doEq){
					//Use preferred size to determine dim
					w=Math.max(w,b.getPreferredSize().width);
					btns.add(b);
				}
				ret.add(Box.createRigidArea(gap));
			}
			if(k!=null)
				ret.add(k);
		}
		for(JButton btn:btns){
			Dimension d=btn.getPreferredSize();
			d.width=w;
			btn.setPreferredSize(d);
			btn.setMinimumSize(d);
			btn.setMaximumSize(d);
		}
		// Holds the spacers and components in order. toArray writes into kids when that array is
		// long enough and otherwise allocates a new one.
		return ret.toArray(kids);
	}

	public static final String EQUALIZE_KEY="buttonEqualize";

	public static void fixSize(JComponent c){
		Dimension d=c.getPreferredSize();
		c.setSize(d);
		c.setMinimumSize(d);
		c.setMaximumSize(d);
		c.setPreferredSize(d);
	}

	public static <T extends AbstractButton> T normalizeButton(T btn){
		return padButton(btn,false);
	}

	/**
	 * With small false the button is returned unchanged, which is all normalizeButton does.
	 * Otherwise the limits are cleared, 4 pixels are added to the preferred width and height, and
	 * that size is pinned, so 20x20 becomes a fixed 24x24.
	 */
	public static <T extends AbstractButton> T padButton(T btn,boolean small){
		if(small){
			btn.setMinimumSize(null);
			btn.setMaximumSize(null);

			Dimension d=btn.getPreferredSize();
			d.height+=4;
			d.width+=4;
			btn.setPreferredSize(d);
			btn.setMinimumSize(d);
			btn.setMaximumSize(d);
		}
		return btn;
	}

	/**
	 * Sets a blank spacer icon on the button.
	 */
	public static JButton withBlankIcon(JButton btn){
		btn.setIcon(GuiUtils.iconUnlessMac(spacerIcon));
		btn.setIconTextGap(0);

		return btn;
	}

	public static final Icon spacerIcon=new SizedIcon(0,16);

	public static final String ORIGINAL_ICON_KEY="originalIcon";
}
