/*
 * Context-menu action that profiles the one project behind the current selection, either given as
 * a Lookup or taken from the global action context. It collects projects that are selected
 * directly and the owning projects of selected files, removing duplicates. When exactly one
 * results, it hands that project to the shared ProfileProjectAction singleton's perform.
 */
package com.zendeno.integrations.netbeans.actions;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.loaders.DataObject;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

/**
 * Profile the selected project.
 */
public class ProfileSingleProjectAction extends AbstractAction implements ContextAwareAction
{
  private Lookup context;

  public ProfileSingleProjectAction()
  {
    // Without a context, getSelectedProjects falls back to the global action context at the moment
    // the action runs.
    this(null);
  }

  public ProfileSingleProjectAction(Lookup context)
  {
    this.context = context;
    putValue(Action.NAME, "Profile With ZendeNo");
  }

  public void actionPerformed(ActionEvent e)
  {
    Project[] selectedProjects = getSelectedProjects();
    // With zero or several projects, nothing happens. For example, two files from the same project
    // count as one project and are profiled, while files from two projects are ignored.
    if (selectedProjects.length == 1)
    {
      ProfileProjectAction profileProjectAction = (ProfileProjectAction)SystemAction.get(ProfileProjectAction.class);
      profileProjectAction.perform(selectedProjects[0]);
    }
  }

  /**
   * The IDE calls this for each popup to get an instance bound to that node selection.
   */
  public Action createContextAwareInstance(Lookup actionContext)
  {
    return new ProfileSingleProjectAction(actionContext);
  }

  public Project[] getSelectedProjects()
  {
    Lookup lookup = context == null ? Utilities.actionsGlobalContext() : context;

    Collection<? extends Project> projectsLookupResult = lookup.lookup(new Lookup.Template<Project>(Project.class)).allInstances();
    // A HashSet removes duplicates when a project is both selected itself and the owner of a
    // selected file. Files without an owning project are skipped.
    Set<Project> selectedProjects = new HashSet<Project>();
    for (Project project : projectsLookupResult) { selectedProjects.add(project); }

    Collection<? extends DataObject> dataObjects = lookup.lookup(new Lookup.Template<DataObject>(DataObject.class)).allInstances();
    for (DataObject dataObject : dataObjects)
    {
      Project project = FileOwnerQuery.getOwner(dataObject.getPrimaryFile());
      if (project != null) { selectedProjects.add(project); }
    }

    return selectedProjects.toArray(new Project[selectedProjects.size()]);
  }
}
