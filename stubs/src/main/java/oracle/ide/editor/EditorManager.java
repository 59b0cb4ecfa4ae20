// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.editor;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controller.ContextMenu;

/**
 * Opens editors on documents, one per document; Java sources get the code editor.
 */
public class EditorManager {
    private static final EditorManager INSTANCE = new EditorManager();

    private final Map<URL, Editor> editors = new HashMap<>();
    private final ContextMenu contextMenu = new ContextMenu();

    public static EditorManager getEditorManager() {
        return INSTANCE;
    }

    public synchronized Editor openDefaultEditorInFrame(URL url) {
        return editors.computeIfAbsent(url, u -> u.getPath().endsWith(".java") ? new CodeEditor(u) : new Editor(u));
    }

    public ContextMenu getContextMenu() {
        return contextMenu;
    }
}
