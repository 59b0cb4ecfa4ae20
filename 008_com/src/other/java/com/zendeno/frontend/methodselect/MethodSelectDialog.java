/*
 * Base dialog for picking one entry from a list. When allowAll is set, it also offers radio
 * buttons for choosing all methods instead. The overrides read owner, allowAll and selector.
 * createComponents must therefore create selector, starting on SINGLE, before bindListeners,
 * populatePanel or isConfirmEnabled use it. A radio change re-evaluates isConfirmEnabled, which
 * keeps the OK button in step with the mode. After confirmation, callers use isAllSelected to tell
 * a whole-class choice from a single entry.
 */
package com.zendeno.frontend.methodselect;

import com.sylanex.gui.widgets.BaseDialog;
import com.sylanex.gui.widgets.RadioGroup;
import com.sylanex.widgets.ScreenUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class MethodSelectDialog<T> extends BaseDialog<T> {
  private static final int WIDTH = 600;
  private static final int HEIGHT = 400;
  private MethodListOwner owner;
  private boolean allowAll;
  private RadioGroup<SelectionMode> selector;

  private enum SelectionMode {
    ALL("All methods"),
    SINGLE("Select a single method:");

    private String label;

    SelectionMode(String label) {
      this.label = label;
    }

    public String toString() {
      return label;
    }
  }

  protected abstract ListCellRenderer createCellRenderer();

  public MethodSelectDialog(MethodListOwner owner, boolean allowAll) {
    // Title and prompt depend on allowAll, so a single-choice dialog never mentions selecting all
    // methods.
    super(owner.getParentWindow(), null, allowAll ? "Select methods" : "Select a method",
        allowAll ? "Choose one or all methods from the selected class" : "Select a method:",
        WIDTH, HEIGHT);
    this.owner = owner;
    this.allowAll = allowAll;
    buildUi();
  }

  /**
   * Depends on selector, which exists only after createComponents. Without allowAll the radio
   * group is never added to the panel, so it stays on its initial SINGLE choice.
   */
  public boolean isAllSelected() {
    return selector.isSelected(SelectionMode.ALL);
  }

  @Override
  protected boolean isHelpVisible() {
    return false;
  }

  @Override
  protected String getSettingsKey() {
    // The owner's help topic doubles as the key for this dialog's stored settings.
    return owner.getHelpTopic();
  }

  @Override
  protected boolean isResizable() {
    return false;
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // The subclass decides how list entries are drawn. This is the one abstract hook.
    getList().setCellRenderer(createCellRenderer());

    selector = new RadioGroup<SelectionMode>(SelectionMode.values());
    selector.setSelected(SelectionMode.SINGLE);
  }

  @Override
  protected void bindListeners() {
    super.bindListeners();
    // The list is labelled by the SINGLE radio button, which ties that choice to the list it
    // governs.
    ScreenUtils.setLabelFor(getList(), selector.getComponent(SelectionMode.SINGLE));
    selector.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        getOkButton().setEnabled(isConfirmEnabled());
      }
    });
  }

  @Override
  protected void afterBuild() {
    super.afterBuild();
    getList().requestFocusInWindow();
  }

  @Override
  protected boolean isBorderVisible() {
    return false;
  }

  @Override
  protected String getRowConstraints() {
    // Row constraints are needed only when the two radio rows are added. Without allowAll nothing
    // is added below the list.
    if (allowAll) return "unrel[]0[]";
    return "";
  }

  @Override
  protected void populatePanel(JPanel panel) {
    if (allowAll) selector.addTo(panel, "newline");
  }

  @Override
  protected boolean isConfirmEnabled() {
    // && binds tighter than ||. OK is enabled when SINGLE is chosen and the base rule allows
    // confirming, or when allowAll is set and ALL is chosen, whatever the list selection.
    return selector.isSelected(SelectionMode.SINGLE) && super.isConfirmEnabled() || allowAll &&
           selector.isSelected(SelectionMode.ALL);
  }
}
