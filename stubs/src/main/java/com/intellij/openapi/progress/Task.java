// Stand-in for the IDE's background and modal tasks, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
    private final Project project;
    private final String title;
    private final boolean canBeCancelled;

    protected Task(Project project, String title, boolean canBeCancelled) {
        this.project = project;
        this.title = title;
        this.canBeCancelled = canBeCancelled;
    }

    public abstract void run(ProgressIndicator indicator);

    public Project getProject() {
        return project;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCancellable() {
        return canBeCancelled;
    }

    /** Runs the task at once on the calling thread; the host shows its progress. */
    public void queue() {
        run(new ProgressIndicator() {
            private volatile boolean canceled;
            private volatile String text;
            private volatile boolean indeterminate;

            public void setText(String text) {
                this.text = text;
            }

            public String getText() {
                return text;
            }

            public void setIndeterminate(boolean indeterminate) {
                this.indeterminate = indeterminate;
            }

            public boolean isIndeterminate() {
                return indeterminate;
            }

            public void setFraction(double fraction) {
            }

            public boolean isCanceled() {
                return canceled;
            }
        });
    }

    public abstract static class Backgroundable extends Task {
        public Backgroundable(Project project, String title, boolean canBeCancelled) {
            super(project, title, canBeCancelled);
        }

        public Backgroundable(Project project, String title, boolean canBeCancelled, PerformInBackgroundOption option) {
            super(project, title, canBeCancelled);
        }
    }

    public abstract static class Modal extends Task {
        public Modal(Project project, String title, boolean canBeCancelled) {
            super(project, title, canBeCancelled);
        }
    }
}
