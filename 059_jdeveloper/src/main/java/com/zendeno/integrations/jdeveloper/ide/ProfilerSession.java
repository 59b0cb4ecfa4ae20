package com.zendeno.integrations.jdeveloper.ide;

import com.zendeno.integrations.jdeveloper.ZendeNoAddin;
import com.zendeno.integrations.protocol.NavigationRequest;

import javax.swing.SwingUtilities;

import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.jdeveloper.java.JavaManager;

/**
 * A profiling session for a project, holding the port used to talk to ZendeNo.
 */
public class ProfilerSession {

    /**
     * A unique ID, taken from the creation time, that identifies this session.
     */
    private String sessionId;
    private ZendeNoAddin addin;
    private Project project;
    private int port;

    /**
     * Create a new session for the given add-in.
     */
    public ProfilerSession(ZendeNoAddin addin, Project project, int port) {
        this.addin = addin;
        this.project = project;
        this.port = port;
        // Two sessions created in the same millisecond receive the same id.
        this.sessionId = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Return the session id.
     * @see #sessionId
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Return the parent add-in for this session.
     */
    public ZendeNoAddin getAddin() {
        return addin;
    }

    public Project getProject() {
        return project;
    }

    public int getPort() {
        return port;
    }

    /**
     * Receive a navigation request from ZendeNo.
     * If the request couldn't be handled, status code <i>false</i> will be returned.
     * @return true if the navigation request could be resolved to a JavaClass.
     */
    public boolean navigateTo(NavigationRequest request) {
        JavaManager javaManager = JavaManager.getJavaManager(project);

        String packageName = request.getPackageName();
        String className = request.getClassName();
        String fullName;

        // An empty package name means the default package, so no leading dot is added.
        if (packageName.length() == 0) {
            fullName = className;
        } else {
            fullName = packageName + "." + className;
        }
        // Binary nested names such as "Outer$Inner" are turned into the dotted form "Outer.Inner"
        // for lookup.
        JavaClass javaClass = javaManager.getClass(fullName.replace('$', '.'));
        if (javaClass == null) {
            return false;
        }
        JavaMethod method = null;
        // Without a method name only the class is opened; the request still counts as resolved.
        if (request.getMethodName() != null) {
            String[] parameterTypes = request.getParameterTypes();
            JavaType [] javaTypes = new JavaType[parameterTypes.length];
            boolean allFound = true;
            for (int i=0; i<javaTypes.length; i++) {
                javaTypes[i] = javaManager.getClass(parameterTypes[i]);
                // One unresolvable parameter type stops the method search, and the class is still
                // opened without positioning on a method.
                if (javaTypes[i] == null) {
                    allFound = false;
                    break;
                }
            }
            if (allFound) {
                method = findMethod(javaClass, request.getMethodName(), javaTypes);
                if (method != null) {
                    // The method may be inherited, so the class that declares it is opened instead
                    // of the requested one.
                    javaClass = method.getOwningClass();
                }
            }
        }
        openInEditor(javaClass, method);
        return true;
    }

    /**
     * Open the class <code>javaClass</code> in the JDeveloper code editor. If
     * <code>method</code> is not <code>null</code>, the cursor will jump to the
     * start of that method.
     */
    private void openInEditor(final JavaClass javaClass, final JavaMethod method) {
        // This method needs to run in the event dispatch thread. To force this
        // we must perform the following bundling.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Open the class (if it isn't open yet).
                Editor editor = EditorManager.getEditorManager().openDefaultEditorInFrame(javaClass.getURL());
                // Position the cursor in the editor.
                if (!(editor instanceof CodeEditor)) {
                    // Only code editors can move the cursor; other editors are left open but not
                    // positioned, and the main window is not raised.
                    return;
                }

                int start;
                if (method != null) {
                    start = method.getSourceElement().getStartOffset();
                } else {
                    start = javaClass.getSourceElement().getStartOffset();
                }
                // An offset of zero moves nothing, because the editor already starts at the top.
                if (start != 0) {
                    ((CodeEditor) editor).gotoOffset(start, 0);
                }
                // Bring the JDeveloper main window to the foreground.
                Ide.getMainWindow().toFront();
            }
        });
    }

    /**
     * Resolve a method by name and parameter types.
     */
    private JavaMethod findMethod(JavaClass jClass, String name, JavaType[] javaTypes) {
        // "<init>" is the JVM name for constructors, which have to be looked up separately from
        // methods.
        if (name.equals("<init>")) {
            return jClass.getDeclaredConstructor(javaTypes);
        }
        // Find class method declarations.
        JavaMethod foundMethod = jClass.getDeclaredMethod(name, javaTypes);

        // Declared methods are tried first so that an override in this class takes priority over
        // an inherited version.
        if (foundMethod == null) {
            // Find inherited methods if no method was found before.
            foundMethod = jClass.getMethod(name, javaTypes);
        }
        return foundMethod;
    }

}
