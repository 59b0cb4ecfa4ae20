/*
 * A class source for one class file. Each lookup reads that file's class name, turns its slashes
 * into dots, and then compares or reports it. A null file or any read error yields no class rather
 * than an exception.
 */
package com.welneria.framework.classbrowser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.welneria.framework.classsource.CancelCheck;
import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/** Represents a source allowing access to one class file at a specified path. */
public class SingleClassLocation extends PathSource {

    @Override
    public ClassEntry findClass(String className) {
        File f = getFile();
        if (f == null)
            return null;
        try {
            String cn1 = readClassName();
            // The requested name must be dotted to match, for example com.acme.Foo rather than
            // com/acme/Foo.
            if (!cn1.equals(className))
                return null;
            return new ClassEntry(this, f.getPath(), className);
        } catch (Exception e) {
            return null;
        }
    }

    private String readClassName() throws InvalidByteCodeException, IOException {
        return ClassFileReader.readFromFile(getFile()).getThisClassName().replace('/', '.');
    }

    @Override
    public Iterator iterateClasses() {
        List l = new ArrayList();
        try {
            // Yields at most one entry; any failure, including a null file, leaves the list empty.
            l.add(new ClassEntry(this, getFile().getPath(), readClassName()));
        } catch (Exception e) {
            // ignore
        }
        return l.iterator();
    }

    @Override
    public ClassFile readClassFile(String path) throws IOException, InvalidByteCodeException {
        // Only the path that this source put in its own entries is served; those entries use the
        // canonical file's path, so File.equals matches it.
        if (new File(path).equals(getFile()))
            return ClassFileReader.readFromFile(getFile());
        return null;
    }

    @Override
    public void populateTree(DefaultTreeModel treeModel, boolean onePackageOnly, CancelCheck cancelFlag) {
        try {
            String cn = readClassName();
            String[] comp = cn.split("\\.");
            TreeDirectoryNode current = (TreeDirectoryNode) treeModel.getRoot();
            // Each dotted component goes under the node found or created for the previous
            // component, and every component except the last is marked as a directory.
            for (int i = 0; i < comp.length; ++i)
                current = findOrCreateNode(comp[i], current, i < comp.length - 1, treeModel, onePackageOnly);
        } catch (Exception e) {
            // ignore
        }
    }
}
