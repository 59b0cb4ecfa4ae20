/*
 * Paints a 16-by-16 icon showing a plus or a minus, chosen once by the zoomIn flag given at
 * construction, in black lines on a white 14-pixel square inset by one pixel.
 */
package app.layout3;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class ZoomIcon implements Icon {
    private final boolean zoomIn;
    private final pj owner;
    
   ZoomIcon(pj owner, boolean zoomIn){
        this.owner = owner;
        this.zoomIn = zoomIn;
    }

    public int getIconHeight(){
        return 16;
    }

    public int getIconWidth(){
        return 16;
    }

    public void paintIcon(Component c, Graphics g, int x, int y){
        Graphics icon = g.create();
        icon.setColor(Color.white);
        icon.fillRect(x+1,y+1,14,14);
        icon.setColor(Color.black);

        // Both signs share the same horizontal stroke from x+4 to x+12 at y+8; only the plus adds
        // the vertical stroke through x+8.
        if(zoomIn){
            // draw vertical line
            icon.drawLine(x+8,y+4,x+8,y+12);
            // draw horizontal line
            icon.drawLine(x+4,y+8,x+12,y+8);

            // draw the horizontal line once more if the flag is set
            if(DiagramNode.debugFlag){
                icon.drawLine(x+4,y+8,x+12, y+8);
            }

        } else {
            // draw horizontal line
            icon.drawLine(x+4,y+8,x+12, y+8);
        }
        icon.dispose();
    }
}
