/*
 * The settings are built in initComponents, laid out in createContent and read back through
 * getRootLimit, isStopAtClasses and isFollowWeakReferences. A radio group picks one root, several
 * roots or all roots, with a spinner that is enabled only for the several-roots option. Each
 * activation refreshes the reference-type labels from the view and updates the controls before
 * activation is passed on, so the dialog reflects the current retention settings.
 */
package com.zendeno.frontend.pathtogc;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.Labeled;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.common.dialogs.BaseDialog;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog with the options for the path to GC root analysis.
 */
public class PathToRootOptions extends BaseDialog {
    private static final String CALCULATION_NOTE = "Calculating a single path to a garbage collector root is faster and often sufficient for memory leak detection. ";
    /**
     * Returned as both the preferred width and the preferred height.
     */
    private static final int NO_LIMIT = -1;
    private static final int DEFAULT_DEPTH = NO_LIMIT;
    public static final String ROOT_NUMBER_SPINNER_NAME = "rootNumberSpinner";

    private HeapWalkerView view;

    private RadioButtonGroup<RootScope> modeSelector;
    private PlainTextArea noteLabel;

    private JSpinner rootCountSpinner;
    private PathSearchOptionsPanel options;

    /**
     * Root count modes. toString gives the radio button text, and MULTIPLE has no description.
     */
    public enum RootScope implements Labeled {
        SINGLE("Single root", "When searching for a memory leak, this option is appropriate in most cases because any path to a garbage collector root will prevent the instance from being garbage collected.") ,
        MULTIPLE("Up to", null),
        ALL("All roots", "<b>Not recommended</b>. This analysis takes much longer than the single root option and can use a lot of memory. ");

        private String label, description;

        RootScope(String label, String description) {
            this.label = label;
            this.description = description;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public String getLabel() {
            return description;
        }
    }

    /**
     * view is assigned before setupDialog, because initComponents passes it to
     * PathSearchOptionsPanel, which reads it immediately.
     */
    public PathToRootOptions(HeapWalkerView view) {
        super((SessionFrame)view.getFrame());
        this.view = view;
        setupDialog((SessionFrame)view.getFrame(), "Path To GC Root Options");
    }

    /**
     * Maps the selected mode to a count: SINGLE gives 1, MULTIPLE gives the spinner value, and ALL
     * falls through to 0.
     */
    public int getRootLimit() {
        if(modeSelector.isSelected(RootScope.SINGLE)) {
            return 1;
        } else if(modeSelector.isSelected(RootScope.MULTIPLE)) {
            // Unboxes the spinner value, which is 2 unless the user changed it.
            return (Integer)rootCountSpinner.getValue();
        } else {
            return 0;
        }
    }

    public boolean isStopAtClasses() {
        return options.isStopAtClasses();
    }

    public boolean isFollowWeakReferences() {
        return options.isFollowWeak();
    }


    @Override
    protected int getPreferredWidth() {
        return NO_LIMIT;
    }

    @Override
    protected int getPreferredHeight() {
        return NO_LIMIT;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        noteLabel = new PlainTextArea();
        // The note is a plain text area so it can wrap once its width is constrained in the
        // layout.
        noteLabel.setText(CALCULATION_NOTE);
        rootCountSpinner = ComponentFactory.createSpinner(3, 1, ROOT_NUMBER_SPINNER_NAME);
        rootCountSpinner.setValue(2);
        modeSelector = new RadioButtonGroup<>(RootScope.values());
        // true selects the path-to-root help texts.
        options = new PathSearchOptionsPanel(view, true);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // On resize, the wrapped note is invalidated so its height is recomputed before the dialog
        // adjusts its size.
        addResizeListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                noteLabel.invalidate();
                adjustSize();
            }
        });
        // Ties the spinner's enabled state to the MULTIPLE radio button through
        // SwingLafUtils.bindEnabled.
        SwingLafUtils.bindEnabled(rootCountSpinner, modeSelector.getButton(RootScope.MULTIPLE));
    }

    @Override
    protected JComponent createContent() {
        // A single growing column; rows have a zero gap unless a constraint adds one.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]0"));
        // wmin 350 gives the note a minimum width to wrap against, and a paragraph gap separates
        // it from the radio buttons.
        p.add(noteLabel, "growx, wmin 350, wrap para");
        modeSelector.addButton(p, RootScope.SINGLE);
        // The MULTIPLE button, the spinner and the "roots" label share one row.
        modeSelector.addButton(p, RootScope.MULTIPLE, "|split");
        p.add(rootCountSpinner);
        p.add(new JLabel("roots"), "wrap");
        modeSelector.addButton(p, RootScope.ALL, "|wrap para");
        p.add(options, "growx");
        return p;
    }

    @Override
    protected String getHeaderText() {
        return "Select options for the path to root analysis:";
    }

    @Override
    public void setActive(boolean active) {
        // Labels and control state are refreshed before activation is passed to the superclass.
        if(active) {
            options.updateLabels();
            getController().updateControls();
        }
        super.setActive(active);
    }
}
