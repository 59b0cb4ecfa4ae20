/*
 * Defines a project service keyed by the project's location hash that needs no setup and reports
 * itself disposed whenever its project is.
 */
package com.zendeno.integrations.idea.snapshot;

import com.intellij.openapi.project.Project;
import com.zendeno.integrations.idea.base.ProjectServiceBase;

import org.jetbrains.annotations.NotNull;

class ProjectBoundService extends ProjectServiceBase {
    ProjectBoundService(@NotNull Project project) {
        super(project.getLocationHash(), project);
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected boolean isProjectDisposed() {
        return getProject().isDisposed();
    }
}
