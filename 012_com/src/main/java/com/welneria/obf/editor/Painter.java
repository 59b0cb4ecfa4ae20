/*
 * A Drawable that can also paint itself onto a Graphics2D.
 */
package com.welneria.obf.editor;
import com.welneria.obf.diagram.Drawable;

import java.awt.Graphics2D;

interface Painter extends Drawable {

    public void paint (Graphics2D g);

}
