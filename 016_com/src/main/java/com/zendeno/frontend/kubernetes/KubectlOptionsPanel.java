/*
 * Lists Kubernetes containers as a namespace, pod and container tree and lets the user edit the
 * kubectl options used to find them. The options start from the stored Kubernetes settings.
 * Clicking the change link opens an input dialog, and a changed value updates the link text, is
 * persisted according to the remember checkbox, and starts a background container search whose
 * result replaces the tree through setTargets. Toggling the checkbox persists the current options
 * the same way, and getCommandTarget combines the options with namespace system properties for
 * each search.
 */
package com.zendeno.frontend.kubernetes;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.InputDialogBuilder;
import com.welneria.framework.gui.FormHelper;
import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.LinkLabel;
import com.welneria.framework.gui.tree.RegistryNode;
import com.welneria.framework.gui.tree.RegistryTreeModel;
import com.welneria.framework.gui.tree.RootNode;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.backend.MessageBundle;
import com.zendeno.session.SettingsStore;

import java.awt.Window;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import net.miginfocom.swing.MigLayout;

public class KubectlOptionsPanel extends com.welneria.framework.gui.tree.RegistryTreePanel<ContainerInfo> implements TargetSelector {
   public static final String CHANGE_OPTIONS_BUTTON = "changeOptionsButton";
   private String settingsKey;
   private AbstractRemoteSession controller;
   private LinkLabel changeLink;
   private JCheckBox rememberCheckBox;
   private String kubectlOptions;

   public KubectlOptionsPanel(String settingsKey, Window window, AbstractRemoteSession controller) {
      super(window);
      this.settingsKey = settingsKey;
      this.controller = controller;

      initialize();
   }

   @Override
   protected String getSettingsKey() {
      return settingsKey;
   }

   @Override
   protected String getClipboardSuffix() {
      return "container";
   }

   @Override
   protected RegistryTreeModel createModel() {
      return new ContainerTree();
   }

   @Override
   public boolean shouldAutoExpand(DefaultMutableTreeNode node) {
      // Expands an item node that has exactly one child when it sits directly under the root or is
      // its parent's only child; a namespace holding one pod opens by itself, and so does a lone
      // pod under a lone namespace.
      return node instanceof com.welneria.framework.gui.tree.RegistryItemNode && node.getChildCount() == 1 && (node.getParent() instanceof RootNode || node.getParent().getChildCount() == 1);
   }

   @Override
   protected String getHeaderText() {
      return "";
   }

   @Override
   public void setTargets(List<AttachTarget> list) {
      ((ContainerTree)getModel()).setItems(list);
      setFilterActive(false);
   }

   @Override
   public AttachTarget getSelectedTarget() {
      return getSelectedValue();
   }

   @Override
   public Kubectl.CommandTarget getCommandTarget() {
      // Namespace scope comes from system properties: all namespaces unless
      // "zendeno.kubernetesAllNamespaces" is set to something other than "true", and an empty
      // namespace string when none is given.
      return new Kubectl.CommandTarget(kubectlOptions, Boolean.parseBoolean(System.getProperty("zendeno.kubernetesAllNamespaces", "true")), System.getProperty("zendeno.kubernetesNamespace", ""));
   }

   @Override
   public void reset() {
   }

   @Override
   protected RegistryTreeCellRenderer createRenderer() {
      return new ContainerNodeRenderer();
   }

   @Override
   protected boolean hasDetailPanel() {
      return false;
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      // The link's handler opens the options dialog through getSelectedValues.
      changeLink = LinkLabel.create(null, FrontendMessages.getMessage("change.link.label"), CHANGE_OPTIONS_BUTTON, (event) -> {
         getSelectedValues();
      });
      // Order matters here: the link must exist before getSelectedDescription writes its text, and
      // the checkbox starts selected only when the stored options are non-blank, because
      // getSelectedItems stores an empty string whenever remember is off.
      kubectlOptions = SettingsStore.getInstance().getKubernetesSettings().getKubectlOptions();
      getSelectedDescription();
      rememberCheckBox = new JCheckBox(FrontendMessages.getMessage("remember.across.restarts.checkbox"), !kubectlOptions.isBlank());
   }

   @Override
   protected void addListeners() {
      super.addListeners();
      // Each toggle writes or clears the stored options at once through getSelectedItems.
      rememberCheckBox.addActionListener((event) -> {
         getSelectedItems();
      });
   }

   /**
    * Shows the options as plain link text, or a gray placeholder message when they are blank, so
    * options made only of whitespace count as none.
    */
   private void getSelectedDescription() {
      if (kubectlOptions.isBlank()) {
         changeLink.setStyledText(grayText(MessageBundle.getMessage("selection.none")));
      } else {
         changeLink.setPlainText(kubectlOptions);
      }

   }

   /**
    * Wraps text in JIDE styled-label markup that gives it a gray foreground of RGB 128,128,128.
    */
   private String grayText(String s) {
      return "{" + s + ":f:(128,128,128)}";
   }

