// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide;

import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.view.View;

/**
 * What a command acts on: the view, workspace, project, node and element selected in it.
 */
public class Context {
    private View view;
    private Workspace workspace;
    private Project project;
    private Node node;
    private Element element;

    public Context() {
    }

    public Context(Context context) {
        if (context != null) {
            view = context.view;
            workspace = context.workspace;
            project = context.project;
            node = context.node;
            element = context.element;
        }
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(Workspace workspace) {
        this.workspace = workspace;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }
}
