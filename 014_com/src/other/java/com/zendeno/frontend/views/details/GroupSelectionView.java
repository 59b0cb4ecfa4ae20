/*
 * Builds a selection step that records a group selection taken from a named source view. The title
 * is the fixed prefix plus the source name passed through StringUtils.uncapitalizeWords. Controls
 * and HTML details stay empty, and the element name is "groupSelection".
 */
package com.zendeno.frontend.views.details;

import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public class GroupSelectionView extends SelectionStep {
    private String sourceName;

    public GroupSelectionView(HeapWalkerView mainView, String sourceName) {
        super(mainView);
        this.sourceName = sourceName;
    }

    @Override
    protected String getTitle() {
        // The source name given to the constructor is used here unchanged apart from
        // uncapitalizeWords.
        return "Group selection from selected " + StringUtils.uncapitalizeWords(sourceName);
    }

    @Override
    protected void buildControls(JPanel panel) {
    }

    @Override
    protected void writeDetails(PrintWriter out, File outputDirectory) {
    }

    @Override
    protected String getElementName() {
        return "groupSelection";
    }
}
