/*
 * Draws a node realizer and, inside its bounds, a miniature of a nested Document2 page, taken from
 * a cached page or from the node's state in its graph's Link. paintPage shrinks the area by fixed
 * insets and the label inset, optionally clips and fits the page bounds, and picks a detailed or
 * lighter pass by comparing the effective zoom with the SCALE_HINT rendering hint. Three flags
 * control auto scaling, clipping and fitting; the copy constructor copies them and writeState and
 * readState persist them.
 */
package app.canvas;

import app.graph.EdgeCursor;
import app.graph.NodeCursor;
import app.io.StreamFormatException;
import view.hierarchy.Link;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Renders a scaled preview of the page that belongs to the node.
 */
public class PageRenderer extends RenderItem {

    /**
     * When false, neither paint nor paintBase draws the nested page.
     */
    private boolean autoScale;
    private boolean clipEnabled;
    private boolean fitEnabled;
    /**
     * Takes precedence over the Link lookup in getPage; the copy constructor shares this reference
     * rather than copying the page.
     */
    private Document2 cachedPage;

    public PageRenderer() {
        initDefaults();
    }

    /**
     * Flags and cached page are taken from another PageRenderer; for any other config the defaults
     * are used.
     */
    public PageRenderer(NodeRealizer config) {
        super(config);
        if (config instanceof PageRenderer) {
            PageRenderer pc = (PageRenderer) config;
            this.cachedPage = pc.cachedPage;
            this.autoScale = pc.autoScale;
            this.clipEnabled = pc.clipEnabled;
            this.fitEnabled = pc.fitEnabled;
            if (NodeRealizer.FLAG == 0) {
                return;
            }
        }
        initDefaults();
    }

    private void initDefaults() {
        autoScale = true;
        clipEnabled = false;
        fitEnabled = true;
    }

    public void setClipEnabled(boolean enable) {
        this.clipEnabled = enable;
    }

    public void setFitEnabled(boolean enable) {
        this.fitEnabled = enable;
    }

    public boolean isFitEnabled() {
        return fitEnabled;
    }

    public boolean isClipEnabled() {
        return clipEnabled;
    }

