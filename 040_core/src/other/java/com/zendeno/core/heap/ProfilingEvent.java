/*
 * Describes one heap reference event: an event type tag, an id that names a class or a thread, and
 * an index such as a field position. Events are sent as a byte type, a long id and an int index,
 * and writeNull writes that record with all three parts zero. Given a ClassLookup and a thread
 * map, an event builds a DisplayName label, caching the first result, and can resolve the class it
 * refers to. Equality and hashing use only the type, id and index.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ProfilingEvent implements CommandArgs {
  private HeapTag eventType;
  /**
   * Holds a class id for class-level tags and a thread id for thread tags; an id of 0 gives no
   * thread name in labels.
   */
  private Long id;  // class id, thread id
  private int index;

  private DisplayName cachedLabel;

  public ProfilingEvent() {
  }

  public ProfilingEvent(HeapTag eventType, int index) {
    this.index = index;
    this.eventType = eventType;
  }

  public ProfilingEvent(HeapTag eventType, Long id, int index) {
    this.eventType = eventType;
    this.id = id;
    this.index = index;
  }

  public ProfilingEvent set(HeapTag eventType, Long id, int index) {
    this.eventType = eventType;
    this.id = id;
    this.index = index;
    return this;
  }

  public HeapTag getEventType() {
    return eventType;
  }

  public Long getId() {
    return id;
  }

  public int getIndex() {
    return index;
  }

  public boolean isMethodEvent() {
    return getEventType().isGcRoot();
  }

  public boolean isCallSite() {
    return getEventType() == HeapTag.INSTANCES;
  }

  public DisplayName getLabel(ClassLookup<ClassInfo> classLookup, Map<Long, ThreadInfo2> threads) {
    // The first call fixes the label: later calls return the cached one whatever lookups they
    // pass. toString passes null for both, which yields "<unknown class>" for class-based labels
    // and an empty thread name.
    if (cachedLabel == null) {
      cachedLabel = buildLabel(classLookup, threads);
    }
    return cachedLabel;
  }

  public String toString() {
    return getLabel(null, null).getText();
  }

  public void write(CommandWriter writer) throws IOException {
    writer.writeByte(eventType.getTypeId());
    writer.writeLongId(id);
    writer.writeInt(index);
  }

  public static void writeNull(CommandWriter writer) throws IOException {
    writer.writeByte(0);
    writer.writeLongId(0L);
    writer.writeInt(0);
  }

  public void read(CommandReader reader) throws IOException {
    eventType = HeapTag.fromId(reader.readByte());
    id = _Long.valueOf(reader.readLongId());
    index = reader.readInt();
  }

  /**
   * Resolve the target of this heap event. The task of resolving the target is to determine the ClassInfo of the JVM class in
   * which the item that this event refers to is defined.
   */
  public ClassInfo resolveTarget(ClassLookup<ClassInfo> lookup) {
    // For the class-level tags this returns the class with the event's id. For an instance field
    // it returns the class that declares the field, which can differ from the class with the
    // event's id. Any other tag gives null.
    switch (eventType) {
      case CONSTANT:
      case STATIC_FIELD:
      case CLASS_ARRAY_CONTENT:
      case INSTANCES:
      case CLASS_LOADER:
      case INTERFACES:
      case SUPERCLASS:
        return lookup.find(id);
      case INSTANCE_FIELD:
        ClassInfo classInfo = lookup.find(id);
        if (classInfo == null) {
          return null;
        }
        List fields = classInfo.getAllFields();
        // Requires index to be a valid position in the class's getAllFields list.
        FieldInfo field = (FieldInfo) fields.get(index);
        return field.getDeclaringClass();
      default:
        return null;
    }
  }

  public boolean isSameEvent(ProfilingEvent the) {
    // Only class-level tags can match, and for those the id must be non-null.
    return eventType.isClassLevel()
        && eventType == the.eventType
        && id.equals(the.id)
        && index == the.index;
  }

  /* ================================= Private =================================== */

  private DisplayName buildLabel(ClassLookup<ClassInfo> classLookup, Map<Long, ThreadInfo2> threads) {
    switch (eventType) {
      case CONSTANT:
        return newLabel(className(id, classLookup));
      case STATIC_FIELD:
        return fieldLabel(id, index, true, classLookup);
      case INSTANCE_FIELD:
        return fieldLabel(id, index, false, classLookup);
      case JNI_LOCAL:
        // A zero id leaves only the tag text. Otherwise, thread id 7 named main gives the tag text
        // followed by " of thread main".
        return newLabel((id.longValue() == 0 ? "" : "of thread ") + threadName(id, threads));
      case JAVA_FRAME:
        return newLabel((id.longValue() == 0 ? "" : "of thread ") + threadName(id, threads));
      case NATIVE_STACK:
        return newLabel((id.longValue() == 0 ? "" : "of thread ") + threadName(id, threads));
      case THREAD_BLOCK:
        return newLabel((id.longValue() == 0 ? "" : "of ") + threadName(id, threads));
      case CLASS_LOADER:
      case INTERFACES:
      case SUPERCLASS:
        return newLabel("of " + className(id, classLookup));
      default:
        return eventType.getDescription();
    }
  }

  private DisplayName newLabel(String s) {
    // The space is added only when s is non-empty, so an empty thread name leaves just the tag
    // text.
    return new DisplayName(eventType.toString() + (s.length() > 0 ? " " + s : ""));
  }

  private String className(Long id, ClassLookup<ClassInfo> classLookup) {
    ClassInfo info = classLookup == null ? null : classLookup.find(id.longValue());
    return info == null ? "<unknown class>" : info.getName();
  }

  private DisplayName fieldLabel(Long id, int index, boolean callSiteStatic, ClassLookup<ClassInfo> classLookup) {
    ClassInfo classInfo = classLookup == null ? null : classLookup.find(id.longValue());
    if (classInfo == null) {
      return new DisplayName("<unknown class>");
    }
    // Static and instance events index into different lists: the static fields only, or all fields
    // of the class.
    List fields = callSiteStatic ? classInfo.getStaticFields() : classInfo.getAllFields();
    if (index < 0 || index >= fields.size()) {
      return new DisplayName("<unknown field>  of " + classInfo.getName());
    }
    FieldInfo field = (FieldInfo) fields.get(index);
    StringBuffer textBuffer = new StringBuffer();
    StringBuffer sortKeyBuffer = new StringBuffer();
    appendSegment(eventType.toString(), textBuffer, sortKeyBuffer, null);
    appendSegment(" ", textBuffer, sortKeyBuffer, null);
    appendSegment(field.getName(), textBuffer, sortKeyBuffer, "bold");
    appendSegment(" of ", textBuffer, sortKeyBuffer, null);
    appendSegment(classInfo.getName(), textBuffer, sortKeyBuffer, null);
    ClassInfo declaringClass = field.getDeclaringClass();
    // The declared-by segment appears only when the field's declaring class id differs from the
    // event id. Example: field size of Foo declared by Bar gives the text "<tag> size of Foo
    // (declared by Bar)", and the sort key holds "{size:bold}" in place of "size".
    if (!id.equals(_Long.valueOf(declaringClass.getId()))) {
      appendSegment(" ", textBuffer, sortKeyBuffer, null);
      appendSegment("(declared by " + declaringClass.getName() + ")", textBuffer, sortKeyBuffer, "f:(128,128,128)");
    }
    return new DisplayName(textBuffer.toString(), sortKeyBuffer.toString());
  }

  /**
   * The text always receives s unchanged. The sort key receives s alone, or "{" + s + ":" + spec +
   * "}" when a format spec is given.
   */
  private void appendSegment(String s, StringBuffer textBuffer, StringBuffer sortKeyBuffer, String firstFormatSpec) {
    textBuffer.append(s);
    if (firstFormatSpec != null) {
      sortKeyBuffer.append('{');
    }
    sortKeyBuffer.append(s);
    if (firstFormatSpec != null) {
      sortKeyBuffer.append(':');
      sortKeyBuffer.append(firstFormatSpec);
      sortKeyBuffer.append('}');
    }
  }

  private String threadName(Long id, Map<Long, ThreadInfo2> threads) {
    if (id.longValue() == 0 || threads == null) {
      return "";
    }
    ThreadInfo2 info = threads.get(id);
    // Ids missing from the map show as "<system thread>"; a zero id or a null map gives an empty
    // name.
    return info == null ? "<system thread>" : info.getThreadName();
  }

  public boolean isObjectEvent() {
    // True for exactly the eight tags that resolveTarget handles.
    return eventType == HeapTag.INSTANCE_FIELD
        || eventType == HeapTag.CLASS_ARRAY_CONTENT
        || eventType == HeapTag.CONSTANT
        || eventType == HeapTag.STATIC_FIELD
        || eventType == HeapTag.INSTANCES
        || eventType == HeapTag.CLASS_LOADER
        || eventType == HeapTag.SUPERCLASS
        || eventType == HeapTag.INTERFACES;
  }

  /* ======================= equals and hashCode =========================== */

  public boolean equals(Object o) {
    if (this == o)
      return true;
    // Requires the exact same runtime class, so a ProfilingEvent never equals an
    // ExtendedProfilingEvent; the cached label is left out of the comparison.
    if (o.getClass() != getClass())
      return false;

    ProfilingEvent that = (ProfilingEvent) o;

    if (index != that.index)
      return false;
    if (eventType != that.eventType)
      return false;
    if (id != null ? !id.equals(that.id) : that.id != null)
      return false;

    return true;
  }

  public int hashCode() {
    int result;
    result = eventType.hashCode();
    result = 29 * result + (id != null ? id.hashCode() : 0);
    result = 29 * result + index;
    return result;
  }
}
