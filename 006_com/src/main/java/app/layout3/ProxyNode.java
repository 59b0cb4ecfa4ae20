package app.layout3;

import java.awt.Graphics2D;

/**
 * The plain node realizer: a filled and outlined box with its parts; a graph uses it as its
 * node factory when none is given.
 */
public class ProxyNode extends NodeRealizer {

    public ProxyNode() {
        super();
    }

    public ProxyNode(NodeRealizer other) {
        super(other);
    }

    public NodeRealizer createCopy(NodeRealizer other) {
        return new ProxyNode(other);
    }

    protected void drawContent(Graphics2D gfx) {
        paintBackground(gfx);
    }
}
