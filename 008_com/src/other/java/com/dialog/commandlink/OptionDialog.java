/*
 * Shows an OptionList in a modal dialog and returns the chosen Option, or null when cancelled.
 * showDialogOptions builds the dialog under the owner and installs a callback that stores the
 * choice and hides the dialog. It then blocks in setVisible until the dialog is hidden. An
 * optional row below a separator holds a shared check box and a Cancel button. Key events reaching
 * the content panel are forwarded to the list so that its Enter and Escape bindings work.
 */
package com.dialog.commandlink;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.BaseDialog;
import com.sylanex.widgets.WindowTarget;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class OptionDialog extends BaseDialog {
  /**
   * Static, so one check box is reused across dialogs. isDontShowAgainChecked reports its state
   * from the most recent dialog that showed it, and false if none has.
   */
  private static JCheckBox dontShowAgainBox;
  private int width;
  private Option selectedButton;

  public static boolean isDontShowAgainChecked() {
    return dontShowAgainBox != null && dontShowAgainBox.isSelected();
  }

  /**
   * @param cancellable flag to indicate if the user is allowed to cancel the
   *                    dialog.
   */
  public static Option showDialog(OptionList optionList,
                                  Window owner,
                                  String title,
                                  int width,
                                  boolean cancellable) {

    return showDialogOptions(optionList, owner, title, width, cancellable, false);
  }
  
  public static Option showDialogOptions(OptionList optionList,
          Window owner,
          String title,
          int width,
          boolean cancellable,
          boolean showDontShowAgain) {
	  
	OptionDialog dialog;
	// A null owner is not a BaseDialog, and casting null succeeds, so it reaches the BaseFrame
	// constructor, as the samples below do.
	if (owner instanceof BaseDialog) {
		dialog = new OptionDialog((BaseDialog)owner);
	} else {
		dialog = new OptionDialog((BaseFrame)owner);
	}
	dialog.initialize(title, optionList, width, cancellable, showDontShowAgain);
	// Blocks until the callback, Cancel or closing the window hides the dialog; selectedButton is
	// read only after that.
	dialog.setVisible(true);
	dialog.dispose();
	return dialog.selectedButton;
  }

  private OptionDialog(BaseFrame frame) {
    super(frame);
  }
  
  private OptionDialog(BaseDialog frame) {
	super(frame);
  }

  @Override
  protected int getPreferredWidth() {
    return width;
  }

  @Override
  protected int getPreferredHeight() {
    return -1;
  }

  private void initialize(String title, final OptionList optionList,
                          int width, final boolean cancellable, boolean showDontShowAgain) {
    this.width = width;
    setTitle(title);
    setModal(true);
    // Set first because OptionList attaches its button listeners only in its first layout pass,
    // and only if a listener is set by then.
    optionList.withListener(new SelectionCallback() {
      public void onButtonSelected(Option button) {
        // A null button comes from the list's Escape binding and is ignored unless the dialog is
        // cancellable. Enter calls this once per default option, so with several defaults the last
        // one in list order is kept.
        if (button == null && !cancellable)
          return;

        selectedButton = button;
        setVisible(false);
      }
    });

    final boolean wideButtons = (cancellable || showDontShowAgain);
    // With the extra rows and cancellable only, the row string is "[]0[]unrel[]unrel": the list,
    // no gap to the separator, then an unrelated gap before the bottom row.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]" + (wideButtons ? "0[]unrel[]unrel" : ""))) {
      @Override
      protected void processKeyEvent(KeyEvent event) {
        /*
        * Forward key events to the option list so that keyboard listeners
        * in the option list can be activated.
        */
        optionList.dispatchEvent(event);
      }
    };
    panel.setFocusable(true);
    panel.add(optionList, "growx, w " + width);
    if (wideButtons) {
      panel.add(new JSeparator(JSeparator.HORIZONTAL), "growx");
      // The check box's split cell puts a following Cancel button on the same row, where its
      // gapleft push moves it to the right.
      if (showDontShowAgain)
        addDontShowAgainCheckBox(panel);
      if (cancellable)
        addCancelButton(panel);
    }

    setContentPane(panel);
    setBounds(computeBounds());
    setBounds(computeBounds());
  }

  private void addDontShowAgainCheckBox(JPanel panel) {
    if (dontShowAgainBox == null) {
      dontShowAgainBox = new JCheckBox("Don't show this dialog again");
    }
    // Cleared on every use, so a tick from an earlier dialog does not carry over.
    dontShowAgainBox.setSelected(false);
    panel.add(dontShowAgainBox, "gapleft unrel, align left, split");
  }

  private void addCancelButton(JPanel panel) {
    // Closing the window gives null, the same result as the Cancel button.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        cancelDialog();
      }
    });

    JButton buttonCancel = new JButton("Cancel");
    buttonCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelDialog();
      }
    });
    panel.add(buttonCancel, "gapleft push, gapright unrel");
  }

  /**
   * Closes the dialog when the user cancels it, no matter how.
   */
  private void cancelDialog() {
    selectedButton = null;
    setVisible(false);
  }

  public static void main(String[] args) throws Exception {
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    // Each sample blocks in its modal setVisible while events keep being dispatched, so the three
    // dialogs appear one after another.
    EventQueue.invokeLater(new Runnable() {

      public void run() {
        showNewWindowExample();
        showOptionExample();
        showProfilingExample();
      }
    });

  }

  private static void showNewWindowExample() {
    // The enum constructor uses the constant's toString as the title and the constant itself as
    // the value.
    OptionList list = new OptionList(Arrays.asList(
        new Option(WindowTarget.NEW_WINDOW).withDefault(true),
        new Option(WindowTarget.THIS_WINDOW).withDescription("If you select this option, the current snapshot will be closed.")));

    list.withTitle("The Current Window Is In Use").withMessage("How do you wish to proceed?");

    Option b = showDialogOptions(list, null, "Make a choice", 400, true,false);
    System.out.println("selected button : " + b);
  }

  private static void showOptionExample() {
    OptionList list = new OptionList(Arrays.asList(
            new Option("This is option 1").withDescription("If you want to select option 1, click this button<br><br>Otherwise just <b>ignore</b> it"),
            new Option("This is option 2"),
            new Option("I am option 3").withDescription("If you want to select option 3, click this button").withDefault(true)
    ));
    list.withTitle("Option Selection").withMessage("Select one of the below options");
    Option b = showDialogOptions(list, null, "Make a choice", 400, true, true);
    System.out.println("selected button : " + b);
  }

  private static void showProfilingExample() {
    // YES and NO values let a caller act on the returned option's getValue rather than on its
    // title.
    OptionList list = new OptionList(Arrays.asList(
            new Option("Apply now").withDescription("Previously recorded profiling data and heap dumps will be lost." +
                    "<br><br><small>Depending on the amount of instrumented classes, this can take some time." +
                    " Also, due to issues with the garbage collector, the operation may fail if a large number " +
                    "of classes have to be modified.</small>").withValue(YesNo.YES).withDefault(true),
            new Option("Apply later").withDescription("The new profiling settings will be applied when you start " +
                    "this the session the next time.").withValue(YesNo.NO)
    ));

    list.withTitle("Profiling Settings Have Changed").withMessage("When should the profiling settings be applied?");
    Option b = showDialogOptions(list, null, "Make a choice", 400, true, true);
    System.out.println("selected button : " + b);
  }
}
