// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.jdeveloper.model;

import java.util.Map;
import java.util.WeakHashMap;

import oracle.ide.model.Project;
import oracle.ide.net.URLPath;

/**
 * The paths of a project.
 */
public class PathsConfiguration {
    private static final Map<Project, PathsConfiguration> CONFIGURATIONS = new WeakHashMap<>();

    private final URLPath runClassPath = new URLPath();

    public static synchronized PathsConfiguration getInstance(Project project) {
        return CONFIGURATIONS.computeIfAbsent(project, p -> new PathsConfiguration());
    }

    public URLPath getRunClassPath() {
        return runClassPath;
    }
}
