/*
 * Editable list of the SSH hops of a tunnel, each row an AuthConfig. Rows cannot be reordered, and
 * every row shares one SshCredentialsTab editor created in buildEditor. Any change marks the
 * owning configuration as modified. New rows start with authentication auto-detected and get an
 * editor row at once.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.p.table.PropertyRowEditor;
import com.welneria.framework.gui.p.table.RowEditorPanel;
import com.welneria.framework.gui.p.table.ValidatedList;
import com.welneria.framework.config.AbstractConfig;
import com.welneria.ssh.config.AuthConfig;

import java.util.List;

import javax.swing.table.TableCellRenderer;

/**
 * GUI element for allowing the user to edit a sequence of steps forming an SSH
 * tunnel, in order
 */
public class TunnelStepsPanel extends ValidatedList
{
   private TunnelConfigPanel config;
   private SshCredentialsTab stepEditor;

   public TunnelStepsPanel(TunnelConfigPanel config)
   {
      super(config);
      // config is stored before initialize() runs, so overrides such as modified and
      // beforeValidate can read it if set-up calls them.
      this.config = config;
      initialize();
   }

   @Override
   protected void buildEditor()
   {
      super.buildEditor();
      stepEditor = new SshCredentialsTab(this);
   }

   @Override
   protected void beforeValidate()
   {
      super.beforeValidate();
      // The owning configuration page is shown before the list goes on to check its rows.
      config.showPage();
   }

   @Override
   public void modified()
   {
      config.getConfig().setModified(true);
   }

   /**
    * Public, so the configuration page reads the steps it stores.
    */
   @Override
   public List getItems()
   {
      return super.getItems();
   }

   @Override
   protected boolean isReorderable()
   {
      return false;
   }

   @Override
   protected TableCellRenderer createCellRenderer()
   {
      return new TunnelCellRenderer();
   }

   protected PropertyRowEditor<AuthConfig> getStepEditor(AuthConfig step)
   {
      // The step argument is ignored: every row gets the same shared editor, which stays null
      // until buildEditor has run.
      return stepEditor;
   }

   @Override
   public String getItemName(boolean plural)
   {
      return plural ? "SSH tunnel steps" : "SSH tunnel step";
   }

   @Override
   protected String getAddActionText()
   {
      return SshMessages.getString("add.ssh.tunnel.step.action");
   }

   @Override
   protected String getAddDescription()
   {
      return SshMessages.getString("add.ssh.tunnel.step.description");
   }

   @Override
   protected String getDeleteAlertText(int numRows)
   {
      return Messages.getString("delete.ssh.tunnel.steps.alert", numRows);
   }

   @Override
   protected void addNewItem()
   {
      // The row and its editor row are added together, then modified() flags the change.
      AuthConfig step = new AuthConfig();
      step.autoDetectAuthentication();
      addRow(step);
      addEditorRow(step);
      modified();
   }

   @Override
   protected PropertyRowEditor createTypedRowEditor(AbstractConfig item)
   {
      return getStepEditor((AuthConfig) item);
   }

   @Override
   protected RowEditorPanel createRowEditor(Object item)
   {
      return getStepEditor((AuthConfig) item);
   }
}
