/*
 * Maps script parameter type names to converters that turn incoming values into the Java types a
 * Groovy script expects, and passes inputs and outputs between callers and Groovy objects. Each
 * scalar converter extends ScalarType, which unwraps one-element arrays or collections before
 * calling its doConvert. Each scalar converter also builds its own ArrayType, which applies that
 * same doConvert to every element. getType resolves a trailing "[]" to that array converter.
 * DefaultType converts through the value's string form with ConvertUtils, and the subclasses
 * override this for XML documents, elements, node serialization and blobs.
 */
package com.cyderex.rtx.groovy;

import com.cyderex.commons.transform.ConvertException;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;
import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.xml.XMLUtils;

import groovy.lang.GroovyObject;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The default groovy runtime adapter.
 */
public class RuntimeGroovyParameterAdapter implements IGroovyParameterAdapter {
  
  /** The supported types by name. **/
  private final Map<String, IType> types;
  
  /** The generic constructor. **/
  public RuntimeGroovyParameterAdapter(RTXManager rtx) {
    // Creating standard data model types
    IType blobType = new BlobType("Binary object or file.", rtx);
    IType booleanType = new DefaultType(Boolean.class,
        "Boolean true/false value.", rtx);
    IType dateType = new DefaultType(Date.class,
        "Standard Date value that gets recognized by databases "
            + "as a DATE.",
        rtx);
    IType documentType = new DocumentType("A full XML document.", rtx);
    IType decimalType = new DefaultType(BigDecimal.class,
        "Arbitrary precision signed number.", rtx);
    IType elementType = new ElementType("An XML DOM element.", rtx);
    IType floatType = new DefaultType(Double.class, "Floating point number.",
        rtx);
    IType integerType = new DefaultType(Integer.class, "Integer number.", rtx);
    IType stringType = new StringType("Character string.", rtx);
    IType timeType = new DefaultType(Time.class,
        "Standard Date value that gets recognized by databases as a TIME.",
        rtx);
    IType timestampType = new DefaultType(Timestamp.class,
        "Standard Date value that gets recognized by databases "
            + "as a TIMESTAMP.",
        rtx);
    // Primitive and boxed spellings (boolean/Boolean, double/Double, int/Integer) map to the same
    // instance, so both names also share one array converter; "double" resolves to a Double-backed
    // converter.
    Map<String, IType> types = new HashMap<String, IType>();
    types.put("Blob", blobType);
    types.put("boolean", booleanType);
    types.put("Boolean", booleanType);
    types.put("Date", dateType);
    types.put("BigDecimal", decimalType);
    types.put("Document", documentType);
    types.put("double", floatType);
    types.put("Double", floatType);
    types.put("Element", elementType);
    types.put("int", integerType);
    types.put("Integer", integerType);
    types.put("String", stringType);
    types.put("Time", timeType);
    types.put("Timestamp", timestampType);
    // The map is wrapped before being stored, and getTypes hands out this same view, so callers
    // cannot add or replace converters.
    this.types = Collections.unmodifiableMap(types);
  }

  /** {@inheritDoc} **/
  public Map<String, IType> getTypes() {
    return this.types;
  }

  /** {@inheritDoc} **/
  public IType getType(String name) {
    if (name == null) {
      return null;
    }
    // Array Qualifier
    boolean array;
    // Only the last "[]" is stripped: "int[]" becomes "int" and yields the integer array
    // converter, while "int[][]" becomes "int[]", which is not a key, so the lookup returns null.
    if (name.endsWith("[]")) {
      array = true;
      name = StringUtils.substringBeforeLast(name, "[]");
    } else {
      array = false;
    }
    IType type = types.get(name);
    if (type == null) {
      return null;
    }
    // Every registered value is a ScalarType, whose getArrayType is never null, so an array name
    // with a known base never yields null here.
    return array ? type.getArrayType() : type;
  }

  /** {@inheritDoc} **/
  public void setInput(String name, Object value, GroovyObject groovyObject) {
    // A null name or target object is ignored without error, but a null value is still set on the
    // property.
    if (name == null || groovyObject == null) {
      return;
    }
    groovyObject.setProperty(name, value);
  }

  /** {@inheritDoc} **/
  public Object getOutput(String name, Object result,
      GroovyObject groovyObject) {
    if (name == null || result == null) {
      return null;
    }
    // A result that is not a Map gives null for every name, even if the script produced a value of
    // that name.
    if (!(result instanceof Map)) {
      // Not specified case
      return null;
    }
    return ((Map) result).get(name);
  }

  /** {@inheritDoc} **/
  public Map<String, Object> getOutputs(Object result,
      GroovyObject groovyObject) {
    if (!(result instanceof Map)) {
      // Not specified case
      return null;
    }
    Map<?, ?> resultMap = (Map) result;
    // Keys are turned into strings, so two keys with the same string form collapse into one, and
    // the later entry in iteration order wins.
    Map<String, Object> outputs = new HashMap<String, Object>(resultMap.size());
    for (Map.Entry<?, ?> entry : resultMap.entrySet()) {
      outputs.put(ObjectUtils.toString(entry.getKey()), entry.getValue());
    }
    return outputs;
  }

