/*
 * Enumerates sampler outcomes, each with a numeric code; NONE marks success and the others name
 * MBean or script failures.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.util.CodeHolder;
import com.zendeno.agent.util.EnumUtil;

public enum SamplerStatus implements CodeHolder
{
  NONE(0),
  MBEAN_NO_SERVERS(1),
  MBEAN_NOT_FOUND(2),
  MBEAN_ATTRIBUTE_NOT_FOUND(3),
  MBEAN_EXCEPTION(4),
  MBEAN_NO_NUMERIC_VALUE(5),
  SCRIPT_EXCEPTION(6);

  private final int code;
  private String message;

  SamplerStatus(int code)
  { this.code = code;
  }

  public int getCode()
  { return code;
  }
  
  /**
   * Indexes the lookup array directly, so a code outside its range throws
   * ArrayIndexOutOfBoundsException.
   */
  public static SamplerStatus fromCode(int code)
  { return constants[code];
  }

  private static SamplerStatus[] constants = EnumUtil.buildLookup(SamplerStatus.class);

}
