/*
 * Holds the shape of a probe's events: additional data descriptors, track labels with ids and
 * extra names, the open and close labels and the event mode. The setters return this for chaining.
 * readFrom and writeTo move the structure through a data stream in the same field order, resolving
 * name aliases for the open and close labels on read. getLabel maps track ids to names,
 * indexOfLabel finds a track from a prefixed label, and getLayout picks a compact StructureLayout
 * from the descriptor types.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.NameAliases;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.util.DataIoUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes the structure of a probe: its additional data descriptors, track labels and ids,
 * open and close labels and the event metric.
 */
public class ProbeStructure {
  /**
   * Mutable list that addDescriptor and readDescriptors change in place, so a list passed to
   * setDescriptors is modified as well.
   */
  private List<AdditionalDataDescriptor> descriptors = new ArrayList<AdditionalDataDescriptor>();
  /**
   * Track labels; label i names track id i + 10 in getLabel.
   */
  private String[] labels;
  private int[] ids;
  private String[] extraNames; // can be null
  private String openLabel = "Open";
  private String closeLabel = "Close";
  /**
   * Stays the default mode until addDescriptor switches it.
   */
  private EventType mode = EventType.DURATION_ONLY;

  public List<AdditionalDataDescriptor> getDescriptors() {
    return descriptors;
  }

  public ProbeStructure setDescriptors(List<AdditionalDataDescriptor> descriptors) {
    this.descriptors = descriptors;
    return this;
  }

  public String[] getLabels() {
    return labels;
  }

  public ProbeStructure setLabels(String... labels) {
    this.labels = labels;
    return this;
  }

  public int[] getIds() {
    return ids;
  }

  public ProbeStructure setIds(int... ids) {
    this.ids = ids;
    return this;
  }

  public String[] getExtraNames() {
    return extraNames;
  }

  public ProbeStructure setExtraNames(String[] extraNames) {
    this.extraNames = extraNames;
    return this;
  }

  public String getOpenLabel() {
    return openLabel;
  }

  public ProbeStructure setOpenLabel(String openLabel) {
    this.openLabel = openLabel;
    return this;
  }

  public String getCloseLabel() {
    return closeLabel;
  }

  public ProbeStructure setCloseLabel(String closeLabel) {
    this.closeLabel = closeLabel;
    return this;
  }

  public EventType getMode() {
    return mode;
  }

  public ProbeStructure setMode(EventType mode) {
    this.mode = mode;
    return this;
  }

  /**
   * Always sets the mode to {@link EventType#FLEXIBLE}
   */
  public ProbeStructure addDescriptor(String dataSemanticsId, ProbeDataType dataType, boolean isString, String description) {
    setMode(EventType.FLEXIBLE);
    getDescriptors().add(new AdditionalDataDescriptor(dataSemanticsId, dataType, false, isString, description));
    return this;
  }


  /**
   * Replaces the current descriptors with the count-prefixed list from the stream.
   */
  public void readDescriptors(DataInput in, int version) throws IOException {
    int descriptorsSize = in.readInt();

    descriptors.clear();
    for (int i = 0; i < descriptorsSize; i++) {
      descriptors.add(AdditionalDataDescriptor.read(in, version));
    }
  }

