/*
 * Maps Groovy parameter type names to converters that coerce runtime values into the Java types a
 * script declares, and moves inputs and outputs between callers and a script. The constructor
 * builds one converter per supported type, registers each under its Groovy names and freezes the
 * map. getType strips a trailing "[]" and returns the array converter paired with that scalar.
 * Scalar conversion goes through ScalarType.convertTo, which unwraps one-item arrays or
 * collections before calling the type-specific doConvert, and ArrayType reuses that same doConvert
 * for each element. Inputs are set as script properties, while outputs are read from a Map that
 * the script returns.
 */
package com.cyderex.rtx.groovy;

import com.cyderex.commons.transform.ConvertException;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.xml.XMLUtils;

import groovy.lang.GroovyObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

@SuppressWarnings("rawtypes")
public class RuntimeGroovyParameterAdapter implements IGroovyParameterAdapter {
    /**
     * Unmodifiable lookup from a type name without the array suffix to its scalar IType, shared by
     * getTypes and getType.
     */
    private Map types;
    
    
    public RuntimeGroovyParameterAdapter(RTXManager rtx) {
        IType blobType, booleanType, dateType, documentType, 
              decimalType, elementType, floatType, integerType, 
              stringType, timeType, timestampType; 
        
        // The helper constructors declare ClassNotFoundException, so construction is wrapped and
        // rethrow passes that exception on unchecked, which keeps this constructor free of a
        // throws clause.
        try {
            blobType = new BlobType("Binary object or file.", rtx);
            booleanType = new DefaultType(Boolean.class, "Boolean true/false value.", rtx);
            dateType = new DefaultType(java.sql.Date.class, 
                    "Standard Date value that gets recognized by databases as a DATE.", 
                    rtx);
            documentType = new DocumentType("A full XML document.", rtx);
            decimalType = new DefaultType(java.math.BigDecimal.class, "Arbitrary precision signed number.", rtx);
            elementType = new ElementType("An XML DOM element.", rtx);
            floatType = new DefaultType(Double.class, "Floating point number.", rtx);
            integerType = new DefaultType(Integer.class, "Integer number.", rtx);
            stringType = new StringType("Character string.", rtx);
            timeType = new DefaultType(java.sql.Time.class, 
                    "Standard Date value that gets recognized by databases as a TIME.", 
                    rtx);
            timestampType = new DefaultType(java.sql.Timestamp.class, 
                    "Standard Date value that gets recognized by databases as a TIMESTAMP.", 
                    rtx);
        } catch (ClassNotFoundException ex) {
            throw rethrow(ex);
        }
        
        Map types = new HashMap(); 
        // Several names map to the same instance: "int" and "Integer" both yield the Integer
        // converter, so "int[]" and "Integer[]" also resolve to one shared array type.
        types.put("RTXBLOBData", blobType);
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
        
        // Wrapped as unmodifiable so callers of getTypes cannot add or replace converters.
        this.types = MapUtils.unmodifiableMap(types);
    }

    @SuppressWarnings("unchecked")
    public Map getTypes() {
        return types; 
    }

    /**
     * Example: "Date[]" is cut to "Date", which finds the java.sql.Date converter, and its array
     * type, with Java type java.sql.Date[], is returned. Null and unknown names give null. Only
     * one trailing "[]" is removed, so "int[][]" looks up "int[]", which is not registered, and
     * the result is null.
     */
    public IType getType(String typeName) {
        if (typeName == null)
            return null;
        boolean array = false;
        if (typeName.endsWith("[]")) {
            array = true;
            typeName = StringUtils.substringBeforeLast(typeName, "[]");
        }
        IType result = (IType) types.get(typeName);
        if (result == null)
            return null;
        if (array)
            result = result.getArrayType();
        return result;
    }

    /**
     * A null name or script makes this a no-op, but a null value is still set on the script as a
     * property.
     */
    public void setInput(String name, Object value, GroovyObject script) {
        if (name == null || script == null)
            return; 
        script.setProperty(name, value);
    }

