/*
 * Producer probe settings that add only one thing to ResolverProbeConfig: ScriptContext and
 * KafkaProducerRecord as the classes offered to scripts.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.api.agent.KafkaProducerRecord;
import com.zendeno.api.agent.ScriptContext;

public class KafkaProducerProbe extends ResolverProbeConfig {


  @Override
  public String[] getScriptClassNames(String cls) {
    return new String[]{
        ScriptContext.class.getName(),
        KafkaProducerRecord.class.getName(),
    };
  }
}