  /**
   * Returns the index of the first label for which currentTrackLabel starts with the label + ": ",
   * otherwise -1.
   *
   * @param currentTrackLabel the track label. if it is null, -1 is returned.
   * @return the track index
   */
  public int indexOfLabel(String currentTrackLabel) {

    // A label matches only together with its ': ' suffix. For labels [Read, Write], the track
    // label 'Write: file' gives 1 and 'Writer' gives -1.
    if (currentTrackLabel != null && labels != null) {
      for (int i = 0; i < labels.length; i++) {
        if (currentTrackLabel.startsWith(getLabelPrefix(i))) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * A missing label array or an out-of-range index gives an empty prefix, which every string
   * starts with.
   */
  public String getLabelPrefix(int currentTrack) {
    if (labels != null && currentTrack >= 0 && currentTrack < labels.length) {
      return labels[currentTrack] + ": ";
    } else {
      return "";
    }
  }

  /**
   * Compares all seven fields, with the arrays compared by content.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ProbeStructure that = (ProbeStructure)o;

    if (descriptors != null ? !descriptors.equals(that.descriptors) : that.descriptors != null) {
      return false;
    }
    if (!Arrays.equals(labels, that.labels)) {
      return false;
    }
    if (!Arrays.equals(ids, that.ids)) {
      return false;
    }
    if (!Arrays.equals(extraNames, that.extraNames)) {
      return false;
    }
    if (openLabel != null ? !openLabel.equals(that.openLabel) : that.openLabel != null) {
      return false;
    }
    if (closeLabel != null ? !closeLabel.equals(that.closeLabel) : that.closeLabel != null) {
      return false;
    }
    if (mode != null ? !mode.equals(that.mode) : that.mode != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = descriptors != null ? descriptors.hashCode() : 0;
    result = 31 * result + (labels != null ? Arrays.hashCode(labels) : 0);
    result = 31 * result + (ids != null ? Arrays.hashCode(ids) : 0);
    result = 31 * result + (extraNames != null ? Arrays.hashCode(extraNames) : 0);
    result = 31 * result + (openLabel != null ? openLabel.hashCode() : 0);
    result = 31 * result + (closeLabel != null ? closeLabel.hashCode() : 0);
    result = 31 * result + (mode != null ? mode.hashCode() : 0);
    return result;
  }

  /**
   * Reads from in.
   */
  public ProbeStructure readFrom(DataInput in, int version) throws IOException {

    // The field order must match writeTo: open label, close label, mode code, descriptors, labels,
    // extra names, ids.
    openLabel = NameAliases.resolveAlias(in.readUTF());
    closeLabel = NameAliases.resolveAlias(in.readUTF());
    mode = EventType.fromCode(in.readInt());

    readDescriptors(in, version);
    labels = DataIoUtil.readStrings(in);
    extraNames = DataIoUtil.readStrings(in);
    ids = DataIoUtil.readInts(in, false);
    return this;
  }

  /**
   * writeUTF throws on a null string, so both labels must be set before writing.
   */
  public void writeTo(DataOutput out) throws IOException {
    out.writeUTF(openLabel);
    out.writeUTF(closeLabel);
    out.writeInt(mode.getCode());
    writeDescriptors(out);
    DataIoUtil.writeStrings(out, labels);
    DataIoUtil.writeStrings(out, extraNames);
    DataIoUtil.writeInts(out, ids);
  }

  public void writeDescriptors(DataOutput out) throws IOException {
    out.writeInt(descriptors.size());
    for (AdditionalDataDescriptor descriptor : descriptors) {
      descriptor.write(out);
    }
  }

  /**
   * Get the label for a track. If it is not found, the message starts with "<invalid type ".
   */
  public String getLabel(int id) {
    // Ids 0 to 2 are fixed tracks, and ids from 10 up index labels, so 12 gives labels[2]. Any
    // other id yields a message: id 5 gives '<invalid type -5>'.
    switch (id) {
      case 0:
        return "Default";
      case 1:
        return openLabel;
      case 2:
        return closeLabel;
    }
    return getLabelOrInvalid(id - 10);
  }

  private String getLabelOrInvalid(int id) {
    if (labels != null && id >= 0 && id < labels.length) {
      return labels[id];
    } else {
      return "<invalid type " + id + ">";
    }
  }

  /**
   * The checks run in order and the first match wins, with INT and INT_COUNT counted as int. One
   * to three int descriptors give INT3, and a single non-int gives OBJECT1. Three with ints at
   * positions 1 and 2 give OBJECT1_INT2; ints at 0 and 1 give INT2_OBJECT1. Two or three starting
   * with an int give INT1_OBJECT2. Everything else is FULL, including none or more than three:
   * [STRING, INT, LONG] is FULL, while [INT, STRING] is INT1_OBJECT2.
   */
  public StructureLayout getLayout() {
    if (!descriptors.isEmpty() && descriptors.size() <= 3 && allDescriptorsAreInt(descriptors)) {
      return StructureLayout.INT3;
    }
    if (descriptors.size() == 1) {
      return StructureLayout.OBJECT1;
    }
    if (descriptors.size() == 3 && ProbeDataType.isIntType(descriptors.get(1).getDataType()) &&
        ProbeDataType.isIntType(descriptors.get(2).getDataType())) {
      return StructureLayout.OBJECT1_INT2;
    }
    if (descriptors.size() == 3 && ProbeDataType.isIntType(descriptors.get(0).getDataType()) &&
        ProbeDataType.isIntType(descriptors.get(1).getDataType())) {
      return StructureLayout.INT2_OBJECT1;
    }
    if (!descriptors.isEmpty() && descriptors.size() <= 3 && ProbeDataType.isIntType(descriptors.get(0).getDataType())) {
      return StructureLayout.INT1_OBJECT2;
    }
    return StructureLayout.FULL;
  }

  /**
   * Also true for an empty list; getLayout guards that case before calling it.
   */
  private boolean allDescriptorsAreInt(List<AdditionalDataDescriptor> list) {
    for (AdditionalDataDescriptor descriptor : list) {
      if (!ProbeDataType.isIntType(descriptor.getDataType())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Index of the first MODEL_INSTRUCTIONS descriptor, or -1 when there is none.
   */
  public int indexOfModelInstructions() {
    for (int i = 0; i < descriptors.size(); i++) {
      if (descriptors.get(i).getDataType() == ProbeDataType.MODEL_INSTRUCTIONS) {
        return i;
      }
    }
    return -1;
  }
}