  /**
   * A type adapter for XML documents, accepting documents, elements and
   * XML strings.
   */
  private static class DocumentType extends DefaultType {

    /** The generic constructor. **/
    public DocumentType(String description, RTXManager rtx) {
      super(Document.class, description, rtx);
    }

    /** {@inheritDoc} **/
    @Override
    protected Object doConvert(Object value) throws RuntimeException {
      // Any value that is not a Document, Element or String, such as a number, reaches the
      // IllegalArgumentException below, which convertTo wraps into a ConvertException.
      if (value instanceof Document) {
        return value;
      } else if (value instanceof Element) {
        // A copy of the element becomes the root of a fresh document rather than being looked up in
        // its own document.
        Document doc = DocumentHelper.createDocument();
        doc.setRootElement(((Element) value).createCopy());
        return doc;
      } else if (value instanceof String) {
        try {
          // Parse errors are rethrown unchecked so that the catch in ScalarType.convertTo can
          // report them with the value and the target class.
          return XMLUtils.parse(((String) value));
        } catch (DocumentException e) {
          throw new RuntimeException("Error parsing XML string", e);
        }
      }
      throw new IllegalArgumentException("Conversion not possible");
    }

  }

  /**
   * A type adapter for XML elements, accepting elements, documents and
   * XML strings.
   */
  private static class ElementType extends DefaultType {

    /** The generic constructor. **/
    public ElementType(String description, RTXManager rtx) {
      super(Element.class, description, rtx);
    }

    /** {@inheritDoc} **/
    @Override
    protected Object doConvert(Object value) throws RuntimeException {
      if (value instanceof Element) {
        return value;
      } else if (value instanceof Document) {
        // Unlike DocumentType, this returns the document's own root and not a copy, so later
        // changes to the element also change the source document.
        return ((Document) value).getRootElement();
      } else if (value instanceof String) {
        try {
          Document doc = XMLUtils.parse(((String) value));
          return doc.getRootElement();
        } catch (DocumentException e) {
          throw new RuntimeException("Error parsing XML string", e);
        }
      }
      throw new IllegalArgumentException("Conversion not possible");
    }

  }

  /**
   * A type adapter for binary objects.
   */
  private static class BlobType extends DefaultType {

    /** The generic constructor. **/
    public BlobType(String description, RTXManager rtx) {
      super(Blob.class, description, rtx);
    }

    /** {@inheritDoc} **/
    @Override
    protected Object doConvert(Object value) throws RuntimeException {
      try {
        // Every value, whatever its class, is handed to Blobs.of together with the manager
        // inherited from DefaultType; a failure there becomes an unchecked exception and is then
        // wrapped by convertTo.
        return Blobs.of(value, rtx);
      } catch (RTXException e) {
        throw new RuntimeException("Error creating BLOB descriptor", e);
      }
    }

  }

  /**
   * A type adapter for strings that also serializes Nodes to XML.
   */
  private static class StringType extends DefaultType {

    /** The generic constructor. **/
    public StringType(String description, RTXManager rtx) {
      super(String.class, description, rtx);
    }

    /** {@inheritDoc} **/
    @Override
    protected Object doConvert(Object value) throws RuntimeException {
      // Documents and elements are both Nodes, so either one becomes its XML text; any other value
      // falls back to the string-form conversion.
      if (value instanceof Node) {
        return ((Node) value).asXML();
      }
      return super.doConvert(value);
    }

  }

  /**
   * A base scalar type adapter converting values through their string form.
   */
  private static class DefaultType extends ScalarType {

    /** The RTXManager, if needed. **/
    protected final RTXManager rtx;

    /** The type description. **/
    private final String description;

    /** The generic constructor. **/
    public DefaultType(Class<?> scalarType, String description,
        RTXManager rtx) {
      super(scalarType);
      this.rtx = rtx;
      this.description = description;
    }

    /** {@inheritDoc} **/
    @Override public String getDescription() {
      return this.description;
    }

    /** {@inheritDoc} **/
    protected Object doConvert(Object value) throws RuntimeException {
      // The result depends on the converter ConvertUtils has registered for the target class; for
      // example, "42" converted to Integer gives 42.
      String stringValue = BeanHelper.asString(value);
      return ConvertUtils.convert(stringValue, getJavaType());
    }

  }

  /**
   * A type adapter for arrays of a scalar type.
   */
  private final static class ArrayType implements IType {

    /** The target class. **/
    private final Class<?> targetClass;
    
    
    /** The component type. **/
    private final ScalarType componentType;

