package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.AttachProfilingCommand;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * A profiling session for attaching a profiler.
 */
public class AttachLauncher extends ProfilingSession
{
  public AttachLauncher()
  {
    // An attach session has no associated projects, so navigation and package listing work with an
    // empty set.
    setProjectSet(new SourceNavigator(new IJavaProject[0]));
  }
  
  @Override
  protected AbstractProfilingCommand createCommand(boolean newWindow)
  {
    // The handle defaults to "eclipse_attach" and is replaced by the first Java project's handle
    // when the workspace has one.
    IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
    String handle = "eclipse_attach";
    String name = "Eclipse Local Attach";
    
    try
    {
      // attach session
      // use the handle of the first Java project in the model 
      IJavaProject[] javaProjects = javaModel.getJavaProjects();
      if (javaProjects != null && javaProjects.length > 0)
      {
        handle = javaProjects[0].getHandleIdentifier();
      }
    }
    catch (JavaModelException exc)
    {
      // ignore - leave defaults
    }

    // create the attach command    
    return new AttachProfilingCommand(newWindow, name, null, null, handle);
  }
  
}
