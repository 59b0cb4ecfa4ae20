/*
 * Paints a 16-by-16 icon: a white 14-pixel square inset by one pixel holding a filled, antialiased
 * black circle of diameter 12.
 */
package app.layout3;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

class FitIcon implements Icon {
    
    private final pj owner;
    
    FitIcon(pj owner) {
        this.owner = owner;
    }

    public int getIconWidth(){
        return 16;
    }

    public int getIconHeight(){
        return 16;
    }

    public void paintIcon(Component c, Graphics g, int x, int y){
        // Work on a copy so the colour and antialiasing hint leave the caller's Graphics
        // unchanged; dispose releases it.
        Graphics icon = g.create();
        icon.setColor(Color.white);
        icon.fillRect(x+1,y+1,14,14);
        icon.setColor(Color.black);

        // use antialising for drawing circle 
        ((Graphics2D) icon).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                             RenderingHints.VALUE_ANTIALIAS_ON);

        // fill a circle inside the icon area
        icon.fillOval(x+2,y+2,12,12);
        icon.dispose();
    }
}
