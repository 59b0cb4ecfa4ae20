/*
 * Workbench action that lets the user pick a Java application launch configuration and hands it to
 * ZendeNo for profiling. run opens the blocking LaunchDialog, then launch asks the configuration's
 * Java launch delegate for the project, source folders, class path, boot path, main class,
 * arguments, working directory and JVM home. After that it resolves the ZendeNo executable from
 * the preferences or the shared properties, and sends a ProfilingRequest through this action's own
 * Connector. Every failure shows a modal message on the cached workbench window, so init must have
 * run before run or showError is called.
 */
package com.zendeno.integrations.eclipse.actions;

import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.internal.LaunchDialog;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.ZendeNoErrorHandler;
import com.zendeno.integrations.protocol.ProfilingRequest;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.sourcelookup.ArchiveSourceLocation;
import org.eclipse.jdt.launching.sourcelookup.DirectorySourceLocation;
import org.eclipse.jdt.launching.sourcelookup.IJavaSourceLocation;
import org.eclipse.jdt.launching.sourcelookup.JavaProjectSourceLocation;
import org.eclipse.jdt.launching.sourcelookup.JavaSourceLocator;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ProfilingAction implements IWorkbenchWindowActionDelegate, ZendeNoErrorHandler
{
    private IWorkbenchWindow window;
    /**
     * A separate Connector from the one EclipsePlugin holds, built with this action as its only
     * handler argument and given the executable path on each launch.
     */
    private Connector connector;

    /**
     * The constructor.
     */
    public ProfilingAction()
    {
        connector = new Connector(this);
    }

    /**
     * The action has been activated. The argument of the
     * method represents the 'real' action sitting
     * in the workbench UI.
     * @see IWorkbenchWindowActionDelegate#run
     */
    public void run(IAction action)
    {
        // A JFace Dialog blocks in open by default, so the lines below run only after the dialog
        // has closed.
        LaunchDialog ld = new LaunchDialog(window.getShell());
        ld.open();

        // launch receives the configuration and the checkbox state that the dialog captured in
        // okPressed.
        if(!ld.isCanceled())
            launch(ld.getSelectedLaunchConfiguration(), ld.isNewWindow());
    }

    /**
     * Selection in the workbench has been changed. We
     * can change the state of the 'real' action here
     * if we want, but this can only happen after
     * the delegate has been created.
     * @see IWorkbenchWindowActionDelegate#selectionChanged
     */
    public void selectionChanged(IAction action, ISelection selection)
    {
    }

    /**
     * We can use this method to dispose of any system
     * resources we previously allocated.
     * @see IWorkbenchWindowActionDelegate#dispose
     */
    public void dispose()
    {
    }

    /**
     * We will cache window object in order to
     * be able to provide parent shell for the message dialog.
     * @see IWorkbenchWindowActionDelegate#init
     */
    public void init(IWorkbenchWindow window)
    {
        // Both run and showError use this window's shell as the dialog parent.
        this.window = window;
    }


    /**
     * Collects everything ZendeNo needs from the launch configuration, stopping at the first
     * failure after showing a dialog; nothing is sent unless every step succeeds.
     */
    private void launch(ILaunchConfiguration configuration, boolean newWindow)
    {
        AbstractJavaLaunchConfigurationDelegate ld;
        try
        {
            // The LaunchDialog offers only Java application configurations. A delegate of another
            // class throws ClassCastException here, which the catch reports as a delegate error.
            ld = (AbstractJavaLaunchConfigurationDelegate)configuration.getType().getDelegate();
        }
        catch(Exception ex)
        {
            showError("Error obtaining delegate", ex);
            return;
        }
        IJavaProject javaProject;
        try
        {
            javaProject = ld.getJavaProject(configuration);
        }
        catch(Exception ex)
        {
            showError("Error obtaining java project", ex);
            return;
        }

        String sessionName = configuration.getName();
        // Each helper returns null after it has already shown its own error dialog, so a null
        // result only needs an early return. An empty array is a valid result.
        File[] souceDirs = getSourceFiles(configuration, javaProject);
        if(souceDirs == null)
            return;
        File[] classPath = getClasspathFiles(configuration, ld);
        if(classPath == null)
            return;
        File[] bootClassPath = getBootpathFiles(configuration, ld);
        if(bootClassPath == null)
            return;
        String mainClass;
        try
        {
            mainClass = ld.getMainTypeName(configuration);
        }
        catch(Exception ex)
        {
            showError("Error obtaining main class", ex);
            return;
        }
        String progArgs;
        try
        {
            progArgs = ld.getProgramArguments(configuration);
        }
        catch(Exception ex)
        {
            showError("Error obtaining program arguments", ex);
            return;
        }
        String vmArgs;
        try
        {
            vmArgs = ld.getVMArguments(configuration);
        }
        catch(Exception ex)
        {
            showError("Error obtaining jvm arguments", ex);
            return;
        }
        File workingDir;
        try
        {
            workingDir = ld.getWorkingDirectory(configuration);
        }
        catch(Exception ex)
        {
            showError("Error obtaining working directory", ex);
            return;
        }
        File javaHome;
        try
        {
            javaHome = ld.getVMInstall(configuration).getInstallLocation();
        }
        catch(Exception ex)
        {
            showError("Error obtaining java home", ex);
            return;
        }
        
        // The arguments are positional and follow ProfilingRequest's constructor order; mainClass
        // is passed in two of the positions.
        ProfilingRequest request = new ProfilingRequest(
                newWindow,
                sessionName,
                souceDirs,
                classPath,
                bootClassPath,
                mainClass,
                progArgs,
                vmArgs,
                workingDir,
                javaHome,
                mainClass
        );
        
        IPreferenceStore store = EclipsePlugin.getDefault().getPreferenceStore();
        String executable = store.getString("zendenoExecutable");
        // IPreferenceStore.getString returns an empty string for a key that has no value, so a
        // missing stored timestamp compares unequal to any non-empty shared timestamp.
        String storedTimestamp = store.getString("timestamp");
        String sharedTimestamp = ZendeNoLocator.getProperty("timestamp");
        String sharedExecutable = ZendeNoLocator.getProperty("zendenoExecutable");
        
        // This is the same rule EclipsePlugin.getZendeNoExecutable applies, but here the shared
        // values come from ZendeNoLocator. For example, stored timestamp "5" with shared "5" keeps
        // a path the user edited, while shared "6" overwrites it. Nothing is replaced unless both
        // shared values are present.
        if(sharedTimestamp != null && sharedExecutable != null &&
                (storedTimestamp == null || executable == null ||
                        executable.length() == 0 || !storedTimestamp.equals(sharedTimestamp)))
        {
            executable    = sharedExecutable;
            storedTimestamp = sharedTimestamp;
            store.setValue("zendenoExecutable", executable);
            store.setValue("timestamp", storedTimestamp);
            EclipsePlugin.getDefault().savePluginPreferences();
        }
        
        // The NullPointerException only carries the path as its message; showError appends
        // getMessage, so the dialog ends with the path, or with "null" when there is none.
        if(executable == null || executable.length() == 0 || !new File(executable).exists())
        {
            showError("The ZendeNo executable could not be found.\n" +
                    "Please check the configuration on the ZendeNo preference page", new NullPointerException(executable));
            return;
        }
        // The executable is set again right before each send, so a path changed in the preferences
        // takes effect on the next launch.
        connector.setZendenoExecutable(executable);
        
        connector.sendProfilingRequest(request);
    }


    private File[] getClasspathFiles(ILaunchConfiguration configuration, AbstractJavaLaunchConfigurationDelegate ld)
    {
        try
        {
            // The delegate resolves the runtime class path to path strings; each one becomes a
            // File without any check that it exists.
            String[] cp = ld.getClasspath(configuration);
            File[] cpFiles = new File[cp.length];
            for(int i=0; i<cp.length; i++)
                cpFiles[i] = new File(cp[i]);
            return cpFiles;
        }
        catch(Exception ex)
        {
            showError("Error obtaining class path", ex);
            return null;
        }
    }


    /**
     * A locator that cannot be created or initialized yields an empty array and the launch goes on
     * without sources. A CoreException while reading project class paths shows a dialog and
     * returns null instead. Directory locations give their directory, and archive locations give a
     * File named after the archive. Java project locations give one folder per raw source entry,
     * and location types not listed are skipped.
     */
    private File[] getSourceFiles(ILaunchConfiguration configuration, IJavaProject javaProject)
    {
        try
        {
            ArrayList files = new ArrayList();
            JavaSourceLocator javaSourceLocator;
            try
            {
                javaSourceLocator = new JavaSourceLocator(javaProject);
                javaSourceLocator.initializeDefaults(configuration);
            }
            catch (Exception e)
            {
                return new File[0];
            }
            IJavaSourceLocation[] sourceLocations = javaSourceLocator.getSourceLocations();
            for(int i=0; i<sourceLocations.length; i++)
            {
                if(sourceLocations[i] instanceof DirectorySourceLocation)
                {
                    files.add(((DirectorySourceLocation)sourceLocations[i]).getDirectory());
                }
                else if(sourceLocations[i] instanceof ArchiveSourceLocation)
                {
                    files.add(new File(((ArchiveSourceLocation)sourceLocations[i]).getName()));
                }
                else if(sourceLocations[i] instanceof JavaProjectSourceLocation)
                {
                    IJavaProject jp = ((JavaProjectSourceLocation)sourceLocations[i]).getJavaProject();
                    IClasspathEntry[] classpathEntries = jp.getRawClasspath();
                    IPath projectPath = jp.getPath();
                    for(int n=0; n<classpathEntries.length; n++)
                    {
                        // Only source entries count; library, project, variable and container
                        // entries of the project are skipped.
                        if(classpathEntries[n].getEntryKind() == IClasspathEntry.CPE_SOURCE)
                        {
                            IPath rcePath = JavaCore.getResolvedClasspathEntry(classpathEntries[n]).getPath();
                            String path;
                            // A source entry whose path is the project itself is a single-segment
                            // path, which IWorkspaceRoot.getFolder does not accept. So the
                            // project's own location is used; for example /app/src resolves
                            // through the folder, while /app resolves through the project.
                            if(rcePath.equals(projectPath))
                                path = jp.getProject().getLocation().toOSString();
                            else
                                path = ResourcesPlugin.getWorkspace().getRoot().getFolder(rcePath).getLocation().toOSString();
                            files.add(new File(path));
                        }
                    }
                }
            }
            return (File[])files.toArray(new File[files.size()]);
        }
        catch(CoreException ex)
        {
            showError("Error obtaining source path", ex);
            return null;
        }
    }


    private File[] getBootpathFiles(ILaunchConfiguration configuration, AbstractJavaLaunchConfigurationDelegate ld)
    {
        try
        {
            String[] cp = ld.getBootpath(configuration);
            // A null boot path from the delegate is sent as an empty array and is not treated as a
            // failure.
            if (cp == null)
            {
                return new File[0];
            }
            File[] cpFiles = new File[cp.length];
            for(int i=0; i<cp.length; i++)
                cpFiles[i] = new File(cp[i]);
            return cpFiles;
        }
        catch(Exception ex)
        {
            showError("Error obtaining boot class path", ex);
            return null;
        }
    }


    /**
     * Unlike EclipsePlugin.showError, this opens the dialog directly on the calling thread and
     * shows only the exception message, not its stack trace.
     */
    public void showError(String message, Exception ex)
    {
        MessageDialog.openError(
                window.getShell(),
                "ZendeNo integration",
                message + ": " + ex.getMessage());
    }
}
