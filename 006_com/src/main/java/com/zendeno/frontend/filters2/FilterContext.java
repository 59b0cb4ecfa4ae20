/*
 * Holds the selected reference chain, the selected tree node and the heap walker view behind one
 * filter dialog, and from them builds the HTML text shown above the filter and the script
 * parameter type the filter is checked against. getFilter resolves that parameter once and caches
 * it in the filter field, and describe and getArrayElementKind both go through it. With an empty
 * object set the type comes from the heap walker's current object set. Otherwise it comes from the
 * ReferenceEntry of the selected ReferenceNode. Type names and field signatures are parsed by a
 * new MethodSignatureResolver over the session class path, and any failure falls back to
 * MethodParameter.CURRENT_OBJECT.
 */
package com.zendeno.frontend.filters2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.scripting.ClassWrapper;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references3.FieldNode;
import com.zendeno.frontend.heapwalker.references3.ReferenceNode;
import com.zendeno.session.SessionProvider;
import com.zendeno.script.MethodParameter;
import com.zendeno.script.MethodSignatureResolver;
import com.zendeno.script.ScriptMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class FilterContext
{
  /**
   * Shared immutable empty list used by the one-argument constructor; an empty object set is what
   * makes resolveFilter read the heap walker's current object set instead of a reference entry.
   */
  public static final List EMPTY_LIST = Collections.emptyList();

  private static final Icon checkIcon = FrontendUtil.loadImage( "check_16.png" );

  private static final String LI_OPEN = "<li>";

  private static final String LI_CLOSE = "</li>";

  /**
   * Selected outgoing reference chain; empty means no selection, which changes both describe's
   * wording and the branch resolveFilter takes.
   */
  private List objectSet;
  private DefaultMutableTreeNode treeNode;
  private HeapWalkerView heapView;
  /**
   * Cached result of resolveFilter, null until getFilter is first called; it is never reset, so
   * the context is tied to one node and one object set.
   */
  private MethodParameter filter;

  /**
   * Used when nothing is selected: with no tree node and an empty set, resolution always takes the
   * current-object-set branch.
   */
  public FilterContext( HeapWalkerView heapView )
  {
    this( EMPTY_LIST, null, heapView );
  }
  
  public FilterContext( List objectSet,
                        DefaultMutableTreeNode treeNode,
                        HeapWalkerView heapView )
  {
    this.objectSet = objectSet;
    this.treeNode = treeNode;
    this.heapView = heapView;
  }

  public List getObjectSet()
  {
    return this.objectSet;
  }

  /**
   * The reference-chain bullet is added only when objectSet is non-empty. For OBJECT over an
   * array, the text reads "The <kind> array content of the selected reference satisfies the
   * following condition:". Every value type other than SCRIPT and OBJECT gets the fixed
   * primitive-value sentence, with or without a selection.
   */
  public String describe( ValueType valueType )
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append( SwingUtils.listHtmlStyle( checkIcon ) );
    buffer.append( "Select all objects <b>from the current object set</b> " +
      "for which the following is true:<br><br>" );
    buffer.append( "<ul>" );
    boolean hasSelection = objectSet.size() > 0;
    if ( hasSelection )
    {
      buffer.append( LI_OPEN );
      buffer.append( "The object has an outgoing reference chain just like the selected one" );
      buffer.append( LI_CLOSE );
    }
    buffer.append( LI_OPEN );
    switch ( valueType )
    {
      case SCRIPT:
        if ( hasSelection )
        {
          buffer.append( "The selected reference" );
        }
        else
        {
          buffer.append( "Each object" );
        }
        buffer.append( " passes the following filter script:" );
      break;
      case OBJECT:
        // May trigger filter resolution through getFilter the first time describe is called for
        // OBJECT.
        ValueType arrayType = getArrayElementKind();
        if ( arrayType != null )
        {
          buffer.append( "The " );
          buffer.append( arrayType.toString() );
          buffer.append( " array content" );
          if ( hasSelection )
          {
            buffer.append( " of the <b>selected reference</b>" );
          }
        }
        else
        {
          if ( hasSelection )
          {
            buffer.append( "The <b>selected reference</b>" );
          }
          else
          {
            buffer.append( "Each object" );
          }
        }
        buffer.append( " satisfies the following condition:" );
      break;
      default:
        buffer.append( "The selected primitive value satisfies the following condition:" );
      break;
    }
    buffer.append( LI_CLOSE );
    buffer.append( "</ul>" );
    return buffer.toString();
  }

  public ScriptMethod createQuery()
  {
    MethodParameter root = getFilter();
    List filters = new ArrayList();
    filters.add( root );
    // The cached filter parameter is the single argument of a boolean script method; the class
    // path list is passed as its third argument.
    return new ScriptMethod( ClassWrapper.BOOLEAN,
      filters, getCurrentObjects() );
  }

  /**
   * Field nodes are never treated as arrays. For other nodes an array class name starts with '[',
   * so int[] gives "[I", the substring "I" is passed to ValueType.fromCode, and that result is the
   * element kind; a non-array or unresolved type gives null.
   */
  public ValueType getArrayElementKind()
  {
    if ( treeNode instanceof FieldNode )
    {
      return null;
    }
    // The inner getType yields a java.lang.Class, which is null when the parameter type is not
    // backed by a loaded class.
    Class type = getFilter().getType().getType();
    if ( type == null || !type.isArray() )
    {
      return null;
    }
    return ValueType.fromCode( type.getName().substring( 1 ) );
  }

  public MethodParameter getFilter()
  {
    if ( this.filter == null )
    {
      this.filter = this.resolveFilter();
    }
    return this.filter;
  }

  private MethodParameter resolveFilter()
  {
    if ( objectSet.size() == 0 )
    {
      // no reference chain selected: derive the type from the current object set
      HeapDumpSetData os = heapView.getCurrentObjectSet();
      // A primitive array class is turned into its descriptor and parsed. Any other class with a
      // known kind falls back to CURRENT_OBJECT. A class without a kind is resolved by the set's
      // single class id instead.
      HeapItemClass heapClass = os.getSingleArrayClass();
      if ( heapClass != null && heapClass.getKind() != null )
      {
        String typeCode = arrayTypeCode( heapClass );
        if ( typeCode != null )
        {
          return filterForClassName( typeCode );
        }
        return MethodParameter.CURRENT_OBJECT;
      }
      else
      {
        return filterForObjectId( os.getSingleClassId() );
      }
    }
    else
    {
      ReferenceEntry entry = null;
      // Only ReferenceNode carries a ReferenceEntry; any other node type, and an entry without a
      // context, falls back to CURRENT_OBJECT.
      if ( treeNode instanceof ReferenceNode )
      {
        entry = ((ReferenceNode)treeNode).getReference();
      }
      if ( entry == null || entry.getContext() == null )
      {
        return MethodParameter.CURRENT_OBJECT;
      }
      HeapClassData classData = entry.getContext().getClassInfo();
      // entry.getIndex is a position in the owning class's instance-field or static-field list,
      // depending on the reference type.
      switch ( entry.getType() )
      {
        case INSTANCE_FIELD:
          return filterForField( (HeapFieldDescriptor)classData.
            getAllInstanceFields().get( entry.getIndex() ) );
        case STATIC_FIELD:
          return filterForField( (HeapFieldDescriptor)classData.
            getStaticFields().get( entry.getIndex() ) );
        case SUPERCLASS:
        case INTERFACES:
          return MethodParameter.C_PARAM;
        case CLASS_LOADER:
          return MethodParameter.CLASS_LOADER;
        case CLASS_ARRAY_CONTENT:
          // For an array class name the leading '[' and the character after it are both dropped
          // before parsing; a non-array class name is parsed as it is.
          String className = classData.getClassName();
          if ( className.charAt( 0 ) == '[' )
          {
            return filterForClassName( className.substring( 1 ).
              substring( 1 ) );
          }
          return filterForClass( classData );
      }
      // Reached for any reference type the switch does not return for.
      return MethodParameter.CURRENT_OBJECT;
    }
  }

  /**
   * Maps each primitive array kind to its JVM descriptor, where long is J and boolean is Z; any
   * other kind, including object arrays, yields null.
   */
  private String arrayTypeCode( HeapItemClass heapClass )
  {
    HeapItemType itemType = heapClass.getKind();
    if ( itemType != null )
    {
      switch ( itemType )
      {
        case BOOLEAN_ARRAY:
          return "[Z";
        case BYTE_ARRAY:
          return "[B";
        case CHAR_ARRAY:
          return "[C";
        case DOUBLE_ARRAY:
          return "[D";
        case FLOAT_ARRAY:
          return "[F";
        case INT_ARRAY:
          return "[I";
        case LONG_ARRAY:
          return "[J";
        case SHORT_ARRAY:
          return "[S";
      }
    }
    return null;
  }

  private MethodParameter filterForObjectId( Long objectId )
  {
    HeapClassData classData = null;
    // A null or zero id means no single class, so the lookup is skipped and filterForClass
    // receives null.
    if ( objectId != null && objectId.longValue() != 0L )
    {
      classData = (HeapClassData)heapView.getSnapshotSession().
        findClass( objectId );
    }
    return filterForClass( classData );
  }

  private MethodParameter filterForClass( HeapClassData classData )
  {
    if ( classData != null )
    {
      return filterForClassName( classData.getClassName() );
    }
    return MethodParameter.CURRENT_OBJECT;
  }

  private MethodParameter filterForClassName( String className )
  {
    // Any Throwable from parsing, not just checked exceptions, degrades to CURRENT_OBJECT so the
    // dialog can still open.
    try
    {
      return createFilterFactory().parseType( className );
    }
    catch ( Throwable t )
    {
      return MethodParameter.CURRENT_OBJECT;
    }
  }

  private MethodParameter filterForField( HeapFieldDescriptor field )
  {
    try
    {
      return createFilterFactory().parseReturnType( field.getSignature() );
    }
    catch ( Throwable t )
    {
      return MethodParameter.CURRENT_OBJECT;
    }
  }

  /**
   * A new resolver is built on each call; it reads the session's current class path at that
   * moment.
   */
  private MethodSignatureResolver createFilterFactory()
  {
    return new MethodSignatureResolver( getCurrentObjects(),
      (SessionProvider)heapView.getSession() );
  }

  private List getCurrentObjects()
  {
    // Throws ClassCastException if the view's session is not a FrontendFrame.
    return ((FrontendFrame)heapView.getSession()).getSession2().getClassPath();
  }
}
