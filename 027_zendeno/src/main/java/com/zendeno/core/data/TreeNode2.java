/*
 * Tree of Streamable payloads read recursively from a stream, where each new payload is a clone of
 * a shared template. Reading builds a node's children first, then its optional payload. accept
 * walks the tree depth first with a visitor that can skip subtrees or stop, toString renders it
 * through a TreePrinter, and findOrAddChild grows the tree by matching payloads with equals.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.heap2.Copyable;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreePrinter;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TreeNode2
    implements Streamable
{
    private Streamable payload;
    private TreeNode2 parent;
    private List<TreeNode2> children;
    private Copyable template;


    public TreeNode2(Copyable template)
    {
        children = new LinkedList<TreeNode2>();
        this.template = template;
    }


    public TreeNode2(Copyable template, TreeNode2 parent)
    {
        this(template);
        this.parent = parent;
    }


    /**
     * Appends without setting the child's parent; the children built here use the two-argument
     * constructor for that.
     */
    public void addChild(TreeNode2 child)
    {
        children.add(child);
    }


    public void readFrom(DataReader in) throws IOException
    {
        // Stream layout per node: a 1 byte before each child's own encoding, any other byte ending
        // the child list, then one more byte that is 1 when a payload follows.
        while(in.readByte() == 1) 
        {
            TreeNode2 child = new TreeNode2(template, this);
            child.readFrom(in);
            addChild(child);
        }
        if(in.readByte() == 1)
        {
            try
            {
                // The template must support clone; the copy becomes this node's payload and reads
                // its own fields.
                payload = (Streamable)template.clone();
            }
            catch(CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
            payload.readFrom(in);
        }
    }


    public void writeTo(DataWriter out) throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public Streamable getPayload()
    {
        return payload;
    }


    public TreeNode2 getParent()
    {
        return parent;
    }


    public Iterator<TreeNode2> childIterator()
    {
        return children.iterator();
    }


    public int getChildCount()
    {
        return children.size();
    }


    public void accept(NodeVisitor visitor)
    {
        if(visitor.isDone())
            return;
        // preVisit decides whether to descend, and postVisit runs only for nodes whose children
        // were visited; the payload may be null for nodes read without one.
        if(visitor.preVisit(payload))
        {
            Iterator<TreeNode2> children = childIterator();
            do
            {
                if(!children.hasNext())
                    break;
                TreeNode2 child = (TreeNode2)children.next();
                child.accept(visitor);
            } while(true);
            visitor.postVisit(payload);
        }
    }


    public String toString()
    {
        TreePrinter printer = new TreePrinter();
        accept(printer);
        return printer.getText();
    }


    public TreeNode2 findOrAddChild(Streamable desc)
    {
        Iterator<TreeNode2> iterator = children.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            TreeNode2 child = (TreeNode2)iterator.next();
            // Every existing child needs a non-null payload here, since equals is called on it.
            if(child.getPayload().equals(desc))
                return child;
        } while(true);
        TreeNode2 child = new TreeNode2(template, this);
        addChild(child);
        child.payload = desc;
        return child;
    }

}
