/*
 * Decodes a thread id followed by two optional call trees, each introduced by a flag byte. Both
 * trees are created even when their flag is not 1, so after read the getters return empty trees
 * rather than null. getEffectiveTree prefers the secondary tree whenever it has children.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class ThreadSnapshot implements Message
{
    private Integer id;

    private CallNode2 mainTree;
    private CallNode2 secondaryTree;

    public void read(DataReader reader, int clientVersionNumber) throws IOException
    {
        id = reader.readInt();
        mainTree = new CallNode2();
        if (reader.readByte() == 1)
        {
            // The tree is read with a null connection, so readFrom must not need one here.
            mainTree.readFrom(reader, null);
        }
        secondaryTree = new CallNode2();
        if (reader.readByte() == 1)
        {
            secondaryTree.readFrom(reader, null);
        }
    }

    public void write(DataWriter writer, int clientVersionNumber) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public Integer getId()
    {
        return id;
    }

    public CallNode2 getMainTree()
    {
        return mainTree;
    }

    public CallNode2 getSecondaryTree()
    {
        return secondaryTree;
    }

    public CallNode2 getEffectiveTree()
    {
        return ( secondaryTree != null && secondaryTree.getChildCount() > 0) ? secondaryTree : mainTree;
    }

    public String toString()
    {
        // Only the main tree is printed; the secondary tree is left out.
        return this.id + ":\n" + mainTree.toString() + "\n";
    }
}
