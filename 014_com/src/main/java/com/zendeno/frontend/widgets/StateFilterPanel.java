/*
 * A filter bar that pairs an optional state drop-down with a text field; the field keeps a history
 * of entries and the current text is turned into wildcard matchers. Subclasses supply the states,
 * label, filter controller and reaction to changes. Both components report to actionPerformed,
 * which routes text entry through applyInput and state picks to onStateChanged. The updating flag,
 * set only during refreshSilently, makes it ignore the events a programmatic reset fires.
 */
package com.zendeno.frontend.widgets;

import com.zendeno.frontend.ui.FilterItem;
import com.welneria.framework.gui.AbstractFilterField;
import com.welneria.framework.gui.FilterComboBox;
import com.welneria.framework.gui.FilterController;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.MatchOptions;
import com.welneria.framework.util.StringUtils;
import com.welneria.framework.util.WildcardMatcher;
import com.zendeno.frontend.views.ProfilerWindow;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;

import net.miginfocom.swing.MigLayout;

public abstract class StateFilterPanel<S extends FilterItem> extends JPanel implements ActionListener {
   public static final String STATE_DROP_DOWN_NAME = "stateDropDown";
   private String text = "";
   private boolean updating = false;
   private AutoUpdatable<? extends ProfilerWindow> parent;
   private JComboBox<S> stateCombo;
   private FilterComboBox inputBox;
   private Matcher[] matchers;

   /**
    * build() runs inside this constructor, so overridden getStates, getLabel, createController and
    * createStyle are called before any subclass field initializers have run.
    */
   protected StateFilterPanel(AutoUpdatable<? extends ProfilerWindow> parent) {
      this.parent = parent;
      // A subclass can return false here and call build() itself later.
      if (this.shouldBuild()) {
         this.build();
      }

   }

   protected boolean shouldBuild() {
      return true;
   }

   /**
    * Layout and listeners need the components that createComponents makes, so this order must
    * hold.
    */
   protected void build() {
      this.createComponents();
      this.layoutComponents();
      this.addListeners();
   }

   protected abstract FilterController createController();

   public String getText() {
      return this.text;
   }

   public Matcher[] getMatchers() {
      return this.matchers;
   }

   public S getSelectedState() {
      return (S) this.stateCombo.getSelectedItem();
   }

   public void setSelectedState(S state) {
      this.stateCombo.setSelectedItem(state);
   }

   public void refreshSilently() {
      // Combo selection changes fire action events; the flag makes actionPerformed drop them, and
      // finally clears it even if reset throws.
      this.updating = true;

      try {
         this.reset();
      } finally {
         this.updating = false;
      }

   }

   public MatchOptions getMatchOptions() {
      return this.inputBox.getMatchOptions();
   }

   /**
    * Clears text and matchers, so getMatchers returns null until the next entry, and selects the
    * first state when any exist.
    */
   protected void reset() {
      this.inputBox.setSelectedItem("");
      if (this.stateCombo.getItemCount() > 0) {
         this.stateCombo.setSelectedIndex(0);
      }

      this.text = "";
      this.matchers = null;
   }

   public boolean isUpdating() {
      return this.updating;
   }

   public void setText(String text) {
      this.inputBox.setSelectedItem(text);
   }

   public void actionPerformed(ActionEvent e) {
      if (!this.updating) {
         Object source = e.getSource();
         if (source == this.inputBox) {
            this.applyInput();
            // The search is queued on the event thread to run after this event finishes; it uses a
            // controller from a fresh createController call and the untrimmed entered text.
            EventQueue.invokeLater(() -> {
               this.createController().search(this.getEnteredText());
            });
         } else if (source == this.stateCombo) {
            this.onStateChanged();
         }

      }
   }

   protected String getEnteredText() {
      return (String)this.inputBox.getSelectedItem();
   }

   protected void clearInput() {
      this.inputBox.setSelectedItem("");
   }

   public abstract String getLabel();

   protected abstract S[] getStates();

   protected abstract void onStateChanged();

   protected AutoUpdatable getParentPanel() {
      return this.parent;
   }

   protected JComponent getFocusTarget() {
      return this.parent;
   }

   protected void createComponents() {
      this.inputBox = this.createController().createField(this.createStyle());
      // The state list is read once here; later changes to what getStates returns are not
      // reflected.
      this.stateCombo = SwingLafUtils.applyComboBoxStyle(new JComboBox(this.getStates()));
      this.stateCombo.setName("stateDropDown");
   }

   protected AbstractFilterField createStyle() {
      return null;
   }

   private void layoutComponents() {
      this.setLayout(new MigLayout(SwingLafUtils.getNarrowInsets(SwingLafUtils.Edge.TOP)));
      this.onBeforeLayout();
      // With no states, neither the "Show ...:" label nor the combo is added; a label of "Threads"
      // gives "Show threads:".
      if (this.stateCombo.getItemCount() > 0) {
         this.add(new JLabel("Show " + StringUtils.decapitalize(this.getLabel()) + ":"));
         this.add(this.stateCombo, "wmin pref");
      }

      this.onAfterLayout();
      this.add(this.inputBox, "pushx, growx, wmin 40");
   }

   protected void onBeforeLayout() {
   }

   protected void onAfterLayout() {
   }

   protected void addListeners() {
      this.stateCombo.addActionListener(this);
      this.inputBox.addActionListener(this);
   }

   /**
    * A null entry only notifies and refocuses, leaving text and matchers as they were. Otherwise
    * the trimmed text goes to the front of the history when it is non-empty and not already there,
    * becomes the current text, and is compiled with the field's match options, forced to EQUALS
    * when isExactMatch is true.
    */
   protected void applyInput() {
      MutableComboBoxModel model = (MutableComboBoxModel)this.inputBox.getModel();
      int size = model.getSize();
      String entered = this.getEnteredText();
      if (entered == null) {
         this.finishInput();
      } else {
         entered = entered.trim();
         boolean found = false;

         for(int i = 0; i < size; ++i) {
            String str = (String)model.getElementAt(i);
            if (str.equals(entered)) {
               found = true;
               break;
            }
         }

         if (!found && entered.length() > 0) {
            model.insertElementAt(entered, 0);
         }

         this.text = entered;
         MatchOptions matchOptions = this.inputBox.getMatchOptions();
         if (this.isExactMatch()) {
            matchOptions.setMatchType(MatchOptions.MatchType.EQUALS);
         }

         this.matchers = WildcardMatcher.createMatchers(this.text, matchOptions);
         this.finishInput();
      }

   }

   protected boolean isExactMatch() {
      return false;
   }

   protected void finishInput() {
      // The subclass reacts first, then focus moves to the parent panel.
      this.onStateChanged();
      this.getFocusTarget().requestFocus();
   }
}
