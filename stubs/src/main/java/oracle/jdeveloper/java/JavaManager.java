// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.jdeveloper.java;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaFile;

/**
 * The Java classes of a project's sources, by qualified name and by file.
 */
public class JavaManager {
    private static final Map<Project, JavaManager> MANAGERS = new WeakHashMap<>();

    private final Map<String, JavaClass> classes = new HashMap<>();
    private final Map<URL, JavaFile> files = new HashMap<>();

    public static synchronized JavaManager getJavaManager(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new JavaManager());
    }

    /**
     * Adds a source file and the classes it declares.
     */
    public synchronized void addFile(JavaFile file) {
        files.put(file.getURL(), file);
        for (JavaClass c : file.getClasses()) {
            classes.put(c.getQualifiedName(), c);
        }
    }

    public synchronized JavaFile getFile(URL url) {
        return files.get(url);
    }

    public synchronized JavaClass getClass(String qualifiedName) {
        return classes.get(qualifiedName);
    }
}
