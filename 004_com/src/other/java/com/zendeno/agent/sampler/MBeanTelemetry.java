/*
 * Samples a numeric value from a JMX MBean attribute. sample finds the server holding the object
 * name, reads the first path element as the attribute, then walks any further elements into that
 * value with AttributeResolver. Each failure sets a SamplerStatus and returns Long.MIN_VALUE.
 * toTelemetryValue converts a Number and records NONE on success.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.mbean.AttributeResolver;
import com.zendeno.agent.mbean.MBeanLocator;
import com.zendeno.agent.util.logging.LogCategory;
import com.zendeno.agent.util.logging.MessageUtil;

import java.util.Arrays;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MBeanTelemetry extends TelemetrySampler
{
  private final ObjectName objectName;
  /**
   * The first element names the MBean attribute and the rest are resolved in turn inside its
   * value. An empty array fails on the first read and lands in the catch-all as MBEAN_EXCEPTION.
   */
  private final String[] attributePath;
  
  public MBeanTelemetry(String name, String description, ObjectName objectName, String[] attributePath)
  {
    super(name, description);
    this.objectName = objectName;
    this.attributePath = attributePath;
  }

  @Override
  public long sample()
  { try
    { MBeanServer server = MBeanLocator.findServer(objectName);

      if (server == null)
      { setStatus(MBeanLocator.hasServers() ? SamplerStatus.MBEAN_NOT_FOUND : SamplerStatus.MBEAN_NO_SERVERS, null);
        MessageUtil.debugOut(LogCategory.MBEAN, 5, objectName + " not found");
        return Long.MIN_VALUE;
      }

      Object result;
      int idx;
      try
      { result = server.getAttribute(objectName, attributePath[0]);
        idx = 1;
      }
      catch (AttributeNotFoundException ex)
      { setStatus(SamplerStatus.MBEAN_ATTRIBUTE_NOT_FOUND, null);
        MessageUtil.debugOut(LogCategory.MBEAN, 1, objectName + ": " + ex);
        return Long.MIN_VALUE;
      }

      // follow the remaining path elements into the attribute value
      while (result != null && idx < attributePath.length)
      { try
        { result = AttributeResolver.resolve(result, attributePath[idx++]);
        }
        catch (AttributeResolver.ResolveException ex)
        { setStatus(SamplerStatus.MBEAN_ATTRIBUTE_NOT_FOUND, null);
          MessageUtil.debugOut(LogCategory.MBEAN, 2, this + ": " + ex.getMessage());
          return Long.MIN_VALUE;
        }
      }

      // A null intermediate value stops the walk early and arrives here, where it is reported as
      // MBEAN_NO_NUMERIC_VALUE rather than as a missing attribute.
      return toTelemetryValue(result);
    }
    catch (Throwable t)
    { setStatus(SamplerStatus.MBEAN_EXCEPTION, t);
      MessageUtil.debugOut(LogCategory.MBEAN, 1, objectName + ": " + t);
      return Long.MIN_VALUE;
    }
  }

  protected long toTelemetryValue(Object attributeValue)
  { if (attributeValue instanceof Number)
    { long value = Sampler.getTelemetryValue((Number)attributeValue, 100, 2);
      setStatus(SamplerStatus.NONE, null);
      return value;
    }

    setStatus(SamplerStatus.MBEAN_NO_NUMERIC_VALUE, null);
    MessageUtil.debugOut(LogCategory.MBEAN, 1, "no number value for " + this + ": " + (attributeValue == null ? "<null>" : attributeValue.getClass()));
    return Long.MIN_VALUE;
  }
  
  @Override
  public String toString()
  { return "MBeanTelemetry{" +
           ", objectName=" + objectName +
           ", attributePath=" + Arrays.toString(attributePath) +
           '}';
  }
}
