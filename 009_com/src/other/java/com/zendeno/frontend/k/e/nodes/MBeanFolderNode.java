/*
 * MBean tree node that reports itself as a folder and is marked with the TreeFolder type.
 */
package com.zendeno.frontend.k.e.nodes;

import com.zendeno.mbean.TreeFolder;

public class MBeanFolderNode extends MBeanNode implements TreeFolder {

    public MBeanFolderNode(String name) {
        super(name);
    }

    @Override
    protected boolean isFolder() {
        return true;
    }
}
