/*
 * Profiles a single selected source file. It works out the class name from the file's path below
 * its source root and starts the shared launcher with the run-single target. The launcher also
 * gets the file's data object, its display name and the owning project's project.properties.
 */
package com.zendeno.integrations.netbeans.actions;

import com.zendeno.integrations.netbeans.ZendeNoModule;

import java.util.Properties;
import java.util.Set;

import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.NotifyDescriptor;
import org.openide.cookies.EditCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataShadow;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public class ProfileAction extends CookieAction {
    static final long serialVersionUID = -2259808001602512292L;

    public String getName() {
        return "Profile File With ZendeNo";
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Enabled only when exactly one selected node offers an EditCookie, so performAction can
     * safely use activatedNodes[0].
     */
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    protected Class[] cookieClasses() {
        return new Class[] {EditCookie.class};
    }

    /**
     * With false, performAction runs synchronously on the calling thread rather than in a
     * background task.
     */
    protected boolean asynchronous() {
        return false;
    }

    protected void performAction(Node[] activatedNodes) {
        Node firstNode = activatedNodes[0];
        DataObject primaryFileObject = firstNode.getCookie(DataObject.class);

        // Shadows, such as favourites entries, are replaced by the original file's node. The
        // project lookup and display name then apply to the real file.
        if (primaryFileObject instanceof DataShadow) {
            firstNode = ((DataShadow) primaryFileObject).getOriginal().getNodeDelegate();
            primaryFileObject = firstNode.getCookie(DataObject.class);
        }

        FileObject fileObject = primaryFileObject.getPrimaryFile();
        Project project = FileOwnerQuery.getOwner(fileObject);

        Properties props = ActionUtil.readProjectProperties(project);
        if (props == null) {
            ZendeNoModule.message("The project properties could not be read.", NotifyDescriptor.INFORMATION_MESSAGE);
            return;
        }

        FileObject sourceRoot = findSourceRoot(fileObject);
        if (sourceRoot == null) {
            ZendeNoModule.message("The source directory could not be determined.", NotifyDescriptor.INFORMATION_MESSAGE);
            return;
        }

        Properties actionProperties = new Properties();

        // Example: below root src, a file com/acme/Foo.java becomes javac.includes
        // "com/acme/Foo.java". After the .java suffix is removed and slashes become dots,
        // run.class is "com.acme.Foo".
        String relativePath = FileUtil.getRelativePath(sourceRoot, fileObject);
        actionProperties.setProperty("javac.includes", relativePath);
        if (relativePath.endsWith(".java")) relativePath = relativePath.substring(0, relativePath.length() - 5);
        actionProperties.setProperty("run.class", relativePath.replace('/', '.'));

        final String displayName = firstNode.getDisplayName();
        ZendeNoModule.getProfilingSessionHandler().runProfiling(primaryFileObject, displayName, actionProperties, project, props, new String[] {"run-single"});
    }

    /**
     * Returns the first globally registered source root that contains the file, or null when none
     * does, for example for a file outside any open project's sources.
     */
    private FileObject findSourceRoot(FileObject fileObject) {
        for (FileObject sourceRoot : (Set<FileObject>) GlobalPathRegistry.getDefault().getSourceRoots()) {
            if (FileUtil.isParentOf(sourceRoot, fileObject)) return sourceRoot;
        }
        return null;
    }
}
