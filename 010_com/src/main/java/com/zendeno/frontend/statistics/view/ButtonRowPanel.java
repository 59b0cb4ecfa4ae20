/*
 * Builds a row of label-and-button pairs, one pair per action, followed by a trailing title label,
 * for use as the button panel of a statistics card. The constructor splits one caption text
 * through ButtonCaptions into numbered labels and a trailing title. It then calls buildComponents
 * before layoutComponents, so the lists that layout reads already exist. Enabling and disabling
 * work on the actions, not on the buttons.
 */
package com.zendeno.frontend.statistics.view;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.util.ButtonCaptions;
import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.export.ViewBase;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ButtonRowPanel
   <F extends ProfileContext>
   extends ButtonStatisticsPanel<F>
{
   /**
    * gapLeft and gapRight are passed as the second and third MigLayout arguments (column and row
    * constraints). CENTER makes that single cell grow and pushes the row from both sides to centre
    * it; TOP_LEFT leaves them empty. In both layouts the first label's "split" keeps the remaining
    * components in the same cell.
    */
   public enum Layout {
      TOP_LEFT("", "", "split", "", true),
      CENTER("[grow]", "[grow]", "gapleft push, split", "gapright push", false);

      private final String gapLeft;
      private final String gapRight;
      private final String leftConstraint;
      private final String rightConstraint;

      private final boolean isTopAligned;

      private Layout(String gapLeft, String gapRight, String leftConstraint, String rightConstraint,
                     boolean isTopAligned)
      {
         this.gapLeft = gapLeft;
         this.gapRight = gapRight;
         this.leftConstraint = leftConstraint;
         this.rightConstraint = rightConstraint;
         this.isTopAligned = isTopAligned;
      }
   }

   private List<JButton> buttons;
   private List<ToolbarAction> actions;

   private List<String> captions;
   private String title;

   private Layout layout;
   private List<JLabel> labels;
   private JLabel titleLabel;

   public ButtonRowPanel(ViewBase<F> owner, ToolbarAction action, String text) {
      this(owner, action, text, Layout.TOP_LEFT);
   }

   public ButtonRowPanel(ViewBase<F> owner, List<ToolbarAction> actions, String text) {
      this(owner, actions, text, Layout.TOP_LEFT);
   }

   protected ButtonRowPanel(ViewBase<F> owner, ToolbarAction action, String text, Layout layout)
   {
      this(owner, List.of(action), text, layout);
   }

   protected ButtonRowPanel(ViewBase<F> owner, List<ToolbarAction> actions, String text, Layout layout)
   {
      super(owner);

      this.actions = actions;
      // caption parts are numbered from 1, one per action
      this.captions = IntStream.rangeClosed(1, actions.size()).mapToObj(i -> ButtonCaptions.getLabel(text, i)).toList();
      this.title = ButtonCaptions.getTrailingText(text);

      this.layout = layout;

      buildComponents();
      layoutComponents();
   }

   protected void updateCaptions(String text) {
      // The label for action index a uses caption part a + 1, matching the numbering in the
      // constructor. An override of buildComponents must therefore keep one label per action and
      // create titleLabel, or this loop and layoutComponents fail.
      for (int a = 0; a < actions.size(); ++a) labels.get(a).setText(ButtonCaptions.getLabel(text, a + 1));

      titleLabel.setText(ButtonCaptions.getTrailingText(text));
   }

   @Override
   public void setButtonsEnabled(boolean enabled) {
      // Toggles the actions themselves rather than the buttons created from them.
      for (ToolbarAction action : actions) action.setEnabled(enabled);
   }

   /** Override to replace components with more appropriate types. */
   protected void buildComponents() {
      labels = new ArrayList<>();
      for (String caption : captions) labels.add(new JLabel(caption));

      buttons = new ArrayList<>();
      for (ToolbarAction action : actions) buttons.add(createButton(action, layout.isTopAligned));

      // A null trailing title becomes an empty label, so titleLabel always exists for layout and
      // for updateCaptions.
      titleLabel = new JLabel(title != null ? title : "");
   }

   protected void layoutComponents() {
      setLayout(new MigLayout("insets 3 8 3 8", layout.gapLeft, layout.gapRight));

      for (int a = 0; a < actions.size(); ++a) {
         // Only the first label gets the layout's left constraint. In CENTER, its left push is
         // balanced by the title's right push.
         add(labels.get(a), a == 0 ? layout.leftConstraint : "");
         add(buttons.get(a));
      }

      add(titleLabel, layout.rightConstraint);
      setOpaque(false);
   }

   /**
    * With an empty action list no pairs are built, and getFirst throws NoSuchElementException.
    */
   public JButton getFirstButton() {
      return buttons.getFirst();
   }
}
