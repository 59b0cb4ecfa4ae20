/*
 * Base tree node that lazily builds its icon through a shared TreeIcons factory, using its class,
 * method, grouping and flag data. It also writes a description of itself into a settings map.
 * Subclasses provide the data, and the overlay, underlay and selection hooks are off by default.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.tree.ExtendedTreeNode;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ComponentType;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.export.CallFormatter;
import com.zendeno.session.Session;

import java.util.Map;

import javax.swing.Icon;

public abstract class AbstractNodeIcon extends ExtendedTreeNode
    implements SettingsProvider
{
  /**
   * Shared by all node instances.
   */
  private static final TreeIcons iconFactory = new TreeIcons ();

  private Icon cachedIcon;

  public abstract HeapClassData getClassInfo ();

  public abstract MethodInfo2 getMethodInfo ();

  public abstract Session getContext ();

  protected abstract ExpansionInfo getTypeResolver ();

  protected abstract GroupingType getCumulationType ();

  protected abstract String getDisplayName ();

  protected boolean isInverted ()
  {
    return false;
  }

  public short getFlags ()
  {
    return 0;
  }

  protected boolean isSelectable ()
  {
    return false;
  }

  public Icon getIcon ()
  {
    // The icon is created on the first request and kept; later changes to the node's data do not
    // update it.
    if (cachedIcon == null)
    {
      cachedIcon = createIcon ();
    }
    return cachedIcon;
  }

  protected Icon createIcon ()
  {
    return iconFactory.getNodeIcon (getClassInfo (), getMethodInfo (), getCumulationType (), isInverted (), getFlags (), null, getTypeResolver ());
  }

  public Icon getOverlayIcon ()
  {
    return null;
  }

  public boolean showsUnderlay ()
  {
    return false;
  }

  public boolean isFilterIcon (Icon aIcon)
  {
    // Compares identity against the TreeIcons constants, so an icon that looks the same but was
    // built elsewhere does not match.
    return aIcon == TreeIcons.callMethodIcon || aIcon == TreeIcons.callClassIcon ||
        aIcon == TreeIcons.callPackageIcon;
  }

  @Override
  public void loadSettings (Map aMap)
  {
    // Nodes without class data add nothing to the map.
    if (getClassInfo () != null)
    {
      HeapClassData info = getClassInfo ();
      MethodInfo2 methodInfo = getMethodInfo ();
      if (info.getKind () == ComponentType.CUMULATION_CLASS)
      {
        // cumulated nodes are stored under the key of their grouping type
        aMap.put (getCumulationType ().getKey (), methodInfo.getMethodName ());
      }
      else if (info.getKind () == ComponentType.PAYLOAD_CLASS && methodInfo.getMethodName ().startsWith ("C1:"))
      {
        StringBuilder sb = new StringBuilder ();
        CallFormatter.appendCallSite (sb, info, methodInfo, 0, GroupingType.METHOD, true, true, getTypeResolver ());
        aMap.put ("class", info.getClassName ());
        aMap.put ("methodName", sb.toString ());
      }
      else
      {
        aMap.put ("class", info.getClassName ());
        aMap.put ("methodName", methodInfo.getMethodName ());
        aMap.put ("methodSignature", methodInfo.getMethodSignature ());
        // The original name is stored only for remote kinds that carry a display name.
        if (info.getDisplayName () != null && info.getKind ().isRemote ())
        {
          aMap.put ("originalName", info.getDisplayName ());
        }
      }
    }
  }

  @Override
  public String getSettingsKey ()
  {
    return "node";
  }

  @Override
  public boolean isSettingsEnabled ()
  {
    return true;
  }
}