    /** The generic constructor. **/
    protected ArrayType(ScalarType componentType) {
      this.componentType = componentType;
      // A zero-length array is created only to obtain its class, for example Integer.class gives
      // Integer[].class; this reads componentType.targetClass, so the scalar's targetClass must
      // already be set.
      this.targetClass = Array.newInstance(componentType.targetClass, 0)
          .getClass();
    }

    /** {@inheritDoc} **/
    public final boolean isArray() {
      return true;
    }

    /** {@inheritDoc} **/
    public final IType getArrayType() {
      return null;
    }

    /** {@inheritDoc} **/
    public String getDescription() {
      return componentType.getDescription();
    }

    /** {@inheritDoc} **/
    public final Class<?> getJavaType() {
      return targetClass;
    }

    /** {@inheritDoc} **/
    public Object convertTo(Object value) throws ConvertException {
      if (value == null) {
        return null;
      }
      try {
        // Array.get boxes elements of primitive arrays, so an int[] input is handled the same way
        // as an Integer[] one.
        if (value instanceof Object[] || value.getClass().isArray()) {
          int length = BeanHelper.getLengthAsArray(value);
          Object[] arr = (Object[]) Array.newInstance(componentType.targetClass, length);
          // Elements are converted one by one with the scalar's doConvert and not its convertTo,
          // so a nested array element is not unwrapped; a null element is passed straight to
          // doConvert.
          for (int i = 0; i < arr.length; i++) {
            Array.set(arr, i, componentType.doConvert(Array.get(value, i)));
          }
          return arr;
        } else if (value instanceof Collection) {
          int length = ((Collection<?>) value).size();
          Object[] arr = (Object[]) Array.newInstance(componentType.targetClass, length);
          int count = 0;
          for (Object element : ((Collection<?>) value)) {
            Array.set(arr, count++, componentType.doConvert(element));
          }
          return arr;
        } else {
          // A single value that is neither an array nor a collection becomes a one-element array;
          // for example, "5" for the int[] name gives an Integer array holding 5.
          Object[] arr = (Object[]) Array.newInstance(componentType.targetClass, 1);
          Array.set(arr, 0, componentType.doConvert(value));
          return arr;
        }
      } catch (RuntimeException e) {
        // Any unchecked failure of an element conversion is reported as one ConvertException that
        // names the whole input value, its class and the component class.
        throw new ConvertException("Cannot convert value "
                + (value instanceof Object[] ? ArrayUtils.toString(value)
                    : ObjectUtils.toString(value))
                + " of type " + value.getClass().getName() + " to array of "
                + componentType.targetClass.getName(),
                e);
      }
    }

  }
  
  /**
   * An abstract base class for a static type adapter.
   */
  private abstract static class ScalarType implements IType {

    /** The target class. **/
    private final Class<?> targetClass;

    /** The array type. **/
    private final ArrayType arrayType;

    /** The generic constructor. **/
    protected ScalarType(Class<?> targetClass) {
      this.targetClass = targetClass;
      // This line must follow the previous one, because the ArrayType constructor reads this
      // object's targetClass.
      this.arrayType = new ArrayType(this);
    }

    /** {@inheritDoc} **/
    public final boolean isArray() {
      return false;
    }

    /** {@inheritDoc} **/
    public final IType getArrayType() {
      return arrayType;
    }

    /** {@inheritDoc} **/
    public final Class<?> getJavaType() {
      return targetClass;
    }

    /** {@inheritDoc} **/
    public final Object convertTo(Object value) throws ConvertException {
      if (value == null) {
        return null;
      }
      try {
        if (value instanceof Object[] || value.getClass().isArray()) {
          int length = BeanHelper.getLengthAsArray(value);
          // A one-element container is unwrapped: for example, a String array holding "7"
          // converted to Integer gives 7. An empty container gives null, and a longer one throws,
          // which is wrapped into a ConvertException below.
          if (length == 1) {
            return doConvert(Array.get(value, 0));
          } else if (length == 0) {
            return null;
          }
          throw new IllegalArgumentException("Array is longer than 1");
        } else if (value instanceof Collection) {
          int length = ((Collection<?>) value).size();
          if (length == 1) {
            return doConvert(((Collection<?>) value).iterator().next());
          } else if (length == 0) {
            return null;
          }
          throw new IllegalArgumentException(
              "Collection contains more than 1 element");
        }
        // Any other value is converted directly; null never gets here because of the early return
        // above.
        return doConvert(value);
      } catch (RuntimeException e) {
        throw new ConvertException("Cannot convert value "
                + (value instanceof Object[] ? ArrayUtils.toString(value)
                    : ObjectUtils.toString(value))
                + " of type " + value.getClass().getName() + " to scalar "
                + targetClass.getName(),
                e);
      }
    }

    /**
     * Implements the conversion of one element. It is called by convertTo and, for every element,
     * by the matching ArrayType, so it may receive null elements taken from arrays or collections.
     */
    protected abstract Object doConvert(Object value);
  }

}
