/*
 * Paints a Diagram onto a Graphics2D, with a separate overlay pass.
 */
package com.welneria.obf.editor;

import java.awt.Graphics2D;

public interface Renderer {

    public void render(Graphics2D gr, Diagram diagram);

    public void renderOverlay(Graphics2D gr, Diagram diagram);

}
