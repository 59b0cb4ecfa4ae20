package app.layout3;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A node realizer that holds several realizers and draws the node as its active one; the active
 * realizer takes the box of this realizer whenever it is drawn.
 */
public class ProxyNodeRealizer extends NodeRealizer {

    private final List realizers = new ArrayList();
    private NodeRealizer active;

    public ProxyNodeRealizer() {
        super();
    }

    /**
     * Copies the box of the other realizer; the realizers of another proxy are duplicated and the
     * copy of its active realizer becomes active.
     */
    public ProxyNodeRealizer(NodeRealizer other) {
        super(other);
        if (other instanceof ProxyNodeRealizer) {
            ProxyNodeRealizer proxy = (ProxyNodeRealizer) other;
            for (int i = 0; i < proxy.realizers.size(); i++) {
                NodeRealizer r = (NodeRealizer) proxy.realizers.get(i);
                NodeRealizer copy = r.duplicate();
                realizers.add(copy);
                if (r == proxy.active) {
                    active = copy;
                }
            }
        }
    }

    public NodeRealizer createCopy(NodeRealizer other) {
        return new ProxyNodeRealizer(other);
    }

    /**
     * Adds a realizer; the first one added becomes active.
     */
    public void addRealizer(NodeRealizer r) {
        realizers.add(r);
        if (active == null) {
            setActiveRealizer(r);
        }
    }

    public NodeRealizer getRealizer(int i) {
        return (NodeRealizer) realizers.get(i);
    }

    public void setActiveRealizer(NodeRealizer r) {
        active = r;
    }

    /**
     * @return the active realizer, or null while there is none
     */
    public NodeRealizer getWrappedRealizer() {
        return active;
    }

    protected void drawContent(Graphics2D gfx) {
        if (active == null) {
            paintBackground(gfx);
            return;
        }
        active.setBounds(getX(), getY(), getWidth(), getHeight());
        active.paintWithState(gfx);
    }
}
