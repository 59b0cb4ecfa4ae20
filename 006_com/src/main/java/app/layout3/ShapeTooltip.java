package app.layout3;

import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.Node3;
import java.util.Collection;

/**
 * A tool that shows tool tips for the element under the mouse.
 */
public class ShapeTooltip extends AbstractTool2
{
    /**
     * showLabels and showRoutes start enabled, and the other flags start disabled.
     */
    private boolean showLabels = true;
    private boolean showPoints = false;
    private boolean showRoutes = true;
    private boolean showBands = false;
    private boolean showLines = false;

    protected Hit collectHits(double xAt, double yAt)
    {
        final boolean debug = NodeRealizer.debugFlag;

        // Only kinds whose getter is enabled add bits to the mask passed to pick.
        final Hit hit = canvas.pickables().pick(xAt, yAt, flagMask(), false);

        // only the first hit of each kind is kept
        boolean[] found = new boolean[7];
        final Hit ret = new Hit();

        // Hits keep the order in which pick delivers them. Once a kind's found slot is set, later
        // hits of that kind are dropped.
        for (Cursor2 hc = hit.cursor(); hc.hasCurrent(); hc.advance()) 
        {
            Object t = hc.current();
            if (debug) return ret;
            if (!found[4] && t instanceof Node3) 
            {
                ret.add((Node3)t);
                found[4] = true;                
            } 
            else if (!found[3] && t instanceof Edge) 
            {
                ret.add((Edge)t);
                found[3] = true;
            } 
            else if (!found[5] && t instanceof Part) 
            {
                ret.add((Part)t);
                found[5] = true;
            }
            else if (!found[2] && t instanceof EdgeLabel)
            {
                ret.add((EdgeLabel)t);
                found[2] = true;
            }
            else if (!found[0] && t instanceof NodePort)
            {
                ret.add((NodePort)t);
                found[0] = true;                
            }
        }

        remember(ret);
        return ret;
    }

    /**
     * sets the tool tip to the text of the first hit element that has one.
     */
    public void updateTooltip(double xAt, double yAt)
    {
        final boolean debug = NodeRealizer.debugFlag;

        final Hit hit = collectHits(xAt, yAt);
        String text = null;

        // Kinds whose getter is off are skipped, and the first hit yielding non-null text ends the
        // loop.
        for (Cursor2 hc = hit.cursor(); hc.hasCurrent(); hc.advance()) 
        {
            Object t = hc.current();
            if (debug) break;
            if (getShowLabels() && t instanceof Node3)
            {
                text = labelFor((Node3) t);
            }
            else if (getShowPoints() && t instanceof Edge)
            {
                text = labelFor((Edge) t);
            }
            else if (getShowPoints2() && t instanceof Part)
            {
                text = labelFor((Part) t);
            }
            else if (getShowRoutes() && t instanceof EdgeLabel)
            {
                text = labelFor((EdgeLabel) t);
            }
            else if (getShowLines() && t instanceof NodePort)
            {
                text = labelFor((NodePort) t);
            }

            if (text != null) 
                break;
        }

        // text stays null when no hit has usable text.
        canvas.setToolTipText(text);
    }

    protected String labelFor(Node3 node)
    {
        final NodeRealizer nr = graph().getNodeRealizer(node);
        // Only the first part's text is used, and a node without parts gives null.
        return nr.getPartCount() > 0 ? 
            nonEmpty(nr.getPart(0).getText()) : 
            null;
    }

    protected String labelFor(Edge e)
    {
        final EdgeRealizer er = graph().getEdgeRealizer(e);
        // Only the first label's text is used, and an edge without labels gives null.
        return er.labelCount() > 0 ? nonEmpty(er.getLabel(0).getText()) : null;
    }

    protected String labelFor(Part p)
    {
        return nonEmpty(p.getText());
    }

    protected String labelFor(EdgeLabel el)
    {
        return nonEmpty(el.getText());
    }

    protected String labelFor(NodePort el)
    {
        // Only the first entry of the port collection is used. An empty collection or a null entry
        // gives null.
        final Collection ports = PortLabelModelImpl.portsOf(el);
        if (ports.size() > 0) {
            Part p = (Part)ports.iterator().next();
            return p != null ? nonEmpty(p.getText()) : null;
        }
        
        return null;    
    }

    private static String nonEmpty(String t)
    {
        // Empty text becomes null so the caller keeps looking at later hits. Null passes through
        // unchanged.
        return t != null && t.length() < 1 ? null : t;
    }

    /**
     * @return <b>true</b> if the editor should display basic tooltips for
     *         edge labels.
     */
    public boolean getShowRoutes()
    {
        return showBands;
    }

    /**
     * @param show
     *            <b>true</b> if the editor should display basic tooltips for
     *            edge labels.
     */
    public void setShowBands(boolean show)
    {
        showBands = show;
    }

    /**
     * @return <b>true</b> if the editor should display basic tooltips for
     *         edges.
     */
    public boolean getShowPoints()
    {
        return showRoutes;
    }

    /**
     * @param show
     *            <b>true</b> if the editor should display basic tooltips for
     *            edges.
     */
    public void setShowRoutes(boolean show)
    {
        showRoutes = show;
    }

    /**
     * @return <b>true</b> if the editor should display basic tooltips for
     *         parts.
     */
    public boolean getShowPoints2()
    {
        return showPoints;
    }

    /**
     * @param show
     *            <b>true</b> if the editor should display basic tooltips for
     *            parts.
     */
    public void setShowPoints(boolean show)
    {
        showPoints = show;
    }

    public boolean getShowLabels()
    {
        return showLabels;
    }

    /**
     * @param show
     *            <b>true</b> if the editor should display basic tooltips for
     *            nodes.
     */
    public void setShowLabels(boolean show)
    {
        showLabels = show;
    }

    /**
     * @return <b>true</b> if the editor should display basic tooltips for
     *         node ports.
     */
    public boolean getShowLines()
    {
        return showLines;
    }

    /**
     * @param show
     *            <b>true</b> if the editor should display basic tooltips for
     *            node ports.
     */
    public void setShowLines(boolean show)
    {
        showLines = show;
    }

    private int flagMask()
    {
        // Each enabled kind sets its own bit (1, 0x10, 2, 0x20 or 4). The bits are distinct, so OR
        // combines them without overlap.
        int mask = 0;
        if (getShowLabels())
            mask |= 1;
        if (getShowPoints2())
            mask |= 0x10;
        if (getShowPoints())
            mask |= 2;
        if (getShowRoutes())
            mask |= 0x20;
        if (getShowLines())
            mask |= 4;

        return mask;
    }
}
