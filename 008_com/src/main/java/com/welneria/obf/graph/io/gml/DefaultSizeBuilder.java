/*
 * Graph-level builder that owns the node and edge id maps of one graph and fixes up node sizes
 * once the graph's content is read. When the "defaultnodesize" attribute is seen, setAttribute
 * marks the node graphics builder so that nodes without an explicit size get Math.PI as their
 * width or height. finish then walks the nodes and replaces that marker either with 300 or, when
 * the attribute value is "labelsize", with the label's size plus insets. The size pass runs before
 * super.finish().
 */
package com.welneria.obf.graph.io.gml;

import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.Label;
import com.welneria.obf.diagram.NodeRealizer;

import java.util.HashMap;
import java.util.Map;

public class DefaultSizeBuilder extends Element2
{
    protected GraphView graph;
    protected Map nodeMap;
    protected Map edgeMap;
    
    public DefaultSizeBuilder(GraphView g)
    {
        graph = g;
        nodeMap = new HashMap();
        edgeMap = new HashMap();
    }
    
    public Object getObject()
    {
        return graph;
    }
    
    public Map getEdgeMap()
    {
        return edgeMap;
    }
    
    public Map getNodeMap()
    {
        return nodeMap;
    }

    public void setAttribute(String name, Object value)
	{
	    super.setAttribute(name, value);
	    
        // Any value of defaultnodesize installs the marker; only finish looks at the value.
        // super.setAttribute runs first so that getString can read the value there.
        if ("defaultnodesize".equalsIgnoreCase(name)) {
            // Nothing is marked unless a "node" child exists and its "graphics" child is a
            // GraphicsBuilder.
            if (children.get("node") instanceof Element2) {
                Object nodeGraphicsBuilder = ((Element2)children.get("node")).children.get("graphics");
                if (nodeGraphicsBuilder instanceof GraphicsBuilder) {
                    GraphicsBuilder graphicsBuilder = (GraphicsBuilder)nodeGraphicsBuilder;
                    graphicsBuilder.defaultSize = new Double(Math.PI);
                }
            }
        }				
	}

    public void finish()
    {
		int flag = Element2.branchFlag;
		String v = getString("defaultnodesize");
		boolean adjust = false;
		// Only the text "labelsize", in any letter case, switches to label-based sizing; any other
		// value keeps the fixed default of 300.
		if (v != null && v.length() > 0 && "labelsize".equalsIgnoreCase(v))
		    adjust = true;
		
		// Insets and minimum sizes each fall back to 5.0, so a node with a 40 wide label becomes
		// 40 + 2*5 = 50 wide.
		double insetsX = getDouble("defaultnodeinsetshorizontal", 5.0);
		double insetsY = getDouble("defaultnodeinsetsvertical", 5.0);
		
		double minWidth = getDouble("defaultnodeminwidth", 5.0);
		double minHeight = getDouble("defaultnodeminheight", 5.0);
		
		NodeCursor nodes = graph.nodes();
		NodeRealizer nr;
		while(nodes.ok()) {
			nr = graph.getRealizer(nodes.node());
			
			if (flag != 0)
			    return;
			    
            if (nr != null) {
                boolean hDefault = hasDefaultHeight(nr);
                boolean wDefault = hasDefaultWidth(nr);
                
                // In label mode a dimension is recomputed only while it still holds the marker,
                // because widthFixed is !wDefault; explicitly sized dimensions are kept. Otherwise
                // each marked dimension is set to 300 and the rest stay as read.
                switch (adjust ? 1 : 0) {
                    case 1:
                        adjustSize(nr, !wDefault, !hDefault, insetsX, insetsY, minWidth, minHeight);
                        break;
                    case 0:
                    default:
                        if (hDefault)
                            setDefaultHeight(nr);
                        
                        if (wDefault) {
                            setDefaultWidth(nr);
                            if (flag != 0)
                                adjustSize(nr, !wDefault, !hDefault, insetsX, insetsY, minWidth, minHeight);
                        }
                }
            }
			nodes.next();
			if (flag != 0)
			    break;
		}
		super.finish();
    }
    
    void adjustSize(NodeRealizer nr, boolean widthFixed, boolean heightFixed, double insetsWidth, double insetsHeight, double minWidth, double minHeight)
    {
        // A node without a label keeps its size, even if that size is the marker value.
        if (nr.labelCount() < 1)
            return;
        
        Label label = nr.getLabel();
        if (!widthFixed) {
            // The label size plus the inset on both sides is raised to the minimum. For example, a
            // 0 wide label with insets of 2 and a minimum of 5 gives 4, which is raised to 5.
            double width = label.getWidth() + 2 * insetsWidth;
            if (width < minWidth)
                width = minWidth;
            nr.setWidth(width);
        }
        
        if (!heightFixed) {
            double height = label.getHeight() + 2 * insetsHeight;
            if (height < minHeight)
                height = minHeight;
            nr.setHeight(height);
        }			
    }
    
    boolean hasDefaultHeight(NodeRealizer r)
    {
        // This is an exact comparison with the marker, so any other height counts as explicitly
        // set.
        return r.getHeight() == Math.PI;
    }
    
    boolean hasDefaultWidth(NodeRealizer r)
    {
        return r.getWidth() == Math.PI;
    }
    
    void setDefaultWidth(NodeRealizer r)
    {
        r.setWidth(300);
    }
    
    void setDefaultHeight(NodeRealizer r)
    {
        r.setHeight(300);
    }
};
