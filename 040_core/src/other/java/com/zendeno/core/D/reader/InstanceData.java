/*
 * Reads instance and class-dump records. traverse reads the header ids, counts and data offset,
 * then either skips the body or hands it to visitReferences. skipData and loadData read the body
 * in the same order: an id, an int instance size, an int count of ids, a list of records each
 * flagged by a true boolean, and a has-data boolean. readFieldValues and resolveFields then visit
 * the static fields of the class in order.
 */
package com.zendeno.core.D.reader;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.FieldEntry;
import com.zendeno.core.heap.FieldInfo;

import java.io.IOException;

public class InstanceData extends ClassDump {

  public InstanceData() {
    super(null);
  }

  /**
   * Reads the record at the current read position of the analysis' reader.
   * Without a visitor the record data is skipped.
   */
  public void traverse(final HeapAnalysis analysis, final DumpVisitor visitor, final boolean localOnly)
      throws IOException {
    this.reader = analysis.getObjectStore();
    super.classId = analysis.mapAddress(reader.readId());
    id = reader.readId();
    nameId = reader.readId();
    fieldCount = reader.readInt();
    dataLength = reader.readInt();
    dataOffset = reader.getPosition();
    this.dataLoaded = false;
    if (visitor == null) {
      skipData();
    } else {
      visitReferences(visitor);
    }
  }

  private void skipData() throws IOException {
    // Skips the leading id of the body.
    reader.skipBytes(reader.getIdSize());
    final int instanceSize = reader.readInt();
    // Only a positive stored size updates the class, so 0 keeps whatever size the class already
    // has.
    if (instanceSize > 0) {
      getClassDesc().setInstanceSize(instanceSize);
    }
    final int maxOuts = reader.readInt();
    reader.skipBytes(maxOuts * reader.getIdSize());
    // Each flagged record is one id plus 4 bytes. A false boolean ends the list.
    while (reader.readBoolean()) {
      reader.skipBytes(reader.getIdSize() + 4);
    }
    // hasData decides whether values for non-retained static fields follow.
    this.hasData = reader.readBoolean();
    resolveFields();
  }

  /**
   * Clears the earlier lists first, so reloading does not duplicate values, entries or records.
   */
  protected void loadData(final CommandReader g) throws IOException {
    values.clear();
    records.clear();
    entries.clear();
    header.readFrom(g);
    final int instanceSize = reader.readInt();
    if (instanceSize > 0) {
      getClassDesc().setInstanceSize(instanceSize);
    }
    final int maxOuts = reader.readInt();
    for (int i = 0; i < maxOuts; i++) {
      final FieldEntry entry = new FieldEntry();
      entry.read(g);
      entries.add(entry);
    }
    while (reader.readBoolean()) {
      final FieldEntry record = new FieldEntry();
      record.readFrom(g);
      records.add(record);
    }
    this.hasData = reader.readBoolean();
    readFieldValues();
  }

  /**
   * Adds exactly one value per static field, so the indexes of values match the static field list.
   * The value is null when nothing is stored for a non-retained field. A non-retained field in a
   * non-eager analysis is still read, to advance the position, but also stored as null.
   */
  protected void readFieldValues() throws IOException {
    for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
      final FieldInfo field = (FieldInfo) getClassDesc().getStaticFields().get(i);
      if (!hasData && !field.isRetained()) {
        values.add(null);
      } else {
        Object value = field.readValue(reader);
        if (!field.isRetained() && !reader.getAnalysis().isEager()) {
          values.add(null);
        } else {
          values.add(value);
        }
      }
    }
  }

  /**
   * Resolves exactly the fields that readFieldValues would read: every field when data is present,
   * otherwise only retained fields.
   */
  protected void resolveFields() throws IOException {
    for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
      final FieldInfo field = (FieldInfo) getClassDesc().getStaticFields().get(i);
      if (hasData || field.isRetained()) {
        field.resolve(reader);
      }
    }
  }

}
