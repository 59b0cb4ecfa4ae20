/*
 * Opens a file handed over by the workbench as a snapshot session through the plugin's session
 * manager; a CoreException raised while doing so is printed and otherwise ignored.
 */
package com.zendeno.integrations.eclipse;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

/**
 * An editor launching ZendeNo snapshot files.
 */
public class JpsEditorLauncher implements IEditorLauncher
{
  //--------------------------------
  // Methods
  public void open( IPath path )
  {
    if (path.toFile() != null)
    {
      try
      {
        EclipsePlugin.getSessionManager().createSnapshotSession(path.toFile()).launch();
      }
      catch (CoreException exc)
      {
        exc.printStackTrace();
      }
    }
  }
}
