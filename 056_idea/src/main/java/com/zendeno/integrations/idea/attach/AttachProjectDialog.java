/*
 * Defines a ProfilingSession keyed by the project's location hash. execute does nothing, and
 * isAvailable returns whether the project is disposed.
 */
package com.zendeno.integrations.idea.attach;

import com.intellij.openapi.project.Project;
import com.zendeno.integrations.idea.base.ProfilingSession;

import org.jetbrains.annotations.NotNull;

class AttachProjectDialog extends ProfilingSession {
  AttachProjectDialog(@NotNull Project project) {
    super(project.getLocationHash(), project);
  }

  @Override
  protected void execute () {
  }

  @Override
  protected boolean isAvailable () {
    Project project = this.getProject();
    return project.isDisposed();
  }
}
