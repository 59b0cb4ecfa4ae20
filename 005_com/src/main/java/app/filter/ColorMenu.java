/*
 * Builds and drives a color-picking popup for an option whose value is a Color. Depending on the
 * option, the popup offers a no-color entry, a palette of 40 default colors, a palette of recently
 * chosen colors, and an entry that opens a full color chooser dialog. Every choice ends in
 * select() or cancel(). These record the outcome in the state field and pass it to the registered
 * PopupCallback objects. Both swatches are static, so all menus share one recent-colors list, and
 * each non-null selection adds to it.
 */
package app.filter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ColorMenu {
   /**
    * Shared by every instance and filled once from buildDefaultColors, whose list holds the same
    * 40 colors passed here.
    */
   static final ColorSwatch swatchColors;
   /**
    * Shared recent-colors swatch, created with 8. select() adds each non-null color here, so
    * selections from every menu land in this one swatch.
    */
   static final ColorSwatch recentColors;
   /**
    * Outcome codes held in state: HIDDEN is set whenever the popup opens, CANCELLED by cancel(),
    * and SELECTED by select().
    */
   static final int STATE_HIDDEN;
   static final int STATE_CANCELLED;
   static final int STATE_SELECTED;
   private int state;
   /**
    * Starting color for the chooser dialog. It is taken from the option at construction and
    * replaced only by setColor, never by a selection.
    */
   private Color color;
   private final OptionModel option;
   /**
    * PopupCallback objects in the order they were added; they are notified through array
    * snapshots.
    */
   private final Collection callbacks;
   private JPopupMenu popupMenu;
   /**
    * Labels for the more-colors and no-color entries, resolved in the constructor before
    * buildPopup reads them.
    */
   private String moreColorsText;
   private String noColorText;

   static {
      swatchColors = new ColorSwatch(40, buildDefaultColors());
      recentColors = new ColorSwatch(8);
      STATE_HIDDEN = 0;
      STATE_CANCELLED = 1;
      STATE_SELECTED = 2;
   }

   ColorMenu(OptionModel option, JComponent component, Translator translator) {
      this.state = STATE_HIDDEN;
      // The option value must be a Color or null, otherwise this cast throws ClassCastException.
      this.color = (Color)option.getValue();
      this.option = option;
      this.callbacks = new ArrayList();
      int flowMode = PropertyMap.flowMode;
      // Without a translator, the labels come straight from the application context.
      if (translator == null) {
         this.moreColorsText = AppContext.getInstance().translate("COLOR_OPTION_ITEM.MORE_COLORS");
         this.noColorText = AppContext.getInstance().translate("COLOR_OPTION_ITEM.NO_COLOR");
         if (flowMode == 0) {
            this.buildPopup(component, translator);
            return;
         }
      }

      this.moreColorsText = translator.translate("COLOR_OPTION_ITEM.MORE_COLORS");
      this.noColorText = translator.translate("COLOR_OPTION_ITEM.NO_COLOR");
      // a translator without an entry returns the key itself; fall back to the application texts
      if ("COLOR_OPTION_ITEM.MORE_COLORS".equals(this.moreColorsText)) {
         this.moreColorsText = AppContext.getInstance().translate("COLOR_OPTION_ITEM.MORE_COLORS");
      }

      if ("COLOR_OPTION_ITEM.NO_COLOR".equals(this.noColorText)) {
         this.noColorText = AppContext.getInstance().translate("COLOR_OPTION_ITEM.NO_COLOR");
      }

      // The labels must be settled before this call, because buildPopup bakes them into the
      // actions it creates.
      this.buildPopup(component, translator);
   }

   private void buildPopup(final JComponent parentComponent, final Translator itemTranslator) {
      // Opens the full color chooser. A chosen color is selected, and a dialog that returns no
      // color counts as a cancel.
      final AbstractAction moreColorsAction = new AbstractAction(this.moreColorsText) {
         private final Translator translator = itemTranslator;
         private final JComponent component = parentComponent;
         private final ColorMenu owner;


         public void actionPerformed(ActionEvent event) {
            int flowMode = PropertyMap.flowMode;
            if (this.translator != null) {
               // localize the texts of the Swing color chooser before it is shown
               String[] keys = new String[]{"ColorChooser.okText", "ColorChooser.cancelText", "ColorChooser.previewText", "ColorChooser.resetText", "ColorChooser.rgbBlueMnemonic", "ColorChooser.rgbBlueText", "ColorChooser.rgbGreenMnemonic", "ColorChooser.rgbGreenText", "ColorChooser.rgbNameText", "ColorChooser.rgbRedMnemonic", "ColorChooser.rgbRedText", "ColorChooser.sampleText", "ColorChooser.swatchesNameText", "ColorChooser.swatchesRecentText"};
               boolean previousState = false;
               // A Toggleable translator is switched on for the lookups and then returned to the
               // state it had, so the loop leaves its active flag as it found it.
               if (this.translator instanceof Toggleable) {
                  previousState = ((Toggleable)this.translator).isActive();
                  ((Toggleable)this.translator).setActive(true);
               }

               int index = 0;

               while(true) {
                  if (index < keys.length) {
                     String key = keys[index];
                     // UIManager defaults are global, so these translated texts stay in effect for
                     // every color chooser built afterwards, not just this one.
                     UIManager.put(key, this.translator.translate(key));
                     ++index;
                     if (flowMode != 0) {
                        break;
                     }
                     if (flowMode == 0) {
                        continue;
                     }
                  }

                  if (this.translator instanceof Toggleable) {
                     ((Toggleable)this.translator).setActive(previousState);
                  }
                  break;
               }
            }

            String title = ObjectUtil.getTitle(ColorMenu.getOption(this.owner), this.translator);
            // The dialog starts from the color field and also receives the option. A null result
            // falls through to cancel() below.
            Color chosenColor = ColorChooserDialog.showDialog(this.component, title, ColorMenu.getColor(this.owner), ColorMenu.getOption(this.owner));
            if (chosenColor != null) {
               this.owner.select(chosenColor);
               if (flowMode == 0) {
                  return;
               }
            }

            this.owner.cancel();
         }


         {
            this.owner = ColorMenu.this;
         }
      };
      // Shared by both palettes. The event source tells which palette was clicked, and that
      // palette's selected model item becomes the selection.
      ActionListener paletteListener = new ActionListener() {
         private final ColorMenu owner;

         public void actionPerformed(ActionEvent event) {
            this.owner.select(((ColorPalette)event.getSource()).getModel().getSelectedItem());
         }

         {
            this.owner = ColorMenu.this;
         }
      };
      this.popupMenu = new JPopupMenu();
      // The no-color entry selects null. select() then skips the recent swatch, and callbacks
      // receive null as the value.
      if (this.option.isNullAllowed()) {
         this.popupMenu.add(new AbstractAction(this.noColorText) {
            private final ColorMenu owner;

            public void actionPerformed(ActionEvent event) {
               this.owner.select((Object)null);
            }

            {
               this.owner = ColorMenu.this;
            }
         });
         this.popupMenu.addSeparator();
      }

      ColorPalette palette;
      // Each section appears only if the option asks for it, with a separator after each palette.
      // Both palettes use the option's layout and settings.
      if (this.option.showsDefaultColors()) {
         palette = new ColorPalette(swatchColors, 8, OptionModel.getPaletteLayout(this.option), OptionModel.getPaletteSettings(this.option));
         palette.addActionListener(paletteListener);
         this.popupMenu.add(palette);
         this.popupMenu.addSeparator();
      }

      if (this.option.showsRecentColors()) {
         palette = new ColorPalette(recentColors, 8, OptionModel.getPaletteLayout(this.option), OptionModel.getPaletteSettings(this.option));
         palette.addActionListener(paletteListener);
         this.popupMenu.add(palette);
         this.popupMenu.addSeparator();
      }

      if (this.option.showsMoreColors()) {
         this.popupMenu.add(moreColorsAction);
      }

      // Opening resets state to HIDDEN, so an outcome from an earlier showing is not mistaken for
      // the current one.
      this.popupMenu.addPopupMenuListener(new PopupMenuListener() {
         private final ColorMenu owner;

         public void popupMenuCanceled(PopupMenuEvent event) {
            this.owner.cancel();
         }

         public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
            // A hide after a cancel repeats cancel(), so callbacks can receive onCancelled more
            // than once for one showing. A hide after a selection, or with state still HIDDEN,
            // does nothing.
            if (ColorMenu.getState(this.owner) == STATE_CANCELLED) {
               this.owner.cancel();
            }

         }

         public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
            ColorMenu.setState(this.owner, STATE_HIDDEN);
         }

         {
            this.owner = ColorMenu.this;
         }
      });
   }

   /**
    * Records the cancel and tells the callbacks; it does not hide the popup.
    */
   public void cancel() {
      this.state = STATE_CANCELLED;
      this.notifyCancelled();
   }

   /**
    * The value must be a Color or null because of the cast. The color is stored in the recent
    * swatch before the callbacks run, so they already find it there.
    */
   public void select(Object value) {
      addRecentColor((Color)value);
      this.state = STATE_SELECTED;
      this.notifySelected(value);
   }

   /**
    * Iterates over a snapshot array, so a callback that adds another callback during notification
    * neither disturbs this loop nor gets called in this round.
    */
   private void notifySelected(Object value) {
      int flowMode = PropertyMap.flowMode;
      if (!this.callbacks.isEmpty()) {
         PopupCallback[] snapshot = new PopupCallback[this.callbacks.size()];
         this.callbacks.toArray(snapshot);
         PopupCallback[] listeners = snapshot;
         int count = snapshot.length;

         int index;
         for(index = 0; index < count; ++index) {
            PopupCallback callback = listeners[index];
            callback.onSelected(this.popupMenu, value);
            if (flowMode != 0) {
               break;
            }
         }
      }

   }

   /**
    * Uses the same snapshot approach as notifySelected, so callbacks added while cancelling are
    * not called until the next notification.
    */
   private void notifyCancelled() {
      int flowMode = PropertyMap.flowMode;
      if (!this.callbacks.isEmpty()) {
         PopupCallback[] snapshot = new PopupCallback[this.callbacks.size()];
         this.callbacks.toArray(snapshot);
         PopupCallback[] listeners = snapshot;
         int count = snapshot.length;

         int index;
         for(index = 0; index < count; ++index) {
            PopupCallback callback = listeners[index];
            callback.onCancelled();
            if (flowMode != 0) {
               break;
            }
         }
      }

   }

   public void addCallback(PopupCallback callback) {
      this.callbacks.add(callback);
   }

   public JPopupMenu getPopupMenu() {
      return this.popupMenu;
   }

   /**
    * Only changes the chooser dialog's starting color; the popup and callbacks are unaffected.
    */
   public void setColor(Color color) {
      this.color = color;
   }

   /**
    * Null means no color and is not recorded.
    */
   static void addRecentColor(Color color) {
      if (color != null) {
         recentColors.addColor(color);
      }

   }

   /**
    * Returns a new list on each call, holding 40 colors in the order they are handed to the
    * swatch.
    */
   static Collection buildDefaultColors() {
      ArrayList colors = new ArrayList();
      colors.add(Color.black);
      colors.add(new Color(153, 51, 0));
      colors.add(new Color(51, 51, 0));
      colors.add(new Color(0, 51, 0));
      colors.add(new Color(0, 51, 102));
      colors.add(new Color(0, 0, 128));
      colors.add(new Color(51, 51, 153));
      colors.add(new Color(51, 51, 51));
      colors.add(new Color(128, 0, 0));
      colors.add(new Color(255, 102, 0));
      colors.add(new Color(128, 128, 0));
      colors.add(new Color(0, 128, 0));
      colors.add(new Color(0, 128, 128));
      colors.add(Color.blue);
      colors.add(new Color(102, 102, 153));
      colors.add(new Color(128, 128, 128));
      colors.add(Color.red);
      colors.add(new Color(255, 153, 0));
      colors.add(new Color(153, 204, 0));
      colors.add(new Color(51, 153, 102));
      colors.add(new Color(51, 204, 204));
      colors.add(new Color(51, 102, 255));
      colors.add(new Color(128, 0, 128));
      colors.add(new Color(153, 153, 153));
      colors.add(new Color(255, 0, 255));
      colors.add(new Color(255, 204, 0));
      colors.add(new Color(255, 255, 0));
      colors.add(Color.green);
      colors.add(new Color(0, 255, 255));
      colors.add(new Color(0, 204, 255));
      colors.add(new Color(153, 51, 102));
      colors.add(new Color(192, 192, 192));
      colors.add(new Color(255, 153, 204));
      colors.add(new Color(255, 204, 153));
      colors.add(new Color(255, 255, 153));
      colors.add(new Color(204, 255, 204));
      colors.add(new Color(204, 255, 255));
      colors.add(new Color(153, 204, 255));
      colors.add(new Color(204, 153, 255));
      colors.add(Color.white);
      return colors;
   }

   /**
    * Static accessors that let the anonymous listeners in buildPopup read and write this menu's
    * private fields.
    */
   static OptionModel getOption(ColorMenu menu) {
      return menu.option;
   }

   static Color getColor(ColorMenu menu) {
      return menu.color;
   }

   static int getState(ColorMenu menu) {
      return menu.state;
   }

   /**
    * Returns the state it stores.
    */
   static int setState(ColorMenu menu, int newState) {
      return menu.state = newState;
   }


   /**
    * Receives the outcome of a menu. onSelected gets the popup and the chosen value, which is null
    * for the no-color entry.
    */
   interface PopupCallback {
      void onCancelled();

      void onSelected(JPopupMenu menu, Object value);
   }
}
