/*
 * Paints a node by asking a NodeCellRenderer delegate for a Swing component built from the node's
 * data, then painting that component into the node's bounds. The data comes from the DataProvider
 * given at construction, keyed by the node. For the paint, the component is attached through a
 * shared holder to the canvas component of the graph's GraphComponent, sized to the node, painted
 * with the Graphics2D moved to the node's origin, and detached again. Plain painting, a missing
 * canvas, or a component that is not a JComponent falls back to a filled and outlined rectangle.
 */
package com.welneria.obf.diagram;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Paints nodes with Swing components supplied by a renderer delegate.
 */
public class NodeRenderer extends EdgePainter
    implements GenericNode.Painter
    {
    /**
     * Reads and writes the user data of GenericNode realizers; all other
     * values are defaults.
     */
    public static final com.welneria.obf.graph.model.DataMap NULL_PROVIDER = 
        new com.welneria.obf.graph.model.DataMap()
        {
        // The primitive getters return fixed defaults and the primitive setters drop their value;
        // only getValue and setValue reach any node.
        public int getInt(Object dataHolder)
            {
            return 0;
            }

        public double getDouble(Object dataHolder)
            {
            return 0;
            }

        public boolean getBoolean(Object dataHolder)
            {
            return false;
            }

        public void setDouble(Object dataHolder, double value)
            {
            }

        public void setInt(Object dataHolder, int value)
            {
            }

        public void setBoolean(Object dataHolder, boolean value)
            {
            }

        // Goes from the node to its graph to its realizer, and yields user data only when the
        // graph is a GraphView and the realizer a GenericNode; anything else, including a holder
        // that is not a node, gives null.
        public Object getValue(Object dataHolder)
            {
            if (dataHolder instanceof com.welneria.obf.graph.model.Node2)
                {
                final com.welneria.obf.graph.model.Graph graph = 
                    ((com.welneria.obf.graph.model.Node2)dataHolder).getGraph();
                if (graph instanceof GraphView)
                    {
                    final NodeRealizer r = ((GraphView)graph)
                            .getRealizer(((com.welneria.obf.graph.model.Node2)dataHolder));
                    if (r instanceof GenericNode)
                        {
                        return ((GenericNode)r).getUserData();
                        }
                    }
                }
            return null;
            }

        // Follows the same chain as getValue and silently stores nothing when any step does not
        // match.
        public void setValue(Object dataHolder, Object value)
            {
            if (dataHolder instanceof com.welneria.obf.graph.model.Node2)
                {
                final com.welneria.obf.graph.model.Graph graph = 
                    ((com.welneria.obf.graph.model.Node2)dataHolder).getGraph();
                if (graph instanceof GraphView)
                    {
                    final NodeRealizer r = ((GraphView)graph)
                            .getRealizer(((com.welneria.obf.graph.model.Node2)dataHolder));
                    if (r instanceof GenericNode)
                        {
                        ((GenericNode)r).setUserData(value);
                        }
                    }
                }
            }
        };
    private com.welneria.obf.graph.model.DataProvider dataProvider;
    private NodeCellRenderer delegate;
    /**
     * One holder per renderer, reused by every paint, which is why the attach, paint and detach
     * steps in paintShape run while holding this object's lock.
     */
    private final JComponent holder = new ComponentHost(this);

    public NodeRenderer(
            final NodeCellRenderer rendererDelegate,
            final com.welneria.obf.graph.model.DataProvider model)
        {
        delegate = rendererDelegate;
        dataProvider = model;
        }

    public NodeCellRenderer getDelegate()
        {
        return delegate;
        }

    public com.welneria.obf.graph.model.DataProvider getModel()
        {
        return dataProvider;
        }

    /**
     * Fills the node's bounding rectangle with the color from getLineColor, then outlines it with
     * the color from getFillColor; a null color skips its step. Bounds are cut to int, e.g. x 10.7
     * and width 5.6 become 10 and 5.
     */
    public void paintSelected(NodeRealizer realizer, Graphics2D g)
        {
        final boolean selected = isSelected(realizer, g);
        final Color lineColor = getLineColor(realizer, selected);
        if (lineColor != null)
            {
            g.setColor(lineColor);
            g.fillRect((int)realizer.getX(), (int)realizer.getY(), (int)realizer.getWidth(), (int)realizer.getHeight());
            }
        final Color fillColor = getFillColor(realizer, selected);
        if (fillColor != null)
            {
            g.setColor(fillColor);
            g.drawRect((int)realizer.getX(), (int)realizer.getY(), (int)realizer.getWidth(), (int)realizer.getHeight());
            }
        }

    protected Component createComponent(GraphComponent ic, NodeRealizer realizer,
            boolean selected)
        {
        // The component is built from the provider's value for the node, so the provider must
        // accept the node as key.
        return delegate.getRendererComponent(ic, realizer, dataProvider.get(realizer.getNode()), selected);
        }

    protected void paintShape(NodeRealizer realizer, Graphics2D g, boolean plain)
        {
        // Plain painting skips the component lookup.
        if (plain)
            {
            paintSelected(realizer, g);
            return;
            }
        // A node under one unit wide or high, e.g. width 0.5, paints nothing at all, not even the
        // fallback rectangle.
        if ((realizer.getHeight() < 1) || (realizer.getWidth() < 1))
            {
            return;
            }
        GraphComponent iC = null;
        // Get the target canvas from the rendering hint of the graphics.
        final RenderHint hint = RenderHints.get(g);
        CanvasHost targetCanvas = null;
        if (hint != null)
            {
            targetCanvas = hint.getCanvas();
            }
        else
            // Otherwise, if the Node has it, get the canvas from
            // its graph.
            if ((realizer.getNode() != null) && (realizer.getNode().getGraph() != null))
                {
                // The cast throws ClassCastException when the node's graph is not a GraphView.
                targetCanvas = ((GraphView)realizer.getNode().getGraph())
                        .getActiveInteraction();
                }
        Container container = null;
        // Only a GraphComponent canvas supplies a container; any other canvas leaves iC null and
        // leads to the fallback rectangle.
        if ((targetCanvas != null) && (targetCanvas instanceof GraphComponent))
            {
            // Get our host Container.
            container = ((GraphComponent)targetCanvas).getCanvasComponentJ();
            // Get the Graph Canvas Component.
            iC = (GraphComponent)targetCanvas;
            }
        if (iC != null)
            {
            synchronized (this)
                {
                final Component c = createComponent(iC, realizer, isSelected(realizer, g));
                // A null component or one that is not a JComponent gets the fallback rectangle
                // instead.
                if ((c != null) && (c instanceof JComponent))
                    {
                    final double newOx = realizer.getX();
                    final double newOy = realizer.getY();
                    // Double buffering is switched off through the whole component tree for this
                    // paint and restored in the finally block, even if painting throws.
                    disableDoubleBuffer((JComponent)c);
                    // Parent the component temporarily so it has ancestors.
                    container.add(holder);
                    holder.add(c);
                    // Moving the origin lets the component paint at (0, 0) yet land on the node;
                    // the finally block moves it back by the same amounts so later drawing on g is
                    // unaffected.
                    g.translate(newOx, newOy);
                    try
                        {
                        // Size the given component to the node.
                        c.setBounds(0, 0, (int)realizer.getWidth(), (int)realizer.getHeight());
                        c.validate();
                        c.paint(g);
                        }
                    finally
                        {
                        g.translate(-newOx, -newOy);
                        // The holder is detached before the component leaves it, so the canvas
                        // never keeps the holder after this paint.
                        container.remove(holder);
                        holder.remove(c);
                        restoreDoubleBuffer((JComponent)c);
                        }
                    }
                else
                    {
                    paintSelected(realizer, g);
                    }
                }
            }
        else
            {
            paintSelected(realizer, g);
            }
        }

    /**
     * Marks each component it turns off with a client property and recurses into all JComponent
     * children, so the restore step knows exactly which ones it changed.
     */
    private void disableDoubleBuffer(final JComponent c)
        {
        if (c.isDoubleBuffered())
            {
            c.putClientProperty("NodeCellRendererPainter.WAS_DOUBLE_BUFFERED",
                    Boolean.TRUE);
            c.setDoubleBuffered(false);
            }

        for (int i = c.getComponentCount() - 1; i >= 0; i--)
            {
            final Component comp = c.getComponent(i);
            if (comp instanceof JComponent)
                {
                disableDoubleBuffer((JComponent)comp);
                }
            }
        }

    private void restoreDoubleBuffer(final JComponent c)
        {
        // Only components carrying the mark get buffering back, and the mark is cleared;
        // components that were unbuffered before stay so.
        if (c.getClientProperty("NodeCellRendererPainter.WAS_DOUBLE_BUFFERED") == Boolean.TRUE)
            {
            c.setDoubleBuffered(true);
            c.putClientProperty("NodeCellRendererPainter.WAS_DOUBLE_BUFFERED",
                    null);
            }

        for (int i = c.getComponentCount() - 1; i >= 0; i--)
            {
            final Component comp = c.getComponent(i);
            if (comp instanceof JComponent)
                {
                restoreDoubleBuffer((JComponent)comp);
                }
            }
        }
    }