   /**
    * Opens the options dialog seeded with the current value; a null result or an unchanged string
    * leaves everything as it was. A new value updates the link, is persisted per the checkbox, and
    * then drives a fresh container search.
    */
   private void getSelectedValues() {
      String newOptions = (new InputDialogBuilder(this)).title(FrontendMessages.getMessage("kubectl.options.title")).header(FrontendMessages.getMessage("enter.kubectl.options.header.label")).footer(FrontendMessages.getMessage("enter.kubectl.options.footer.label")).initialValue(kubectlOptions).show();
      if (newOptions != null && !Objects.equals(kubectlOptions, newOptions)) {
         kubectlOptions = newOptions;
         getSelectedDescription();
         getSelectedItems();

         try {
            // The search runs through BackgroundTask with a progress label and its result replaces
            // the tree; kubectl, I/O and any other failure is reported in an error dialog, and
            // setTargets is then skipped, so the previous tree stays.
            setTargets(BackgroundTask.runWithProgress(() -> {
               return controller.findContainers(getCommandTarget());
            }, FrontendMessages.getMessage("searching.containers.label"), this));
         } catch (KubectlException kubectlError) {
            ErrorDialogs.showError(kubectlError);
         } catch (IOException ioError) {
            ErrorDialogs.showError(ioError);
         } catch (Exception ex) {
            ErrorDialogs.showError(ex);
         }
      }

   }

   /**
    * Stores the trimmed options only while remember is checked and an empty string otherwise,
    * saving the store immediately, which is what the notice next to the checkbox tells the user
    * about deselecting.
    */
   private void getSelectedItems() {
      SettingsStore store = SettingsStore.getInstance();
      store.getKubernetesSettings().setKubectlOptions(rememberCheckBox.isSelected() ? kubectlOptions.trim() : "");
      store.save();
   }

   @Override
   protected JPanel createHeaderPanel() {
      // Two columns: the label and the growing link share the first row, and the checkbox is added
      // with skip so it lands in the second column under the link.
      JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
      panel.add(new JLabel(FrontendMessages.getMessage("kubectl.options.label")));
      panel.add(changeLink, "growx");
      FormHelper.addWithNotice(rememberCheckBox, "skip", panel, FrontendMessages.getText("kubectl.options.remember.notice", "If selected, the kubectl options will be saved to disk in plain text. When deselected, previously saved options will be deleted from disk immediately."));
      return panel;
   }

   private static class ContainerTree extends com.welneria.framework.gui.tree.RegistryTreeModel {
      /**
       * Rebuilds the tree from scratch: every target must be a ContainerInfo, and each becomes a
       * ContainerNode added under the node getNodeByPath returns for its namespace and pod; reload
       * then refreshes the model.
       */
      public void setItems(List<AttachTarget> list) {
         ((RootNode)this.root).removeAllChildren();

         for (AttachTarget entry : list) {
            ContainerInfo info = (ContainerInfo)entry;
            this.getNodeByPath(this.pathOf(info)).add(new ContainerNode(info));
         }

         this.reload();
      }

      // namespace, pod and an empty leaf segment
      private String[] pathOf(ContainerInfo info) {
         return new String[]{info.getNamespace(), info.getPod(), ""};
      }
   }

   /**
    * Leaf for one container that displays the container name and hands back its ContainerInfo as
    * the node value.
    */
   private static class ContainerNode extends com.welneria.framework.gui.tree.ValueNode {
      private ContainerInfo item;

      public ContainerNode(ContainerInfo item) {
         this.item = item;
      }

      public ContainerInfo getItem() {
         return this.item;
      }

      @Override
      public String toString() {
         return this.item.getContainerName();
      }

      @Override
      public Object getValue() {
         return this.getItem();
      }
   }

   private static class ContainerNodeRenderer extends RegistryTreeCellRenderer {
      @Override
      protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
         // Item nodes show their escaped name followed by a gray bracketed level, such as a
         // namespace named default shown as "default [namespace]"; other nodes use the default
         // rendering, and container nodes also get the container icon.
         RegistryNode node = (RegistryNode)value;
         if (node instanceof com.welneria.framework.gui.tree.RegistryItemNode) {
            com.welneria.framework.gui.tree.RegistryItemNode itemNode = (com.welneria.framework.gui.tree.RegistryItemNode)node;
            this.clearStyleRanges();
            StyledLabelBuilder.setStyledText(this, StyledLabelUtil.escape(itemNode.toString()) + " {[" + this.describeLevel(itemNode) + "]:f:(128,128,128)}");
         } else {
            super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
            if (node instanceof ContainerNode) {
               this.setIcon(com.zendeno.frontend.attach.ui.AttachIcons.CONTAINER);
            }
         }

      }

      private String describeLevel(com.welneria.framework.gui.tree.RegistryItemNode itemNode) {
         // A node whose grandparent is null hangs directly off the root and is labeled namespace;
         // anything deeper is labeled pod.
         if (itemNode.getParent().getParent() == null) {
            return "namespace";
         } else {
            return "pod";
         }
      }
   }
}
