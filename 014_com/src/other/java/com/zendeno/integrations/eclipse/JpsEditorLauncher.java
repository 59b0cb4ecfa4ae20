/*
 * Eclipse external editor launcher: it passes the opened file to c.a, calls e() on the result and
 * prints any CoreException.
 */
package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.eclipse.a.c;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

public class JpsEditorLauncher implements IEditorLauncher
{

  @Override
  public void open(IPath path)
  {
    if (path.toFile() != null)
      try {
        c.a(path.toFile()).e();
      }
      catch (CoreException e) {
        e.printStackTrace();
      }
  }

}
