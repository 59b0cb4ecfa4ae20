// Stand-in for the installer runtime's com.install4j.runtime.filechooser.FileChooser (not the real product): only the members this project calls.
package com.install4j.runtime.filechooser;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Chooses files to open or a file to save to, with file filters and optional yes/no questions.
 * In save mode a file name without extension gets the extension of the selected filter.
 */
public class FileChooser extends AbstractFileSystemChooser<FileChooser> {

    private final List<FileFilter> fileFilters = new ArrayList<>();
    private final List<FileChooserQuestion> questions = new ArrayList<>();
    private FileFilter selectedFileFilter;
    private FileAccessMode fileAccessMode = FileAccessMode.OPEN;
    private boolean multiple;

    private FileChooser() {
    }

    public static FileChooser create() {
        return new FileChooser();
    }

    public FileChooser fileAccessMode(FileAccessMode fileAccessMode) {
        this.fileAccessMode = fileAccessMode == null ? FileAccessMode.OPEN : fileAccessMode;
        return this;
    }

    public FileChooser multiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    public FileChooser addFileFilter(FileFilter fileFilter) {
        if (fileFilter != null) {
            fileFilters.add(fileFilter);
        }
        return this;
    }

    public FileChooser fileFilters(Collection<? extends FileFilter> filters) {
        fileFilters.clear();
        if (filters != null) {
            for (FileFilter filter : filters) {
                addFileFilter(filter);
            }
        }
        return this;
    }

    /**
     * The filter selected when the chooser opens; null selects the first one.
     */
    public FileChooser selectedFileFilter(FileFilter fileFilter) {
        this.selectedFileFilter = fileFilter;
        return this;
    }

    public FileChooser addFileChooserQuestion(FileChooserQuestion question) {
        if (question != null) {
            questions.add(question);
        }
        return this;
    }

    private final Map<FileChooserQuestion, JCheckBox> questionBoxes = new LinkedHashMap<>();

    @Override
    boolean isSaveMode() {
        return fileAccessMode == FileAccessMode.SAVE;
    }

    @Override
    void configure(JFileChooser chooser) {
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(multiple && !isSaveMode());
        if (!fileFilters.isEmpty()) {
            chooser.setAcceptAllFileFilterUsed(false);
            for (FileFilter filter : fileFilters) {
                chooser.addChoosableFileFilter(filter);
            }
            chooser.setFileFilter(selectedFileFilter != null && fileFilters.contains(selectedFileFilter)
                    ? selectedFileFilter : fileFilters.get(0));
        }
        questionBoxes.clear();
        if (!questions.isEmpty()) {
            JPanel accessory = new JPanel();
            accessory.setLayout(new BoxLayout(accessory, BoxLayout.Y_AXIS));
            for (FileChooserQuestion question : questions) {
                JCheckBox box = new JCheckBox(question.getText(), question.isSelected());
                questionBoxes.put(question, box);
                accessory.add(box);
            }
            chooser.setAccessory(accessory);
        }
    }

    @Override
    List<File> accepted(JFileChooser chooser, List<File> files) {
        for (Map.Entry<FileChooserQuestion, JCheckBox> entry : questionBoxes.entrySet()) {
            entry.getKey().setSelected(entry.getValue().isSelected());
        }
        if (!isSaveMode() || files.isEmpty()) {
            return files;
        }
        File file = files.get(0);
        FileFilter filter = chooser.getFileFilter();
        if (filter instanceof MultiFileFilter multiFileFilter && !file.getName().contains(".")) {
            String extension = multiFileFilter.getDefaultExtension();
            if (extension != null) {
                file = new File(file.getParentFile(), file.getName() + "." + extension);
            }
        }
        return List.of(file);
    }

    /**
     * The first file chosen by the last {@link #select()}, or null.
     */
    public File getSelectedFile() {
        List<File> selection = getSelection();
        return selection.isEmpty() ? null : selection.get(0);
    }

    /**
     * The files chosen by the last {@link #select()}.
     */
    public List<File> getSelectedFiles() {
        return List.copyOf(getSelection());
    }
}