    public void setAutoScale(boolean auto) {
        if (auto != autoScale) {
            autoScale = auto;
        }
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public void setCachedPage(Document2 cache) {
        this.cachedPage = cache;
    }

    /**
     * Any failure (no node, no Link, a state that is not a Document2) yields null, and paintPage
     * then draws nothing.
     */
    public Document2 getPage() {
        try {
            return cachedPage != null ? cachedPage : (Document2)
                    Link.linkOf(getNode().getGraph()).getNodeState(getNode());
        } catch (Exception e) {
            return null;
        }
    }

    protected void paintBase(Graphics2D gfx) {
        super.paintBase(gfx);
        if (isAutoScale()) {
            paintPage(gfx);
        }
    }

    /**
     * The page is drawn here only when a scale hint is present and below Double.MAX_VALUE; without
     * the hint only the realizer itself is painted.
     */
    public void paint(Graphics2D gfx) {
        if (isHidden()) return;
        super.paint(gfx);
        if (isAutoScale()) {
            Double scale = (Double) gfx.getRenderingHint(RenderHints.SCALE_HINT);
            if ((scale != null) && (scale < Double.MAX_VALUE)) {
                paintPage(gfx);
            }
        }
    }

    protected void paintPage(Graphics2D gfx) {
        int gter = NodeRealizer.FLAG;
        Document2 page = getPage();
        if (page == null) return;
        // 10 units are removed on each side: a 100 by 60 node leaves 80 by 40 before the label
        // adjustment.
        double insets = 10;
        double width = getWidth() - 2 * insets;
        double height = getHeight() - 2 * insets;
        double x = getOffsetX();
        double y = getOffsetY();
        LabelModel lm = getLabel();
        // Only placement 1 adjusts the area: depending on the anchor, width or height shrinks by
        // the label inset and the offset shifts by half of it.
        switch (lm.getPlacement()) {
            case 1: {
                switch (lm.getAnchor()) {
                    case 102: {
                        width -= lm.getHorizontalInset();
                        y += lm.getHorizontalInset() / 2.0;
                        if (gter == 0) break;
                    }
                    case 101: {
                        width -= lm.getHorizontalInset();
                        y -= lm.getHorizontalInset() / 2.0;
                        if (gter == 0) break;
                    }
                    case 115: {
                        height -= lm.getVerticalInset();
                        x += lm.getVerticalInset() / 2.0;
                        if (gter == 0) break;
                    }
                    case 116: {
                        height -= lm.getVerticalInset();
                        x -= lm.getVerticalInset() / 2.0;
                    }
                }
                break;
            }
        }
        // Areas of 5 units or less are skipped; for example a node 14 wide leaves -6 after the
        // insets.
        if (height <= 5 || width <= 5) {
            return;
        }
        Shape clip = null;
        double sx, sy, scale = 1.0;
        // Saved so the translation and scaling below can be undone at the end.
        AffineTransform base = gfx.getTransform();
        if (isClipEnabled()) {
            clip = gfx.getClip();
            gfx.clip(new Rectangle2D.Double(getX(), getY(), height, width));
        }
        gfx.translate(x, y);
        // One uniform scale, the smaller of the two ratios, is applied, then the page bounds'
        // center is moved onto the translated origin.
        if (isFitEnabled()) {
            Rectangle bounds = page.getBounds();
            sx = height / bounds.getWidth();
            sy = width / bounds.getHeight();
            scale = Math.min(sx, sy);
            gfx.scale(scale, scale);
            gfx.translate(-bounds.getCenterX(), -bounds.getCenterY());
        }
        Double ch = (Double)
                gfx.getRenderingHint(RenderHints.SCALE_HINT);
        // the detailed pass wins when the zoom is above the hint, the lighter pass is only tried otherwise
        content:
        {
            // Example: fit scale 0.5 and view scale 2 give 1.0; with a hint of 0.8 the detailed
            // pass runs, with 3 the lighter pass runs because 4 times 1.0 exceeds it, and with 5
            // nothing is drawn.
            if ((ch == null) || (scale * base.getScaleX() > ch.doubleValue())) {
                for (NodeCursor nc = page.nodes(); nc.valid(); nc.next()) {
                    NodeRealizer n = page.getNodeRealizer(nc.current());
                    n.paintBody(gfx);
                    if (gter != 0) break content;
                }
                for (EdgeCursor ec = page.edges(); ec.valid(); ec.next()) {
                    EdgeRealizer r = page.getEdgeRealizer(ec.current());
                    r.paintArrows(gfx);
                    if (gter != 0) return;
                }
                break content;
            }
            if ((ch == null) || (4 * (scale * base.getScaleX()) > ch.doubleValue())) {
                for (NodeCursor nc = page.nodes(); nc.valid(); nc.next()) {
                    NodeRealizer n = page.getNodeRealizer(nc.current());
                    n.paint(gfx);
                    if (gter != 0) break content;
                }
                for (EdgeCursor ec = page.edges(); ec.valid(); ec.next()) {
                    EdgeRealizer r = page.getEdgeRealizer(ec.current());
                    r.paintLine(gfx);
                    if (gter != 0) return;
                }
            }
        }
        // Clip and transform are restored so later painting on the same Graphics2D is not
        // affected.
        if (isClipEnabled()) {
            gfx.setClip(clip);
        }
        gfx.setTransform(base);
    }

    public NodeRealizer copy(NodeRealizer config) {
        return new PageRenderer(config);
    }

    /**
     * The leading 0 byte is a format marker; readState accepts only that value, and the three
     * flags must be read back in the order written.
     */
    public void writeState(ObjectOutputStream dst) throws IOException {
        dst.writeByte(0);
        super.writeState(dst);
        dst.writeBoolean(this.autoScale);
        dst.writeBoolean(this.clipEnabled);
        dst.writeBoolean(this.fitEnabled);
    }

    /**
     * Any marker other than 0 raises StreamFormatException before any state is read.
     */
    public void readState(ObjectInputStream src) throws IOException, ClassNotFoundException {
        try {
            switch (src.readByte()) {
                case 0: {
                    super.readState(src);
                    this.autoScale = src.readBoolean();
                    this.clipEnabled = src.readBoolean();
                    this.fitEnabled = src.readBoolean();
                    if (NodeRealizer.FLAG == 0) return;
                }
                default: {
                    throw new StreamFormatException();
                }
            }
        } catch (IOException ioe) {
            throw ioe;
        }
    }
}
