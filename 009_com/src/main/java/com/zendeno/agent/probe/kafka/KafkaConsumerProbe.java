/*
 * Holds the Kafka consumer probe settings: the split flag and split type on top of
 * ResolverProbeConfig. Both are read from XML or a generic object after the superclass fields, and
 * written back by save, and they take part in equality. ScriptContext and KafkaConsumerRecord are
 * the script classes it offers.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.KafkaConsumerRecord;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

public class KafkaConsumerProbe extends ResolverProbeConfig{

  private static final String SPLIT_ATTRIBUTE      = "split";
  private static final String SPLIT_TYPE_ATTRIBUTE = "splitType";

  public static final SplitType DEFAULT_SPLIT_TYPE = SplitType.PROBE_RECORDING;

  /**
   * Split starts on, and save passes this as the default when writing the flag.
   */
  public static final boolean SPLIT_ENABLED = true;

  private boolean  split     = SPLIT_ENABLED;
  private SplitType splitType = DEFAULT_SPLIT_TYPE;

  @Override
  public String[] getScriptClassNames(String cls) {
    // The cls argument is ignored, so every class gets the same two names.
    return new String[]{
        ScriptContext.class.getName(),
        KafkaConsumerRecord.class.getName(),
    };
  }

  @Override
  public void loadFromXml(XMLElement element) throws IOException {
    super.loadFromXml(element);
    split    = element.getBooleanAttribute(SPLIT_ATTRIBUTE, split);
    // The current value is the fallback, so an absent or empty splitType leaves the earlier
    // setting in place.
    splitType = SplitType.parse(element.getStringAttribute(SPLIT_TYPE_ATTRIBUTE, ""), splitType);
  }

  @Override
  public void load(Object o) {
    super.load(o);
    // Reads the same two keys as loadFromXml, so XML and generic-object loading end in the same
    // state.
    split = readBoolean(o, SPLIT_ATTRIBUTE, split);
    splitType = SplitType.parse(readString(o, SPLIT_TYPE_ATTRIBUTE, ""), splitType);
  }

  @Override
  public void save(Object o) {
    super.save(o);
    writeBoolean(o, SPLIT_ATTRIBUTE, split, SPLIT_ENABLED);
    // The split type is stored by its id, with the default type's id given as the default.
    writeString(o, SPLIT_TYPE_ATTRIBUTE, splitType.getId(), DEFAULT_SPLIT_TYPE.getId());
  }

  public boolean isSplit() {
    return split;
  }

  public void setSplit(boolean split) {
    this.split = split;
  }

  public SplitType getSplitType() {
    return splitType;
  }

  public void setSplitType(SplitType splitType) {
    this.splitType = splitType;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    KafkaConsumerProbe p = (KafkaConsumerProbe) o;
    return split == p.split  && splitType == p.splitType;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + Boolean.hashCode(split);
    // Mixes in the same two fields that equals compares, so equal probes hash alike.
    result = 31 * result + splitType.hashCode();
    return result;
  }
}
