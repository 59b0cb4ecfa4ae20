// Stand-in for the IDE's link between elements and their documents, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

public class PsiDocumentManager {
    private static final Map<Project, PsiDocumentManager> MANAGERS = new WeakHashMap<>();

    public static synchronized PsiDocumentManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new PsiDocumentManager());
    }

    /** The document of the file's text, or null for a file without text. */
    public Document getDocument(PsiFile file) {
        String text = file.getText();
        return text == null ? null : new Document(text);
    }
}
