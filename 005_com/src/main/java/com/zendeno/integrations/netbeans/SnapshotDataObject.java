package com.zendeno.integrations.netbeans;

import com.zendeno.integrations.netbeans.actions.OpenSnapshotAction;

import java.io.IOException;

import javax.swing.Action;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataNode;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

/**
 * A data object representing a ZendeNo snapshot file.
 */
public class SnapshotDataObject extends MultiDataObject {
    /**
     * Instances are created by the loader for each recognised snapshot file.
     */
    public SnapshotDataObject(FileObject pf, MultiFileLoader loader) throws IOException {
        super(pf, loader);
    }

    protected Node createNodeDelegate() {
        // A leaf node: snapshots have no children in the explorer.
        return new DataNode(this, Children.LEAF, getLookup()) {
            @Override
            public Action getPreferredAction() {
                // Double-clicking the node opens the snapshot in ZendeNo instead of doing the
                // default open.
                return new OpenSnapshotAction(getPrimaryEntry().getDataObject());
            }
        };
    }

    /**
     * Exposes the cookie set's lookup so the node and actions see the same cookies.
     */
    public Lookup getLookup() {
        return getCookieSet().getLookup();
    }
}
