/*
 * Probe descriptor backed by a ProbeType, whose name, icons, order, payload and event wording,
 * help topic, title and support come from the type or its metadata. Enabled and record-events
 * state come from the current session settings entry for the type's ID, and are false when there
 * is none. The persistence type adds its own payload and operation icons and a back-traces hint. A
 * metadata flag turns on styled payload text, and the class loader type gets its own view.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.HtmlUtil;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.session.ProbeType;
import com.zendeno.config.SessionSettings;
import com.zendeno.config.SettingsProvider;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.core.comm.Connection;
import com.zendeno.frontend.common.views.ProfilerView;
import com.zendeno.frontend.views.probe.controlobjects.ClassLoaderControlObjectsView;

import javax.swing.Icon;

public class StandardProbeDescriptor extends ProbeDescriptor
{
  private ProbeType probeType;
  private MetaDataImpl metaData;
  private SettingsProvider settingsProvider;

  public StandardProbeDescriptor(ProbeType probeType, SettingsProvider settingsProvider)
  {
    super(null);
    this.probeType = probeType;
    this.settingsProvider = settingsProvider;
    // The metadata is read once here and reused by the payload methods.
    metaData = probeType.getMetaData();
  }

  public ProbeType getProbeType()
  {
    return probeType;
  }

  @Override
  public Icon getSmallIcon()
  {
    return ProbeIcons.smallIcon(probeType);
  }

  @Override
  public Icon getLargeIcon()
  {
    return ProbeIcons.largeIcon(probeType);
  }

  @Override
  public String getName()
  {
    return probeType.toString();
  }

  @Override
  public String getDescription()
  {
    return probeType.getDescription();
  }

  @Override
  public String getId()
  {
    return probeType.getId();
  }

  @Override
  public boolean isEnabled()
  {
    ProbeSettings settings = getSettings();
    // No session settings and no entry for this probe's ID both make the probe count as disabled.
    if (settings != null) {
      return settings.isEnabled();
    }
    return false;
  }

  @Override
  public boolean isRecordEvents()
  {
    // Same fallback as isEnabled: without settings the answer is false.
    if (getSettings() != null) {
      return getSettings().isRecordEvents();
    }
    return false;
  }

  @Override
  public int getOrder()
  {
    return probeType.getOrder();
  }

  @Override
  public String getPayloadName()
  {
    return probeType.getPayloadName();
  }

  @Override
  public String getPayloadNamePlural()
  {
    return probeType.getPayloadNamePlural();
  }

  @Override
  public String getEventName()
  {
    return probeType.getEventName();
  }

  @Override
  public String getHelpTopic()
  {
    return probeType.getHelpTopic();
  }

  @Override
  public boolean hasPayloads()
  {
    return probeType.hasPayloads();
  }

  @Override
  public boolean hasEvents()
  {
    return probeType.hasEvents();
  }

  @Override
  public String getTitle(boolean flag, Connection connection)
  {
    return probeType.getTitle(flag, connection);
  }

  @Override
  public Icon getPayloadIcon(String payload)
  {
    // Only the persistence type maps a payload to an icon, through the type number the metadata
    // gives for it; other types use the base behaviour.
    if (probeType == ProbeType.PERSISTENCE) {
      return PersistenceIcons.iconForOperation(metaData.getType(payload));
    }
    return super.getPayloadIcon(payload);
  }

  @Override
  public String getBackTracesHint()
  {
    if (probeType == ProbeType.PERSISTENCE) {
      return new StringBuilder().append(HtmlUtil.startHtml(400))
        .append("The back traces below are not directly associated with the actual execution ")
        .append("of the hot spot. They show ")
        .append("<table border=\"0\" style=\"padding-top:5px\" cellspacing=\"0\">")
        .append("<tr><td>&bull;</td><td>where the entity has been <b>acquired</b>, if it already existed</td></tr>")
        .append("<tr><td>&bull;</td><td>where the entity has been <b>persisted</b>, if it is newly created</td></tr></table>")
        .append("<div></html>").toString();
    }
    // No other probe type has a hint.
    return null;
  }

  @Override
  public String formatPayload(String payload)
  {
    if (metaData.isFormatPayloadOperation()) {
      // A type of -1 or below leaves the payload as plain, escaped text.
      if (metaData.getType(payload) <= -1) {
        return StyledLabelUtil.escape(payload);
      }
      // the part up to the first colon is shown bold and gray
      int indexOf = payload.indexOf(':');
      // The colon needs at least one character after it; "find:" or a payload without a colon
      // falls through to the base formatting. For example, "find:Order" becomes
      // "{find\::b,f:(80,80,80)}Order", with the prefix's colon escaped by a backslash.
      if (indexOf > -1 && indexOf < payload.length() - 1) {
        return "{" + payload.substring(0, indexOf + 1).replaceAll(":", "\\\\:") + ":b,f:(80,80,80)}"
          + StyledLabelUtil.escape(payload.substring(indexOf + 1));
      }
    }
    return super.formatPayload(payload);
  }

  @Override
  public boolean isFormatPayload()
  {
    // This is the same metadata flag that gates the styling in formatPayload.
    return metaData.isFormatPayloadOperation();
  }

  @Override
  public Icon getOperationIcon(int operation)
  {
    if (probeType == ProbeType.PERSISTENCE) {
      return PersistenceIcons.iconForOperation(operation);
    }
    return super.getOperationIcon(operation);
  }

  @Override
  public ProfilerView createView(ProbeViewPanel panel)
  {
    // Class loader probes get a ClassLoaderControlObjectsView instead of the base view.
    if (probeType == ProbeType.CLASS_LOADER) {
      return new ClassLoaderControlObjectsView(panel);
    }
    return super.createView(panel);
  }

  @Override
  public boolean isSupported()
  {
    return probeType.isSupported();
  }

  @Override
  public String toString()
  {
    return probeType.toString();
  }

  private ProbeSettings getSettings()
  {
    // Returns null when there is no session settings object or the settings map has no entry for
    // this probe's ID.
    SessionSettings sessionSettings = settingsProvider.getSessionSettings();
    if (sessionSettings == null) {
      return null;
    }
    return (ProbeSettings)sessionSettings.getProbeSettings().get(probeType.getId());
  }
}
