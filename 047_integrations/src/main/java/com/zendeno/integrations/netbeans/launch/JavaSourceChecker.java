package com.zendeno.integrations.netbeans.launch;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;

/**
 * Tells Java sources and runnable classes apart for the profile action.
 */
public class JavaSourceChecker {

    public static boolean isJavaSource(FileObject file) {
        return file != null && "java".equals(file.getExt());
    }

    /**
     * A class is runnable when its source declares a static main method.
     */
    public static boolean isRunnable(DataObject dataObject) {
        try {
            String text = dataObject.getPrimaryFile().asText();
            return text.matches("(?s).*\\bstatic\\s+void\\s+main\\s*\\(.*");
        } catch (IOException e) {
            return false;
        }
    }
}