    /**
     * Outputs are looked up by name in the Map the script returned. A null name, a null or non-Map
     * return value, or a missing key all give null.
     */
    public Object getOutput(String name, Object returnValue, GroovyObject script) {
        if (name == null || returnValue == null)
            return null;
        if (!(returnValue instanceof Map))
            // Script did not return a variable map.
            return null;
        @SuppressWarnings("unchecked")
        Object result = ((Map) returnValue).get(name); 
        return result;
    }

    /**
     * Hands back the script's returned Map itself, without copying, so changes made by the caller
     * affect that same map.
     */
    public Map getOutputs(Object returnValue, GroovyObject script) {
        if (!(returnValue instanceof Map))
            // Script did not return a variable map.
            return null;
        @SuppressWarnings("unchecked")
        Map result = (Map) returnValue; 
        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Holds the resolved dom4j Document class for every DocumentType instance and is filled on
     * first use.
     */
    static Class cachedDocumentClass;
    private static class DocumentType extends DefaultType {
        public DocumentType(String description, RTXManager rtx) throws ClassNotFoundException {
            super(loadDocumentClass(), description, rtx);
        }

        /**
         * Resolves the class by name once and stores it in the static field. A failed lookup
         * surfaces as NoClassDefFoundError rather than the checked exception.
         */
        private static Class loadDocumentClass() {
            Class doccls = cachedDocumentClass;
            if(doccls==null) {
                try {
                    doccls= Class.forName("org.dom4j.Document");
                } catch (ClassNotFoundException exception) {
                    NoClassDefFoundError ncdfe = new NoClassDefFoundError(exception.getMessage());
                    throw ncdfe;
                }
                cachedDocumentClass = doccls;
            }
            return doccls;
        }

        /**
         * Returns a Document unchanged, wraps an Element in a new Document, or parses a String as
         * XML. Any other input raises IllegalArgumentException, which ScalarType.convertTo turns
         * into a ConvertException.
         */
        protected Object doConvert(Object value) throws RuntimeException {
            if (value instanceof Document)
                return value;
            if (value instanceof Element) {
                Document result = DocumentHelper.createDocument();
                Element element = (Element) value;
                // dom4j rejects adding a node that already has a parent or document, so an
                // attached element is copied first. A detached element is adopted directly, so the
                // caller's own element becomes the new root.
                if (element.getParent() != null || element.getDocument() != null)
                    element = element.createCopy();
                result.setRootElement(element);
                return result;
            }
            if (value instanceof String) {
                try {
                    return XMLUtils.parse((String) value);
                } catch (DocumentException ex) {
                    throw new RuntimeException("Error parsing XML string", ex);
                }
            }
            throw new IllegalArgumentException("Conversion not possible");
        }
    }


    /**
     * Holds the resolved dom4j Element class for every ElementType instance and is filled on first
     * use.
     */
    static Class cachedElementClass;
    private static class ElementType extends DefaultType {
        public ElementType(String description, RTXManager rtx) throws ClassNotFoundException {
            super(loadElementClass(), description, rtx);
        }

        private static Class loadElementClass() {
            Class cls = cachedElementClass;
            if(cls==null) {
                try {
                    cls= Class.forName("org.dom4j.Element");
                } catch (ClassNotFoundException exception) {
                    NoClassDefFoundError ncdfe = new NoClassDefFoundError(exception.getMessage());
                    throw ncdfe;
                }
                cachedElementClass = cls;
            }
            return cls;
        }

        /**
         * Returns an Element itself, the root of a Document, or the root of a parsed XML String. A
         * root taken this way stays attached to its document.
         */
        protected Object doConvert(Object value) throws RuntimeException {
            if (value instanceof Element)
                return value;
            if (value instanceof Document)
                return ((Document) value).getRootElement();
            if (value instanceof String) {
                try {
                    Document doc = XMLUtils.parse((String) value);
                    return doc.getRootElement();
                } catch (DocumentException ex) {
                    throw new RuntimeException("Error parsing XML string", ex);
                }
            }
            throw new IllegalArgumentException("Conversion not possible");
        }
    }


    /**
     * Holds the resolved BLOB data class for every BlobType instance and is filled on first use.
     */
    static Class cachedBlobClass;
    private static class BlobType extends DefaultType {
        public BlobType(String description, RTXManager rtx) throws ClassNotFoundException {
            super(loadBlobClass(), description, rtx);
        }

        private static Class loadBlobClass() {
            Class blobcls= cachedBlobClass;
            if(blobcls==null) {
                try {
                    blobcls= Class.forName("com.cyderex.rtx.RTXBLOBData");
                } catch (ClassNotFoundException exception) {
                    NoClassDefFoundError ncdfe = new NoClassDefFoundError(exception.getMessage());
                    throw ncdfe;
                }
                cachedBlobClass = blobcls;
            }
            return blobcls;
        }

        /**
         * Every input, whatever its kind, goes to BLOBHelper together with the manager. Its
         * RTXException is wrapped unchecked so that convertTo reports it as a ConvertException.
         */
        protected Object doConvert(Object value) throws RuntimeException {
            try {
                return BLOBHelper.getRTXBLOBData(value, rtx);
            } catch (RTXException ex) {
                throw new RuntimeException("Error creating BLOB descriptor", ex);
            }
        }
    }


    static Class cachedStringClass;
    private static class StringType extends DefaultType {
        public StringType(String description, RTXManager rtx) throws ClassNotFoundException {
            super(loadStringClass(), description, rtx);
        }

        private static Class loadStringClass() {
            Class strcls= cachedStringClass;
            if(strcls==null) {
                try {
                    strcls= Class.forName("java.lang.String");
                } catch (ClassNotFoundException exception) {
                    NoClassDefFoundError ncdfe = new NoClassDefFoundError(exception.getMessage());
                    throw ncdfe;
                }
                cachedStringClass = strcls;
            }
            return strcls;
        }

        /**
         * dom4j nodes become their XML text, so an element <a>1</a> yields "<a>1</a>". Every other
         * value uses the default string-based conversion.
         */
        protected Object doConvert(Object value) throws RuntimeException {
            if (value instanceof Node)
                return ((Node) value).asXML();
            return super.doConvert(value);
        }
    }


    /**
     * Base for every named converter here. It holds the manager, which BlobType uses, and the
     * description reported for the type and its array form.
     */
    private static class DefaultType extends ScalarType {
        protected RTXManager rtx;
        private String description;
        
        public DefaultType(Class scalarType, String description, RTXManager rtx) {
            super(scalarType);
            this.rtx = rtx;
            this.description = description;
        }
        
        public String getDescription() {
            return description; 
        }

        /**
         * Converts by going through a string: BeanHelper.asString first, then commons-beanutils
         * ConvertUtils to the target class. For the Double type, for example, a value whose string
         * form is "2.5" becomes 2.5.
         */
        protected Object doConvert(Object value) throws RuntimeException {
            String strval = BeanHelper.asString(value);
            return ConvertUtils.convert(strval, getJavaType());
        }
    }


    /**
     * Array form of a scalar type. Each instance is created by exactly one ScalarType, and it
     * borrows that scalar's doConvert for every element and its description.
     */
    private static final class ArrayType implements IType {
        private final Class targetClass;
        private final ScalarType componentType; 
        
        protected ArrayType(ScalarType componentType) {
            this.componentType = componentType;
            // Derives the array class from an empty instance, so the component java.sql.Date gives
            // java.sql.Date[].
            this.targetClass = java.lang.reflect.Array.newInstance(
                    componentType.targetClass, 0).getClass();
        }
        
        public final boolean isArray() {
            return true;
        }

        /**
         * There is no array form of an array type, so arrays never nest.
         */
        public final IType getArrayType() {
            return null;
        }

        public String getDescription() {
            return componentType.getDescription(); 
        }

        public final Class getJavaType() {
            return targetClass;
        }

        /**
         * Null stays null. Arrays are converted index by index and collections in iteration order,
         * and any other single value becomes a one-element array. For example, the String "<a/>"
         * for the Document type gives a Document[] of length one.
         */
        public Object convertTo(Object value) throws ConvertException {
            if (value == null) 
                return null;
            try {
                if (value instanceof Object[] || value.getClass().isArray()) {
                    int len = BeanHelper.getLengthAsArray(value);
                    Object result[] = (Object[]) java.lang.reflect.Array.newInstance(
                                              componentType.targetClass, len);
                    for (int i=0; i < result.length; i++) {
                        Object srcItem = java.lang.reflect.Array.get(value, i);
                        // Elements go straight to doConvert, so a nested array or collection
                        // inside an element is not unwrapped the way ScalarType.convertTo would
                        // unwrap it.
                        Object targetItem = componentType.doConvert(srcItem);
                        java.lang.reflect.Array.set(result, i, targetItem);
                    }
                    return result;
                }
                if (value instanceof Collection) {
                    int len = ((Collection) value).size();
                    List result = new ArrayList(len);
                    Iterator i = ((Collection) value).iterator(); 
                    while (i.hasNext()) {
                        Object srcItem = i.next();
                        Object targetItem = componentType.doConvert(srcItem);
                        result.add(targetItem);
                    }
                    // Passing a presized array of the component class to toArray keeps the runtime
                    // type, giving for example Element[] rather than Object[].
                    return result.toArray
                               ((Object[]) java.lang.reflect.Array.newInstance(
                                  componentType.targetClass, len));
                }
                Object result[] = 
                    (Object[]) java.lang.reflect.Array.newInstance(
                           componentType.targetClass, 1);
                Object targetItem = componentType.doConvert(value);
                java.lang.reflect.Array.set(result, 0, targetItem);
                return result;
            } catch (RuntimeException ex) {
                throw new ConvertException(
                    new StringBuffer("Cannot convert value ").
                    append(value instanceof Object[] ? 
                                 ArrayUtils.toString(value) : 
                                 ObjectUtils.toString(value)).
                    append(" of type ").append(value.getClass().getName()).
                    append(" to array of ").
                    append(componentType.targetClass.getName()).toString(), 
                    ex);
            }
        }
    }
    
    
    /**
     * Shared single-value behaviour, where subclasses supply only doConvert.
     */
    private static abstract class ScalarType implements IType {
        private final Class targetClass;
        private final ArrayType arrayType;
        
        protected ScalarType(Class targetClass) {
            this.targetClass = targetClass;
            // targetClass must be assigned before this line, because the ArrayType constructor
            // reads it. Building the array type once means getArrayType returns the same instance
            // on every call.
            this.arrayType = new ArrayType(this);
        }
        
        public final boolean isArray() {
            return false;
        }

        public final IType getArrayType() {
            return arrayType;
        }

        public final Class getJavaType() {
            return targetClass;
        }

        /**
         * Unwraps containers of size one: a one-item array or collection converts its only item,
         * an empty one gives null, and two or more items fail. For example, ["a","b"] converted to
         * String raises ConvertException.
         */
        public final Object convertTo(Object value) throws ConvertException {
            if (value == null) 
                return null;
            try {
                if (value instanceof Object[] || value.getClass().isArray()) {
                    int len = BeanHelper.getLengthAsArray(value);
                    if (len == 1) 
                        return doConvert(java.lang.reflect.Array.get(value, 0));
                    else if (len == 0)
                        return null;
                    else throw new IllegalArgumentException("Array is longer than 1");
                } else if (value instanceof Collection) {
                    int len = ((Collection) value).size();
                    if (len == 1) 
                        return doConvert(((Collection) value).iterator().next());
                    else if (len == 0)
                        return null;
                    else throw new IllegalArgumentException("Collection contains more than 1 item");
                }
                return doConvert(value);
            } catch (RuntimeException ex) {
                throw new ConvertException(
                    new StringBuffer("Cannot convert value ").
                    append(value instanceof Object[] ? 
                               ArrayUtils.toString(value) : 
                               ObjectUtils.toString(value)).
                    append(" of type ").append(value.getClass().getName()).
                    append(" to scalar ").append(targetClass.getName()).toString(), 
                    ex);
            }
        }
        
        /**
         * Receives a single item, which can be null when it comes from inside an array or
         * collection. Failures are signalled with a RuntimeException, which convertTo wraps.
         */
        protected abstract Object doConvert(Object value);
    }
}
