/*
 * Shows the MBean browser as a single lazily built tab: createComponents wraps construction of the
 * MBeanBrowser in a LazyValue, layoutPanels hands that holder to the tab, and getModel builds the
 * browser on its first call.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.lazy.LazyValue;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.mbean.MBeanBrowser;

import javax.swing.Icon;

public class MBeanView    extends CpuViewBase
{
  public static final String TITLE = ViewType.MBEANS.getTitle();

  private static final String ID = "zendeno.mbean";

  private static final Icon ICON_SMALL = IconLoader.load("mbean_16.png");
  private static final Icon ICON_LARGE = IconLoader.load("mbean_32.png");

  private LazyValue<MBeanBrowser> modelHolder;

  public MBeanView(SessionFrame parent)
  {
    super(parent, availability);
    setTitle(TITLE);
  }

  public MBeanBrowser getModel()
  {
    return modelHolder.get();
  }

  @Override
  public String getTitle()
  {
    return ID;
  }

  @Override
  public Icon getIcon(boolean largeIcon)
  {
    return largeIcon ? ICON_LARGE : ICON_SMALL;
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();
    // The holder must exist before layoutPanels runs, because the tab receives this same holder;
    // the browser itself is constructed only when get is first called.
    modelHolder = new LazyValue<MBeanBrowser>(() -> new MBeanBrowser(this));
  }

  @Override
  protected void layoutPanels()
  {
    super.layoutPanels();
    addTab(new ViewTab2(ViewType.MBEANS, modelHolder));
  }
}
