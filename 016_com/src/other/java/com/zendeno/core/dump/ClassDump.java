/*
 * Holds a class object from a heap dump: its class loader reference, its lists of field and method
 * references, and its static field values in the inherited data list. The constructor that takes a
 * DumpWriter reads these from an agent stream in a fixed order, and writeTo writes them back in
 * the same order. Static values are stored as typed FieldInfo values when the class description
 * lists its fields, and as plain int ids when it does not. visitReferences, addReferencesTo and
 * updateToIndex each walk the same outgoing references: object-typed statics, field refs, method
 * refs and the loader. The describe and label methods turn a ReferenceSite back into text.
 */
package com.zendeno.core.dump;

import com.zendeno.agent.data.AgentInput;
import com.zendeno.agent.data.AgentOutput;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.io.DumpEvent;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.Serializer;
import com.zendeno.core.io.cache.DumpCache;
import com.zendeno.core.connection.data.Heap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class ClassDump
  extends HeapItemDump
{
  /**
   * Constant-pool style references; addReferencesTo reports matches here as CONSTANT entries.
   */
  protected ArrayList<FieldRef> fieldRefs;
  /**
   * addReferencesTo reports id matches in this list as INTERFACES entries.
   */
  protected ArrayList<MethodRef> methodRefs;
  /**
   * Never null after construction; an id of -1 counts as no loader in isPlaceholder.
   */
  protected ClassLoaderRef classLoader;
  /**
   * Shared labels that findReference returns for the fixed reference kinds, so those calls
   * allocate nothing.
   */
  private static final DisplayLabel constantLabel = new DisplayLabel("constant");
  private static final DisplayLabel classLoaderLabel = new DisplayLabel("classloader");
  private static final DisplayLabel superclassLabel = new DisplayLabel("superclass");
  private static final DisplayLabel interfaceLabel = new DisplayLabel("implements interface");
  private static final DisplayLabel staticFieldLabel = new DisplayLabel("static field");
  
  /**
   * Starts with empty lists and a fresh loader reference, so the agent constructor can fill them
   * in and later methods can iterate them without null checks.
   */
  protected ClassDump(Heap heap)
  {
    super(heap);
    setKind(HeapItemKind.CLASS);
    this.fieldRefs = new ArrayList();
    this.methodRefs = new ArrayList();
    this.classLoader = new ClassLoaderRef();
  }
  
  /**
   * Reads fields in exactly the order writeTo emits them: id, object id, depth, size, kind,
   * retained size, loader, method refs, field refs, then static values. Any change here must be
   * mirrored in writeTo.
   */
  public ClassDump(Heap heap, DumpWriter writer, AgentInput input)
    throws IOException
  {
    this(heap);
    this.loaded = true;
    // The raw id from the stream is resolved through the writer, the inverse of the encodeId call
    // in writeTo.
    this.id = writer.resolveId(input.readId());
    this.objectId = input.readInt();
    this.depth = input.readInt();
    this.size = input.readLong();
    this.kind = input.readInt();
    this.retainedSize = input.readLong();
    this.classLoader.readFromInput(input);
    // A count precedes each of the method ref, field ref and static value lists.
    int i = input.readInt();
    for (int j = 0; j < i; j++)
    {
      MethodRef methodRef = new MethodRef();
      methodRef.readFromInput(input);
      this.methodRefs.add(methodRef);
    }
    int j = input.readInt();
    for (int k = 0; k < j; k++)
    {
      FieldRef fieldRef = new FieldRef();
      fieldRef.readFromInput(input);
      this.fieldRefs.add(fieldRef);
    }
    // Number of static fields or values that follow. Its meaning depends on whether the class
    // description has fields.
    int k = input.readInt();
    // With a known field list, the stream carries each field's name and signature, then a flag,
    // then the values.
    if (getClassDesc().getFields() != null)
    {
      ArrayList<FieldInfo> fields = new ArrayList<FieldInfo>();
      for (int m = 0; m < k; m++) {
        fields.add(new FieldInfo(getClassDesc(), m, input));
      }
      // Runs before any value is read, because the dumped signatures decide how many bytes each
      // value occupies.
      reconcileFieldTypes(fields);
      // This flag is written by writeTo from includesAllFields(). When it is false, only
      // object-typed fields carry a presence boolean and a value.
      this.marked = input.readBoolean();
      for (FieldInfo field : fields)
      {
        if ((this.marked) || (field.isObjectType()))
        {
          if (input.readBoolean()) {
            // The value is decoded from the field's signature, with 4 passed as the reference
            // size.
            this.data.add(field.readAgentValue(input, 4));
          } else {
            this.data.add(null);
          }
        }
        else {
          // Primitive fields in a partial dump take no bytes in the stream, but a null keeps data
          // aligned with field positions.
          this.data.add(null);
        }
      }
    }
    else
    {
      // Without a field list, each value is an int id boxed as Long, because the other methods
      // cast every entry to Long.
      this.marked = false;
      for (int m = 0; m < k; m++) {
        this.data.add(Long.valueOf(input.readInt()));
      }
    }
    // Kept so addReferencesTo can reach the heap's class map to look up the superclass.
    this.cache = writer.getCache();
  }
  
  // Replaces the class's known fields if the dumped ones differ in kind or primitive signature.
  private void reconcileFieldTypes(ArrayList<FieldInfo> dumpedFields)
  {
    // i acts as a changed flag. The field list is replaced when the counts differ, when a field
    // switches between object and primitive, or when a primitive's signature differs, for example
    // "I" known against "J" dumped. Object fields with different class signatures do not trigger a
    // replacement.
    int i = 0;
    ArrayList knownFields = getClassDesc().getFields();
    if (knownFields.size() == dumpedFields.size())
    {
      for (int j = 0; j < knownFields.size(); j++)
      {
        FieldInfo knownField = (FieldInfo)knownFields.get(j);
        FieldInfo dumpedField = dumpedFields.get(j);
        if ((knownField.isObjectType() != dumpedField.isObjectType()) || ((!knownField.isObjectType()) && (!knownField.getSignature().equals(dumpedField.getSignature()))))
        {
          i = 1;
          break;
        }
      }
    }
    else {
      i = 1;
    }
    if (i != 0)
    {
      // The list from getClassDesc() is mutated in place, so the class description sees the dumped
      // fields from then on.
      knownFields.clear();
      knownFields.addAll(dumpedFields);
    }
  }
  
  /**
   * Mirror of the agent constructor: the reader expects these writes in this exact order.
   */
  public void writeTo(DumpWriter writer, AgentOutput output)
    throws IOException
  {
    output.writeId(writer.encodeId(this.id));
    // The object id is narrowed to int on the wire.
    output.writeInt((int)this.objectId);
    output.writeInt(this.depth);
    output.writeLong(this.size);
    output.writeInt(this.kind);
    output.writeLong(this.retainedSize);
    this.classLoader.writeTo(output);
    output.writeInt(this.methodRefs.size());
    for (MethodRef methodRef : this.methodRefs)
    {
      methodRef.writeTo(output);
    }
    output.writeInt(this.fieldRefs.size());
    for (FieldRef fieldRef : this.fieldRefs)
    {
      fieldRef.writeTo(output);
    }
    // Without a field list, every data entry must be a non-null Long, which is written as an int.
    if (getClassDesc().getFields() == null)
    {
      output.writeInt(this.data.size());
      for (int i = 0; i < this.data.size(); i++) {
        output.writeInt(((Long)this.data.get(i)).intValue());
      }
    }
    else
    {
      // Each field's name and signature go out first, so the reader can rebuild FieldInfo objects
      // before it reads any value.
      ArrayList<FieldInfo> fields = new ArrayList<FieldInfo>(getClassDesc().getFields());
      output.writeInt(fields.size());
      for (FieldInfo field : fields)
      {
        field.writeTo(output);
      }
      // The constructor reads this flag into marked. It decides whether primitive fields get a
      // presence boolean in the loop below.
      output.writeBoolean(writer.includesAllFields());
      for (int i = 0; i < fields.size(); i++)
      {
        FieldInfo field = fields.get(i);
        // When not all fields are included, primitive fields are skipped entirely, matching the
        // reader, which then reads nothing for them.
        if ((writer.includesAllFields()) || (field.isObjectType())) {
          // A value is written only if it exists and its boxed type fits the signature. For
          // example, a Long stored against an "I" field fails matchesValue and is written as
          // absent.
          if ((this.data.size() > i) && (field.matchesValue(this.data.get(i))))
          {
            output.writeBoolean(true);
            field.writeValue(output, this.data.get(i));
          }
          else
          {
            output.writeBoolean(false);
          }
        }
      }
    }
  }
  
  @Override
  protected void loadData(DumpCache cache, int index)
    throws IOException
  {
    // Class items do not support loading from a cache; any call throws.
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void dumpTo(DumpWriter writer, DumpWriter.Segment segment, Serializer serializer, boolean full, DumpEvent.Listener listener)
    throws IOException
  {
    // Dumping a class item through this path is not supported; any call throws.
    throw new UnsupportedOperationException();
  }
  
  public ArrayList<MethodRef> getMethodRefs()
  {
    return this.methodRefs;
  }
  
  public ArrayList<FieldRef> getFieldRefs()
  {
    return this.fieldRefs;
  }
  
  public ClassLoaderRef getClassLoader()
  {
    return this.classLoader;
  }
  
  @Override
  public boolean isPlaceholder()
  {
    // Returns true as soon as any outgoing reference is found. Absent references carry the id -1,
    // so only other ids count.
    if ((this.classLoader != null) && (this.classLoader.getId() != -1L)) {
      return true;
    }
    int i = 0;
    ArrayList fields = getClassDesc().getFields();
    if (fields == null) {
      // With no field list, any stored value counts as a reference.
      return (this.data != null) && (this.data.size() > 0);
    }
    for (FieldInfo field : (ArrayList<FieldInfo>)fields)
    {
      // Only object-typed statics are checked, and each entry must unbox as a Long.
      if ((field.isObjectType()) && (((Long)this.data.get(i)).longValue() != -1L)) {
        return true;
      }
      i++;
    }
    for (FieldRef fieldRef : this.fieldRefs) {
      if (fieldRef.getId() != -1L) {
        return true;
      }
    }
    for (MethodRef methodRef : this.methodRefs) {
      if (methodRef.getId() != -1L) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public String describeValue(ReferenceSite site, boolean html)
  {
    // STATIC_FIELD looks up the field by the site's index. The index comes from addReferencesTo,
    // where it is the field position. Kinds not listed here return null.
    switch (site.getKind())
    {
    case CONSTANT: 
      return "constant";
    case CLASS_LOADER: 
      return "classloader";
    case SUPERCLASS: 
      return "superclass";
    case INTERFACES: 
      return "implemented interface";
    case STATIC_FIELD: 
      ArrayList fields = getClassDesc().getFields();
      if (fields == null) {
        return "class reference";
      }
      FieldInfo field = (FieldInfo)fields.get(site.getIndex());
      // The HTML variant bolds the field name with a <b> tag; the plain variant uses a space.
      if (html) {
        return "<html>static " + SignatureParser.getVerbose(field.getSignature()) + " <b>" + field.getName() + "</b>";
      }
      return "static " + SignatureParser.getVerbose(field.getSignature()) + " " + field.getName();
    }
    return null;
  }
  
  @Override
  public DisplayLabel getReference(ReferenceSite site, boolean formatted)
  {
    switch (site.getKind())
    {
    case CONSTANT: 
      return new DisplayLabel(FieldKind.CONSTANT.toString(), "constant of " + describeClass());
    case CLASS_LOADER: 
      return new DisplayLabel(FieldKind.CLASS_LOADER.toString(), "classloader " + describeClass());
    case SUPERCLASS: 
      return new DisplayLabel(FieldKind.SUPERCLASS.toString(), "superclass " + describeClass());
    case INTERFACES: 
      return new DisplayLabel(FieldKind.INTERFACES.toString(), "implements interface " + describeClass());
    case STATIC_FIELD: 
      ArrayList fields = getClassDesc().getFields();
      if (fields == null) {
        return new DisplayLabel(FieldKind.STATIC_FIELD.toString(), "static field of " + describeClass());
      }
      FieldInfo field = (FieldInfo)fields.get(site.getIndex());
      return new DisplayLabel(field.getName(), "static {" + field.getName() + ":bold} of " + describeClass());
    }
    return null;
  }
  
  private String describeClass()
  {
    return "class " + getClassDesc().getDisplayName();
  }
  
  @Override
  public DisplayLabel findReference(ReferenceSite site, boolean formatted, boolean detailed)
  {
    switch (site.getKind())
    {
    case CONSTANT: 
      return constantLabel;
    case CLASS_LOADER: 
      return classLoaderLabel;
    case SUPERCLASS: 
      return superclassLabel;
    case INTERFACES: 
      return interfaceLabel;
    case STATIC_FIELD: 
      ArrayList fields = getClassDesc().getFields();
      if (fields == null) {
        return staticFieldLabel;
      }
      String str = ((FieldInfo)fields.get(site.getIndex())).getName();
      return new DisplayLabel(str, "static {" + str + ":bold}");
    }
    return REFERENCE_TAG;
  }
  
  @Override
  public String toStringValue(boolean bold)
  {
    if (bold) {
      return "class {" + getClassDesc().getDisplayName() + ":bold}";
    }
    return "class " + getClassDesc().getDisplayName();
  }
  
  @Override
  public Object clone()
  {
    // The lists are copied so that adding or removing on the clone leaves this object's lists
    // unchanged. The FieldRef and MethodRef elements themselves are shared.
    ClassDump copy = (ClassDump)super.clone();
    copy.fieldRefs = new ArrayList(this.fieldRefs);
    copy.methodRefs = new ArrayList(this.methodRefs);
    copy.classLoader = new ClassLoaderRef(this.classLoader.getId());
    return copy;
  }
  
  @Override
  public ArrayList<Object> getData()
  {
    // Pads the value list with nulls up to the field count and stores it back into data, so
    // index-by-field-position access stays in range. For example, 3 fields with 1 value gain 2
    // nulls.
    ArrayList values = super.getData();
    if (values == null) {
      values = new ArrayList();
    }
    ArrayList fields = getClassDesc().getFields();
    if (fields != null) {
      while (values.size() < fields.size()) {
        values.add(null);
      }
    }
    this.data = values;
    return values;
  }
  
  /**
   * Emits one block per outgoing reference. Without a field list it writes the real value count;
   * with one it passes -1 and visits object-typed statics, field refs, method refs, then the
   * loader.
   */
  public void visitReferences(Serializer serializer)
    throws IOException
  {
    ArrayList values = getData();
    try
    {
      ArrayList fields = getClassDesc().getFields();
      Long value;
      if (fields == null)
      {
        serializer.writeCount(this, values.size());
        for (int i = 0; i < values.size(); i++)
        {
          value = (Long)values.get(i);
          if (value != null) {
            serializer.writeBlock(this, value.longValue(), false, -1);
          }
        }
      }
      else
      {
        serializer.writeCount(this, -1);
        int i;
        for (i = 0; i < fields.size(); i++) {
          if (((FieldInfo)fields.get(i)).isObjectType())
          {
            value = (Long)values.get(i);
            if (value != null) {
              serializer.writeBlock(this, value.longValue(), false, -1);
            }
          }
        }
        for (i = 0; i < getFieldRefs().size(); i++)
        {
          ObjectId ref = (ObjectId)getFieldRefs().get(i);
          if (ref != null) {
            serializer.writeBlock(this, ref.getId(), false, -1);
          }
        }
        for (i = 0; i < getMethodRefs().size(); i++)
        {
          ObjectId ref = (ObjectId)getMethodRefs().get(i);
          if (ref != null) {
            serializer.writeBlock(this, ref.getId(), false, -1);
          }
        }
        // The loader id is written even when it is -1.
        serializer.writeBlock(this, getClassLoader().getId(), false, -1);
      }
    }
    catch (IndexOutOfBoundsException ex)
    {
      System.err.println("ClassDump.visitReferences: " + ex);
    }
  }
  
  /**
   * Adds one ReferenceEntry for each place in this class that points at targetId. For STATIC_FIELD
   * entries, the list position is carried as the index that describeValue and getReference later
   * use to find the field name.
   */
  public void addReferencesTo(long targetId, Collection<ReferenceEntry> references)
  {
    try
    {
      ArrayList values = getData();
      ArrayList fields = getClassDesc().getFields();
      int i;
      if (fields == null) {
        for (i = 0; i < values.size(); i++) {
          if (((Long)values.get(i)).longValue() == targetId) {
            // Without a field list, matches always use index 0, so the describe methods fall back
            // to generic text.
            references.add(new ReferenceEntry(FieldKind.STATIC_FIELD, this.id, 0L, 0, this));
          }
        }
      } else {
        for (i = 0; i < fields.size(); i++) {
          if ((((FieldInfo)fields.get(i)).isObjectType()) && (((Long)values.get(i)).longValue() == targetId)) {
            references.add(new ReferenceEntry(FieldKind.STATIC_FIELD, this.id, 0L, i, this));
          }
        }
        for (i = 0; i < getFieldRefs().size(); i++)
        {
          ObjectId ref = (ObjectId)getFieldRefs().get(i);
          if ((ref != null) && (ref.getId() == targetId)) {
            // Matches in the field ref list are recorded as CONSTANT.
            references.add(new ReferenceEntry(FieldKind.CONSTANT, this.id, 0L, i, this));
          }
        }
        for (i = 0; i < getMethodRefs().size(); i++)
        {
          ObjectId ref = (ObjectId)getMethodRefs().get(i);
          if ((ref != null) && (ref.getId() == targetId)) {
            // Matches in the method ref list are recorded as INTERFACES.
            references.add(new ReferenceEntry(FieldKind.INTERFACES, this.id, 0L, i, this));
          }
        }
        if ((getClassLoader() != null) && (getClassLoader().getId() == targetId)) {
          references.add(new ReferenceEntry(FieldKind.CLASS_LOADER, this.id, 0L, 0, this));
        }
        if (getClassDesc().getSuperclassId() != null)
        {
          // The superclass is looked up through the cached heap's class map, and its object id is
          // compared, not its class id.
          ClassDump superclass = (ClassDump)this.cache.getHeap().getClassMap().get(getClassDesc().getSuperclassId());
          if ((superclass != null) && (superclass.getObjectId() == targetId)) {
            references.add(new ReferenceEntry(FieldKind.SUPERCLASS, this.id, 0L, 0, this));
          }
        }
      }
    }
    catch (IndexOutOfBoundsException ex)
    {
      System.err.println("ClassDump.addReferencesTo: " + ex);
    }
  }
  
  @Override
  public boolean hasInRefs()
  {
    return true;
  }
  
  /**
   * Rewrites every stored id in place for the index form: the object id and refs go through remap,
   * and static object values go through remapIndex. Returns this object.
   */
  public HeapItemDump updateToIndex(DumpWriter writer)
    throws IOException
  {
    this.objectId = writer.remap(this.objectId);
    try
    {
      ArrayList values = getData();
      ArrayList fields = getClassDesc().getFields();
      int i;
      if (fields == null)
      {
        if (values != null) {
          for (i = 0; i < values.size(); i++) {
            // Without a field list, every value is treated as an id and remapped.
            values.set(i, Long.valueOf(writer.remapIndex((Long)values.get(i))));
          }
        }
      }
      else
      {
        for (i = 0; i < fields.size(); i++) {
          // Primitive statics are left unchanged; only object-typed slots hold ids.
          if (((FieldInfo)fields.get(i)).isObjectType()) {
            values.set(i, Long.valueOf(writer.remapIndex((Long)values.get(i))));
          }
        }
        for (i = 0; i < getFieldRefs().size(); i++)
        {
          ObjectId ref = (ObjectId)getFieldRefs().get(i);
          if (ref != null) {
            ref.setId(writer.remap(ref.getId()));
          }
        }
        for (i = 0; i < getMethodRefs().size(); i++)
        {
          ObjectId ref = (ObjectId)getMethodRefs().get(i);
          if (ref != null) {
            ref.setId(writer.remap(ref.getId()));
          }
        }
        if (getClassLoader() != null) {
          getClassLoader().setId(writer.remap(getClassLoader().getId()));
        }
      }
    }
    catch (IndexOutOfBoundsException ex)
    {
      System.err.println("ClassDump.updateToIndex: " + ex);
    }
    return this;
  }
}
