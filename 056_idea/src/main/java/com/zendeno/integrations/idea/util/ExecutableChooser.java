/*
 * Makes sure ZendeNoLocator holds an executable path, asking the user for one with an IDE file
 * chooser when it has none. isExecutableAvailable calls chooseExecutable only when no path is set,
 * then reports whether one exists afterwards. chooseExecutable opens the chooser on the current
 * project, starting from the stored executable or a located one. It saves the picked file's path
 * and clears TemplateCache so templates are resolved again for the new executable.
 */
package com.zendeno.integrations.idea.util;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.idea.cache.TemplateCache;

import java.io.File;

public class ExecutableChooser {

    public static boolean pending;

    /**
     * Message keys for the chooser title and description; the description takes the executable
     * name as its parameter.
     */
    private static final String TITLE_KEY = decode("");
    private static final String DESCRIPTION_KEY = decode("");

    /**
     * Determine whether the executable file is available
     * @return true if the executable file is available, false otherwise
     */
    public static boolean isExecutableAvailable() {
        if(ZendeNoLocator.getExecutablePath() == null) {
            chooseExecutable();
            // If the user cancels the chooser, the path is still null and false is returned.
            if (ZendeNoLocator.getExecutablePath() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Open a file chooser and try to select the executable
     */
    public static void chooseExecutable() {
        boolean previouslyPending = pending;
        // The project comes from the current data context and may be null when no project is
        // focused.
        Project project = PlatformDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext());
        FileChooserDescriptor descriptor = new ExecutableFileDescriptor(true, false, false, false, false, false);
        descriptor.setTitle(MessageBundle.message(TITLE_KEY));
        descriptor.setDescription(MessageBundle.message(DESCRIPTION_KEY, ZendeNoLocator.getExecutableName()));
        // The initial selection is the stored executable if that file exists, otherwise whatever
        // ZendeNoLocator.findExecutable returns.
        VirtualFile[] executableFiles = FileChooser.chooseFiles(project, descriptor,
                LocalFileSystem.getInstance().findFileByIoFile(findExecutableFile()));
        if (executableFiles.length > 0) {
            // Only the first selected file is used, saved as its presentable local path.
            ZendeNoLocator.setExecutablePath(executableFiles[0].getPresentableUrl());
            // Cached templates were resolved against the previous executable, so they are
            // discarded here.
            TemplateCache.getInstance().clear();
        }
        if (previouslyPending) {
            MessageBundle.tickCount++;
        }
    }

    /**
     * Prefers the stored path while that file exists and otherwise falls back to
     * ZendeNoLocator.findExecutable.
     */
    private static File findExecutableFile() {
        String executablePath = ZendeNoLocator.getExecutablePath();
        if (executablePath != null) {
            File executableFile = new File(executablePath);
            if (executableFile.exists()) {
                return executableFile;
            }
        }

        return ZendeNoLocator.findExecutable();
    }

    // String constants are stored XOR-encoded and decoded when the class is loaded
    private static String decode(String encoded) {
        // Same scheme as the other decode methods, but this class uses its own five keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
