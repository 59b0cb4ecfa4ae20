/*
 * Options dialog for a path-to-GC-root search started from the heap walker. The user picks a
 * single root, a spinner-chosen number of roots or all roots, plus the options of an embedded
 * PathToRootOptionsPanel. The constructor passes the parent window to the superclass and calls
 * setupDialog. The createComponents, initListeners and buildContent overrides fill and arrange the
 * fields that the getters read, so the getters dereference fields that only createComponents sets.
 */
package com.zendeno.frontend.references;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.WrappingLabel;
import com.welneria.framework.util.LabeledItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.toolbar.dialogs.AbstractOptionsPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class GcRootPanel extends AbstractOptionsPanel {
  private static final int NO_ROOT_LIMIT = -1;
  private static final int NO_DEPTH_LIMIT = -1;
  public static final String ROOT_NUMBER_SPINNER_NAME = "rootNumberSpinner";

  private HeapWalkerView heapWalker;
  private EnumRadioGroup<RootSelectionType> rootTypeSelector;
  private WrappingLabel recommendationLabel;
  private JSpinner rootNumberSpinner;
  private PathToRootOptionsPanel options;

  public GcRootPanel(HeapWalkerView heapWalker) {
    super((MainWindow) heapWalker.getParentWindow());
    this.heapWalker = heapWalker;

    setupDialog((MainWindow) heapWalker.getParentWindow(), FrontendMessages.getMessage("path.to.gc.root.title"));
  }

  /**
   * SINGLE gives 1, MULTIPLE gives the spinner value returned by GuiUtils.commitSpinner cast to
   * Integer, and any other selection, such as ALL, gives 0.
   */
  public int getRootCount() {
    if (rootTypeSelector.isSelected(RootSelectionType.SINGLE)) {
      return 1;
    } else if (rootTypeSelector.isSelected(RootSelectionType.MULTIPLE)) {
      return (Integer) GuiUtils.commitSpinner(rootNumberSpinner);
    } else {
      return 0;
    }
  }

  /**
   * Both search options delegate to the embedded panel's checkboxes.
   */
  public boolean isStopAtClasses() {
    return options.isClassesAsRoots();
  }

  public boolean isRemoveWeakReferences() {
    return options.isRemoveWeakReferences();
  }

  @Override
  protected int minimumRows() {
    return -1;
  }

  @Override
  protected int maximumRows() {
    return -1;
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    recommendationLabel = new WrappingLabel();
    recommendationLabel.setText(FrontendMessages.getMessage("heap.walker.single.gc.root.recommendation.label"));

    rootNumberSpinner = ComponentFactory.createSpinner(3, 1, ROOT_NUMBER_SPINNER_NAME);
    rootNumberSpinner.setValue(2);

    rootTypeSelector = new EnumRadioGroup<RootSelectionType>(RootSelectionType.values());

    // true selects the path-to-root help texts in the options panel.
    options = new PathToRootOptionsPanel(heapWalker, true);
  }

  @Override
  protected void initListeners() {
    super.initListeners();

    // On a dialog resize the wrapping label is invalidated so it measures its text again for the
    // new width before the content is revalidated.
    addDialogComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        recommendationLabel.invalidate();
        revalidateContent();
      }
    });

    GuiUtils.setEnabledRespectingParent(rootNumberSpinner, rootTypeSelector.getButton(RootSelectionType.MULTIPLE));
  }

  @Override
  protected JComponent buildContent() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
    panel.add(recommendationLabel, "growx, wmin 350, wrap para");
    rootTypeSelector.addButton(panel, RootSelectionType.SINGLE);
    // The MULTIPLE button, the spinner and the unit label share one row, which the label's wrap
    // ends.
    rootTypeSelector.addButton(panel, RootSelectionType.MULTIPLE, "|split");
    panel.add(rootNumberSpinner);
    panel.add(new JLabel(FrontendMessages.getMessage("gc.roots.unit")), "wrap");
    // ALL is the last radio button, and the options panel follows after a paragraph gap.
    rootTypeSelector.addButton(panel, RootSelectionType.ALL, "|wrap para");
    panel.add(options, "growx");
    return panel;
  }

  @Override
  protected String getDescription() {
    return FrontendMessages.getMessage("select.options.for.path.to.root.analysis.label");
  }

  @Override
  public void onActivated(boolean active) {
    // The labels and the weak-reference checkbox visibility are rebuilt from the current snapshot
    // settings. The dialog layout is then updated to fit them, and only after that does the
    // superclass handle activation.
    if (active) {
      options.updateLabels();
      getDialog().updateLayout();
    }
    super.onActivated(active);
  }

  /**
   * toString returns the localized label and getDescription the HTML help text, which is null for
   * MULTIPLE.
   */
  public enum RootSelectionType implements LabeledItem {
    SINGLE(FrontendMessages.getMessage("root.selection.type.single"),
           FrontendMessages.getHtml("root.selection.type.single", "When searching for a memory leak, this option is appropriate in most cases because any path to a garbage collector root will prevent the instance from being garbage collected.")),
    MULTIPLE(FrontendMessages.getMessage("root.selection.type.multiple"), null),
    ALL(FrontendMessages.getMessage("root.selection.type.all"),
           FrontendMessages.getHtml("root.selection.type.all", "<b>Not recommended</b>. This analysis takes much longer than the single root option and can use a lot of memory. "));

    private String label;
    private String description;

    RootSelectionType(String label, String description) {
      this.label = label;
      this.description = description;
    }

    @Override
    public String toString() {
      return label;
    }

    @Override
    public String getDescription() {
      return description;
    }
  }
}
