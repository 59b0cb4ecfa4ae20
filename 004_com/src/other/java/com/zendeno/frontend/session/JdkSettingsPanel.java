/*
 * Adapts the shared code-editor JDK panel for sessions. It supplies the JdkType enum for the mode
 * selector, a row constraint, an info label with the DEFAULT mode button, and JDK as the default
 * mode. The description text is public and static so other code can reuse it.
 */
package com.zendeno.frontend.session;

import com.welneria.codeeditor.config.EditorHost;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.codeeditor.jdk.JdkPanelBase;
import com.welneria.framework.gui.InfoLabel;
import com.welneria.framework.util.ModificationListener;
import com.zendeno.backend.settings.JreConfigItem;
import com.zendeno.backend.types.JdkType;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;

public class JdkSettingsPanel extends JdkPanelBase {
  /**
   * Built once at class initialization and passed to the base constructor as the panel's
   * description.
   */
  public final static String jdkDescription = FrontendMessages.getHtml("available.jdks.description",
     "The runtime libraries of the design time JDK are used for code completion and script compilation." +
     "If you configure a Javadoc location, you get context sensitive Javadoc display for standard Java classes.");

  public JdkSettingsPanel(Window owner, EditorHost<JreConfigItem> jdkManager, ModeHolder<JdkType> jdkSelection,
                          ModificationListener modificationListener) {
    super(owner, jdkManager, jdkSelection, modificationListener, null,
          jdkDescription, true);
  }

  @Override
  protected Class<JdkType> getEnumClass() {
    return JdkType.class;
  }

  @Override
  protected String getRowConstraints() {
    // MigLayout rows: a paragraph gap separates the info label row from a second row that is
    // excluded from the grid.
    return "[]para[nogrid]";
  }

  @Override
  protected void addModeControls() {
    add(new InfoLabel(FrontendMessages.getText("scripts.jdk.runtime.library",
        "The runtime libraries of the configured JDK will be used for code completion and script compilation." +
        "You can configure a default JDK in the general settings.")), "spanx, growx");
    // Places the selector button for DEFAULT below the info label, spanning all columns.
    getModeSelector().addTo(this, JdkType.DEFAULT, "spanx");
  }

  /**
   * Builds no components; it only returns JDK, which getDefaultMode passes on.
   */
  protected JdkType createComponents() {
    return JdkType.JDK;
  }

  @Override
  protected Enum getDefaultMode() {
    return createComponents();
  }
}
