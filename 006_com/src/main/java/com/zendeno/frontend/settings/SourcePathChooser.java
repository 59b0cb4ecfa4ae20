/*
 * Class path chooser variant for source paths that reuses the directory and archive filter but
 * cuts archive entry paths back to the archive file.
 */
package com.zendeno.frontend.settings;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;

public class SourcePathChooser extends ClassPathChooser {

    public SourcePathChooser(JDialog parent) {
        super(parent);
    }

    public SourcePathChooser(JDialog parent, List list) {
        super(parent, list);
    }

    @Override
    protected String getTypeName() {
        return "source path";
    }

    @Override
    protected File normalizeFile(File f) {
        f = super.normalizeFile(f);
        String pathName = f.getPath();
        String lowerCasePathName = pathName.toLowerCase();
        // trim archive members for classes in archives
        int index = lowerCasePathName.indexOf(".jar!");
        if (index < 0)
            index = lowerCasePathName.indexOf(".zip!");
        if (index > 0)
            f = new File(pathName.substring(0, index + 4));
        return f;
    }

}
