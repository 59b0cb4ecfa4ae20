// Stand-in for the IDE's code analysis daemon, which only the IntelliJ IDEA host supplies.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import java.util.Map;
import java.util.WeakHashMap;

public class DaemonCodeAnalyzer {
    public static final Topic<DaemonListener> DAEMON_EVENT_TOPIC = new Topic<>("DAEMON_EVENT_TOPIC", DaemonListener.class);

    private static final Map<Project, DaemonCodeAnalyzer> ANALYZERS = new WeakHashMap<>();

    private final Project project;

    private DaemonCodeAnalyzer(Project project) {
        this.project = project;
    }

    public static synchronized DaemonCodeAnalyzer getInstance(Project project) {
        return ANALYZERS.computeIfAbsent(project, DaemonCodeAnalyzer::new);
    }

    /** Re-runs the analysis of the open files; here the pass finishes at once. */
    public void restart() {
        for (DaemonListener listener : project.getMessageBus().getSubscribers(DAEMON_EVENT_TOPIC)) {
            listener.daemonFinished();
        }
    }

    public interface DaemonListener {
        default void daemonFinished() {
        }
    }
}
