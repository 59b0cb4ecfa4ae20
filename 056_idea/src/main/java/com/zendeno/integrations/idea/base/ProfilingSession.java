package com.zendeno.integrations.idea.base;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * A class that provides access to the {@link Project}.  Subclasses implement {@link #isAvailable()} and
 * {@link #execute()}.
 */
public abstract class ProfilingSession
{
    private final String name;
    private final Project project;

    protected ProfilingSession(@NotNull String name, @NotNull Project project) {
        if (name == null) throw new IllegalArgumentException(strings[0]);
        if (project == null) throw new IllegalArgumentException(strings[1]);

        this.name = name;
        this.project = project;
    }

    /**
     * Returns the name of the current profiling session.
     */
    @NotNull
    String getName() {
        if (name == null) throw new IllegalStateException(strings[2]);
        return name;
    }

    /**
     * Returns the project associated with the current profiling session.
     */
    @NotNull
    protected Project getProject() {
        if (project == null) throw new IllegalStateException(strings[3]);
        return project;
    }

    /**
     * Checks whether the profiling session is available for execution.
     */
    protected abstract boolean isAvailable();

    /**
     * Runs the profiling session.
     */
    protected abstract void execute();

    public static boolean debugEnabled = false;

    private static final String [] strings = new String[] {"", "", "", ""};
}
