/*
 * Writes a header with a creator string and the version from VersionInfo. If a child handler is
 * set, it then wraps the child's output for the same data in one "graph" element; without a child,
 * only the header is written.
 */
package com.welneria.obf.graph.io.gml;

import com.welneria.obf.graph.util.VersionInfo;

import java.io.IOException;

public class GraphmlRootWriter implements GraphmlHandler
{
    private GraphmlHandler child;
    
    public GraphmlRootWriter()
    {
        this(null);
    }
    
    public GraphmlRootWriter(GraphmlHandler child)
    {
        this.child = child;
    }
    
    public void write(Object data, GraphmlWriter writer) throws IOException
    {
        writer.writeString("Creator", "yFiles");
        writer.writeString("Version", VersionInfo.getVersion());
        if (child != null) {
            writer.openElement("graph");
            child.write(data, writer);
            writer.closeElement();
        }
    }
    
    public GraphmlHandler getChild()
    {
        return child;
    }
    
    public void setChild(GraphmlHandler child)
    {
        this.child = child;
    }
};
