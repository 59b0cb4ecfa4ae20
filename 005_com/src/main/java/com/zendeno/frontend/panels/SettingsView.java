/*
 * Common base for the pages of the session settings dialog. Each view reaches its session
 * configuration, class-path entries and dialog through its SettingsHost, and reports edits by
 * setting the host's modified flag. A PropagationHelper bound to the view keeps or discards edits
 * according to the host's isModifiable answer. On a non-modifiable session, deactivation reverts
 * the edits and canClose accepts them; otherwise canClose defers to the subclass's
 * validateSettings. addNavigationLinks turns help labels into links to other views.
 */
package com.zendeno.frontend.panels;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.PropagationHelper;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.ProbeCategory;
import com.zendeno.settings.SessionConfig2;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;

public abstract class SettingsView extends EditorComponent implements Node2, ClassPathSource
{
  protected static final int defaultSpacing = ThemeColors.DEFAULT_SPACING;
  protected static final int defaultInset = ThemeColors.DEFAULT_INSET;
  private SettingsHost owner;
  private PropagationHelper modificationGuard = new PropagationHelper(this);

  public SettingsView(SettingsHost owner)
  {
    super(owner);
    this.owner = owner;
  }

  public SettingsHost getOwner()
  {
    return owner;
  }

  protected SessionConfig2 getSessionConf2()
  {
    return owner.getSessionConf();
  }

  @Override
  public List<String> getClassPathEntries()
  {
    return owner.getSelectedNames();
  }

  @Override
  public void setClassPathEntries(List<String> value)
  {
    owner.setSelectedNames(value);
  }

  @Override
  public BaseDialog getDialogHost()
  {
    return getOwner().getDialogHost();
  }

  @Override
  public void onActivate()
  {
    super.onActivate();
  }

  @Override
  public void markModified()
  {
    owner.setModified(true);
  }

  @Override
  public void onDeactivate()
  {
    super.onDeactivate();
    // On a session that may not be modified, edits made while the view was active are undone when
    // it is deactivated.
    if(!isModifiable()) {
      modificationGuard.revertChange();
    }
  }

  @Override
  public final boolean canClose()
  {
    // Declared final so every view follows one rule: a modifiable session must pass
    // validateSettings, and a non-modifiable one goes through confirmChange, which by default
    // accepts the edits and returns true.
    if(isModifiable()) {
      return validateSettings();
    }
    else {
      return confirmChange();
    }
  }

  protected abstract boolean validateSettings();

  protected boolean confirmChange()
  {
    modificationGuard.acceptChange();
    return true;
  }

  public boolean isModifiable()
  {
    return owner.isModifiable();
  }

  public void beforeApply()
  {
  }

  public void afterApply()
  {
  }

  @Override
  public Collection<? extends Node2> getChildren()
  {
    return null;
  }

  @Override
  public Icon getIcon(boolean bln)
  {
    return null;
  }

  @Override
  public void refresh()
  {
    revalidate();
  }

  @Override
  public boolean isRemovable()
  {
    return false;
  }

  @Override
  public void onDeselect()
  {
  }

  @Override
  public boolean isSelectable()
  {
    return false;
  }

  @Override
  public void onSelect()
  {
  }

  protected final HtmlLabel addNavigationLinks(HtmlLabel label)
  {
    label.addHyperlinkListener(e -> {
      // The link description is first matched against the ProbeCategory names, which selects that
      // category's probes view. Otherwise it is treated as a fully qualified SettingsView class
      // name, so com.zendeno.frontend.panels.advanced.HeapSettingsPanel opens that view. Any other
      // id is ignored.
      if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        String id = e.getDescription();
        for(ProbeCategory pc: ProbeCategory.values()) {
          if(pc.name().equals(id)) {
            getOwner().selectCategory(pc);
            return;
          }
        }
        Class<? extends SettingsView> vc = resolveViewClass(id);
        if(vc != null) {
          getOwner().showView(vc);
        }
      }
    });
    return label;
  }

  private Class<? extends SettingsView> resolveViewClass(String id)
  {
    try {
      // asSubclass throws ClassCastException when the named class is not a SettingsView, so both
      // an unknown name and an unrelated class give null.
      return (Class<? extends SettingsView>)Class.forName(id).asSubclass(SettingsView.class);
    }
    catch(ClassNotFoundException e) {
      return null;
    }
    catch(ClassCastException e) {
      return null;
    }
  }

  protected boolean checkModifiable()
  {
    // Callers use the false result to drop an edit after the user has been told the settings
    // cannot be modified.
    if(!isModifiable()) {
      DialogUtil.showMessage(getDialogHost(), FrontendMessages.getMessage("settings.not.modifiable.alert"), FrontendMessages.getMessage("settings.not.modifiable.message"), 2);
      return false;
    }
    return true;
  }

  public interface ActivationListener
  {
    public void activated(SettingsView view);
  }
}
