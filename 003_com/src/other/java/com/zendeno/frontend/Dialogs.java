/*
 * Central helper for icons and user dialogs. Class loading builds the icon resolver, the icon
 * cache and the application icons, then installs the startup hooks. Every dialog method branches
 * on console mode: it asks or prints on the console there, and otherwise shows an Alert or a
 * command-link dialog. Suppressible dialogs read a SuppressionState from the config catalog,
 * return their default silently when the dialog is turned off, and clear the state when the user
 * ticks the suppression box. initialize runs the one-time setup of look and feel, fonts, resources
 * and core components, guarded by a static flag.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ActiveWindows;
import com.welneria.framework.gui.EmptyIcon;
import com.welneria.framework.gui.FontRegistry;
import com.welneria.framework.gui.GuiContext;
import com.welneria.framework.gui.GuiExtensions;
import com.welneria.framework.gui.GuiUtil;
import com.welneria.framework.gui.IconColors;
import com.welneria.framework.gui.IconImages;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.IconSources;
import com.welneria.framework.gui.LinkColors;
import com.welneria.framework.gui.LookAndFeelListeners;
import com.welneria.framework.gui.OptionPaneSupport;
import com.welneria.framework.gui.ScalableIcon;
import com.welneria.framework.gui.SmoothScrolling;
import com.welneria.framework.gui.SvgDocument;
import com.welneria.framework.gui.SvgIconFactory;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkDialog;
import com.welneria.framework.gui.commandlink.CommandLinkOptions;
import com.welneria.framework.gui.laf.LafManager;
import com.welneria.framework.resources.ImageResourceProvider;
import com.welneria.framework.resources.ImageResources;
import com.formdev.flatlaf.util.UIScale;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.alert.Alert;
import com.install4j.runtime.alert.AlertResult;
import com.install4j.runtime.alert.AlertType;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.install4j.runtime.installer.platform.macos.MacosUiHelper;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.settings.FrontendSettings;
import com.zendeno.config.settings.SuppressionKey;
import com.zendeno.config.settings.SuppressionState;
import com.zendeno.core.CoreInitializer;
import com.zendeno.core.model.base.ComponentRegistry;
import com.zendeno.core.util.LookAndFeelSettings;
import com.zendeno.frontend.calltree.view.model.rows.MethodRow;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckReturnValue;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.gjt.jclasslib.util.ColorKey;
import org.gjt.jclasslib.util.UiDefaultsKt;

public class Dialogs {
   /**
    * Looked up first for every image name; the images folder is only the fallback.
    */
   private static SvgIconFactory svgResources = new SvgIconFactory("com/zendeno/frontend/svg/");
   public static final IconSources.UrlResolver imageUrlResolver;
   /**
    * Only successful loads are stored, so a name that fails to load is retried and reported again
    * on each call.
    */
   private static Map<String, Icon> iconCache;
   public static final Icon icon16;
   public static final Icon icon256;
   /**
    * Seven sizes from 16 to 256 pixels, in ascending order.
    */
   public static final List<Image> appIconImages;
   public static final ScalableIcon tipIcon;
   public static final Icon blankIcon;
   public static final String imagesFolder = "images";
   private static final String imageResourceFolder = "zendeno_images";
   private static GuiContext guiContext;
   private static boolean initialized;

   static {
      imageUrlResolver = new IconSources.UrlResolver() {
         @Override
         public URL getImageUrl(String name) {
            URL url = svgResources.getResourceUrl(name);
            if (url != null) {
               return url;
            } else {
               return FrontendApplication.class.getResource("images/" + name);
            }
         }
      };
      // This must stay ahead of the loadIcon calls below: the field has no initializer, so
      // loadIcon would otherwise find it null.
      iconCache = new HashMap();
      icon16 = loadIcon("zendeno_16.png");
      icon256 = loadIcon("zendeno_256@n.png");
      appIconImages = Arrays.asList(IconImages.toImage(icon16), IconImages.toImage(loadIcon("zendeno_24@n.png")), IconImages.toImage(loadIcon("zendeno_32@n.png")), IconImages.toImage(loadIcon("zendeno_48@n.png")), IconImages.toImage(loadIcon("zendeno_64@n.png")), IconImages.toImage(loadIcon("zendeno_128@n.png")), IconImages.toImage(icon256));
      tipIcon = getSvgIconDefault("tip.svg").withColor(IconColors.highlight);
      blankIcon = new EmptyIcon(18, 18);
      // Runs as the last step of class initialization, so the hooks are installed the first time
      // any member of Dialogs is used.
      StartupHooks.install();
   }

   /**
    * Created on the first call from the config directory and application name, then reused.
    */
   public static GuiContext getGuiContext() {
      if (guiContext == null) {
         guiContext = new GuiContext(ConfigManager.getInstance().getConfigDir(), ConfigManager.getAppSettings().getName());
      }
      return guiContext;
   }

   /**
    * Returns the chosen option's index. The first option is the default and the last is the cancel
    * choice, so {"Yes","No","Cancel"} yields 2 when the alert is cancelled. On console cancel it
    * calls handleCancel(-1) and then returns 0.
    */
   public static int showOptionDialog(Component parent, String title, String message, String[] options, int messageType) {
      if (FrontendApplication.getInstance().isConsoleMode()) {
         try {
            return ConsoleImpl.getInstance().askOption(message, options, null);
         } catch (UserCanceledException canceledException) {
            FrontendApplication.getInstance().handleCancel(-1);
            return 0;
         }
      } else {
         AlertResult result = Alert.create(parent, "ZendeNo", title, message).addButtons(options).defaultButton(options[0]).cancelButton(options[options.length - 1]).alertType(AlertType.fromOptionType(messageType, AlertType.INFORMATION)).show();
         return result.getSelectedIndex();
      }
   }

   public static Object showCommandDialog(Component parent, CommandLinkOptions options, boolean modal) {
      return showCommandDialogSuppressible(parent, options, modal, null);
   }

   public static Object showCommandDialogSuppressible(Component parent, CommandLinkOptions options, boolean modal, SuppressionKey suppressionKey) {
      return showCommandDialogWithWidth(parent, options, modal, suppressionKey, 400);
   }

   /**
    * Returns the value of the chosen CommandLink, or null when nothing was chosen. options must
    * hold at least one link, since the suppressed path falls back to the first.
    */
   public static Object showCommandDialogWithWidth(Component parent, CommandLinkOptions options, boolean modal, SuppressionKey suppressionKey, int width) {
      List links = options.getLinks();
      SuppressionState suppressionState;
      if (suppressionKey != null) {
         suppressionState = ConfigManager.getInstance().getCatalog().getSuppressionState(suppressionKey);
         if (!suppressionState.isDialogShown()) {
            // the dialog is suppressed: answer with the default link, or else the first one
            Iterator iterator = links.iterator();

            while(iterator.hasNext()) {
               CommandLink link = (CommandLink)iterator.next();
               if (link.isDefault()) {
                  return link.getValue();
               }
            }

            return ((CommandLink)links.getFirst()).getValue();
         }
      } else {
         suppressionState = null;
      }

      // Main and detail text are joined by a blank line, and either is dropped when empty: main
      // "A" with detail "B" gives "A\n\nB", and an empty main gives just "B".
      if (FrontendApplication.getInstance().isConsoleMode()) {
         String[] labels = new String[links.size()];
         Arrays.setAll(labels, (index) -> {
            return ((CommandLink)links.get(index)).getText();
         });
         StringBuilder text = new StringBuilder();
         String mainMessage = options.getMainMessage();
         if (!mainMessage.isEmpty()) {
            text.append(mainMessage);
         }

         String detailMessage = options.getDetailMessage();
         if (!detailMessage.isEmpty()) {
            if (!text.isEmpty()) {
               text.append("\n\n");
            }

            text.append(detailMessage);
         }

         // After a console cancel the first link's value is returned if handleCancel comes back; a
         // negative answer from askOption yields null.
         byte fallback = 0;

         int choice;
         try {
            choice = ConsoleImpl.getInstance().askOption(text.toString(), labels, null);
         } catch (UserCanceledException canceledException) {
            choice = fallback;
            FrontendApplication.getInstance().handleCancel(-1);
         }

         if (choice >= 0) {
            return ((CommandLink)links.get(choice)).getValue();
         } else {
            return null;
         }
      } else {
         // The temporary parent frame is disposed right after the dialog call. The suppression box
         // is offered only when a suppression key was given.
         Window optionPaneParent = OptionPaneSupport.getOptionPaneParent(parent);
         CommandLink selected = CommandLinkDialog.show(options, optionPaneParent, "ZendeNo", width, modal, suppressionState != null);
         OptionPaneSupport.disposeTempFrame(optionPaneParent);
         // Ticking the box turns the dialog off, so later calls with the same key return the
         // default link's value without showing anything.
         if (suppressionState != null && CommandLinkDialog.isSuppressionSelected()) {
            clearSuppression(suppressionState);
         }

         if (selected == null) {
            return null;
         } else {
            return selected.getValue();
         }
      }
   }

   public static <E extends Enum<E>> E showEnumDialog(Component parent, String title, String message, E defaultButton, E cancelButton, int messageType) {
      return showEnumDialogSuppressible(parent, title, message, defaultButton, cancelButton, messageType, null);
   }

   /**
    * defaultButton must be non-null, because its enum class supplies both the console labels and
    * the alert buttons. A suppressed dialog returns defaultButton.
    */
   public static <E extends Enum<E>> E showEnumDialogSuppressible(Component parent, String title, String message, E defaultButton, E cancelButton, int messageType, SuppressionKey suppressionKey) {
      SuppressionState suppressionState;
      if (suppressionKey != null) {
         suppressionState = ConfigManager.getInstance().getCatalog().getSuppressionState(suppressionKey);
         if (!suppressionState.isDialogShown()) {
            return defaultButton;
         }
      } else {
         suppressionState = null;
      }

      int choice;
      if (FrontendApplication.getInstance().isConsoleMode()) {
         // Console labels are the toString of every constant in declaration order, so the answer
         // index maps straight back to a constant.
         final Enum[] enumConstants = (Enum[])defaultButton.getClass().getEnumConstants();
         String[] labels = new String[enumConstants.length];
         Arrays.setAll(labels, (index) -> {
            return enumConstants[index].toString();
         });
         byte fallback = 0;

         try {
            choice = ConsoleImpl.getInstance().askOption(message, labels, null);
         } catch (UserCanceledException canceledException) {
            // After a console cancel the first constant is chosen, not cancelButton; cancelButton
            // is returned only for a negative answer.
            choice = fallback;
            FrontendApplication.getInstance().handleCancel(-1);
         }

         if (choice >= 0) {
            return (E) enumConstants[choice];
         } else {
            return cancelButton;
         }
      } else {
         AlertResult result = Alert.create(parent, "ZendeNo", title, message).addEnumButtons(defaultButton).defaultButton(defaultButton).cancelButton(cancelButton).suppressionShown(suppressionKey != null).alertType(AlertType.fromOptionType(messageType, AlertType.INFORMATION)).show();
         handleSuppression(result.isSuppressionSelected(), suppressionState);
         return (E) result.getSelectedButton();
      }
   }

   /**
    * Clears the suppression only when a state exists and the user ticked the box.
    */
   public static void handleSuppression(boolean suppressionSelected, SuppressionState suppressionState) {
      if (suppressionState != null && suppressionSelected) {
         clearSuppression(suppressionState);
      }

   }

   /**
    * The change is saved asynchronously, so the config file is written after this returns.
    */
   public static void clearSuppression(SuppressionState suppressionState) {
      suppressionState.setDialogShown(false);
      ConfigManager.getInstance().saveAsync();
   }

   public static void showMessage(Component parent, String title, String message, int messageType) {
      showMessageSuppressible(parent, title, message, messageType, null);
   }

   public static void showMessageRedundant(Component parent, String title, boolean mainMessageRedundant, String message, int messageType) {
      showMessageFull(parent, title, mainMessageRedundant, message, messageType, null);
   }

   public static void showMessageSuppressible(Component parent, String title, String message, int messageType, SuppressionKey suppressionKey) {
      showMessageFull(parent, title, true, message, messageType, suppressionKey);
   }

   /**
    * In console mode any message with a suppression key is skipped outright, whatever its stored
    * state. Otherwise the message is printed, or the title when the message is null. Type 0 goes
    * to stderr and ends the process with status 1.
    */
   public static void showMessageFull(Component parent, String title, boolean mainMessageRedundant, String message, int messageType, SuppressionKey suppressionKey) {
      if (FrontendApplication.getInstance().isConsoleMode()) {
         if (suppressionKey != null) {
            return;
         }

         if (message != null) {
            printMessage(message, messageType);
         } else {
            printMessage(title, messageType);
         }

         if (messageType == 0) {
            System.exit(1);
         }
      } else {
         SuppressionState suppressionState;
         if (suppressionKey != null) {
            suppressionState = ConfigManager.getInstance().getCatalog().getSuppressionState(suppressionKey);
            if (!suppressionState.isDialogShown()) {
               return;
            }
         } else {
            suppressionState = null;
         }

         // The resolved window, not the given component, becomes the alert parent.
         AlertResult result = Alert.create(resolveParent(parent), "ZendeNo", title, message).alertType(AlertType.fromOptionType(messageType, AlertType.INFORMATION)).mainMessageRedundant(mainMessageRedundant).suppressionShown(suppressionKey != null).show();
         handleSuppression(result.isSuppressionSelected(), suppressionState);
      }

   }

   private static void printMessage(String message, int messageType) {
      if (messageType == 0) {
         System.err.println(message);
      } else {
         System.out.println(message);
      }

   }

   /**
    * A component's window ancestor is preferred. A component outside any window falls back to the
    * active window, and a null component to the main frame.
    */
   private static Component resolveParent(Component component) {
      if (component != null) {
         Window windowAncestor = SwingUtilities.getWindowAncestor(component);
         if (windowAncestor != null) {
            return windowAncestor;
         } else {
            return ActiveWindows.getActiveWindow();
         }
      } else {
         return FrontendApplication.getInstance().getMainFrame();
      }
   }

   /**
    * Defers the dialog through GuiUtil.runLater so it can be requested from any point without
    * blocking the caller.
    */
   public static void showMessageLaterSuppressible(Component parent, String title, String message, int messageType, SuppressionKey suppressionKey) {
      GuiUtil.runLater(() -> {
         showMessageSuppressible(parent, title, message, messageType, suppressionKey);
      });
   }

   public static void showMessageLater(Component parent, String title, String message, int messageType) {
      showMessageLaterSuppressible(parent, title, message, messageType, null);
   }

   /**
    * Returns the cached icon, or loads it through the SVG-then-images resolver. A failed load
    * prints the stack and the name and returns null, so callers must check the result.
    */
   @CheckReturnValue
   public static Icon loadIcon(String name) {
      Object icon = (Icon)iconCache.get(name);
      if (icon == null) {
         icon = IconLoader.load(name, imageUrlResolver);
         if (icon != null) {
            iconCache.put(name, (Icon)icon);
         } else {
            Thread.dumpStack();
            System.err.println("Could not load image: " + name);
         }
      }

      return (Icon)icon;
   }

   /**
    * Looks only in the images folder, with no SVG lookup, unlike the resolver.
    */
   public static URL findImageResource(String name) {
      return FrontendApplication.class.getResource("images/" + name);
   }

   public static ScalableIcon getSvgIcon(String name) {
      return svgResources.getIcon(name);
   }

   public static ScalableIcon getSvgIconSized(String name, int size) {
      return svgResources.getIconWithSize(name, size);
   }

   public static ScalableIcon getSvgIconWithDimensions(String name, int width, int height) {
      return svgResources.getIconWithDimensions(name, width, height);
   }

   public static SvgDocument getSvgResource(String name) {
      return svgResources.getDocument(name);
   }

   public static ScalableIcon getSvgIconDefault(String name) {
      return svgResources.getDefaultIcon(name);
   }

   public static ScalableIcon getSvgIconSmall(String name) {
      return svgResources.getSmallIcon(name);
   }

   public static ScalableIcon getSvgIcon36(String name) {
      return svgResources.getScaledIcon(name, 36);
   }

   public static ScalableIcon getSvgIconScaled(String name, int size) {
      return svgResources.getScaledIcon(name, size);
   }

   /**
    * The flag is set only after all steps, so an exception part-way leaves it false and a later
    * call reruns every step.
    */
   static void initialize(boolean applyLookAndFeel) {
      if (!initialized) {
         if (applyLookAndFeel) {
            applyFrameworkConfig();
         }

         GuiUtil.installDefaults();
         // The listener reapplies the document fonts, row heights and link colors after each
         // look-and-feel change.
         LookAndFeelListeners.add(Dialogs::applyUiDefaults);
         if (AgentUtils.isMacOS()) {
            SwingUtilities.invokeLater(() -> {
               if (!GraphicsEnvironment.isHeadless()) {
                  MacosUiHelper.prepareNonEdtError();
               }
            });
         }

         FrontendSettings settings = ConfigManager.getInstance().getCatalog();
         LookAndFeelSettings.apply(settings.getUiSettings());
         FontRegistry.register(null, settings.getFont());
         FontRegistry.register("editor", settings.getEditorSettings().getFont());
         FontRegistry.setDefaultStyle(2);
         // Registers the images folder under the name held by imageResourceFolder.
         ImageResources.register(new ImageResourceProvider() {
            @Override
            public String getName() {
               return "zendeno_images";
            }

            @Override
            public URL getResource(String name) {
               return findImageResource(name);
            }
         });
         // Smooth scrolling stays off in embedded mode whatever the setting says.
         SmoothScrolling.setEnabled(!FrontendApplication.isEmbeddedMode() && settings.isSmoothScrolling());
         GuiInitializer.initialize();
         CoreInitializer.initialize();
         if (FrontendApplication.isEmbeddedMode()) {
            GuiExtensions.install();
         }

         ComponentRegistry.registerFactory(MethodRow::new);
         initialized = true;
      }

   }

   /**
    * The document font size is 12 times the user scale factor, truncated to int, e.g. 1.5 gives
    * 18. Dark themes pass link colors to jclasslib, and light themes pass an empty map.
    */
   private static void applyUiDefaults() {
      UiDefaultsKt.setDocumentFontFamily("Monospaced");
      UiDefaultsKt.setDocumentFontSize((int)(12.0F * UIScale.getUserScaleFactor()));
      UiDefaultsKt.setTreeRowHeight(GuiUtil.scale(UIManager.getInt("Tree.rowHeight")));
      UiDefaultsKt.setTableRowHeight(GuiUtil.scale(UIManager.getInt("Table.rowHeight")));
      if (LafManager.isDark()) {
         LookAndFeelSettings.setDark(true);
         Map colors = new HashMap();
         colors.put(ColorKey.LINK, LinkColors.link);
         colors.put(ColorKey.ACTIVE_LINK, LinkColors.activeLink);
         UiDefaultsKt.setColors(colors);
      } else {
         LookAndFeelSettings.setDark(false);
         UiDefaultsKt.setColors(Collections.emptyMap());
      }

   }

   private static void applyFrameworkConfig() {
      LafManager.apply(ConfigManager.getInstance().getCatalog(), FrontendApplication.getLafOptions());
   }

   /**
    * Builds a two-cell HTML table with the tip icon on the left. The message is inserted
    * unescaped, so any HTML in it is rendered.
    */
   public static String formatHtmlMessage(String message) {
      return "<table border=\"0\"><tr><td valign=top>" + GuiUtil.toHtmlImage(tipIcon) + "</td><td>" + message + "</td></tr></table>";
   }
}
