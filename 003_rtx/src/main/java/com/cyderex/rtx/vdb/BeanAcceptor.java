/*
 * Defines row filters that test one named bean property against a filter value, which may be a
 * single object or an Object[] of alternatives. The ordering acceptors (Eq, Neq, Lt, Lteq, Gt,
 * Gteq) delegate to BeanAndValueComparator and only decide which comparison sign passes. The other
 * acceptors read the property directly with PropertyUtils. They return false when it cannot be
 * read, and the null/empty checks ignore the value argument altogether. Nested classes of an
 * interface are implicitly public and static, so they are created without an outer instance.
 */
package com.cyderex.rtx.vdb;

import org.apache.commons.beanutils.PropertyUtils;

public interface BeanAcceptor {
    
    /**
     * andValues chooses whether every element of an array value must match (true) or just one
     * (false). Some implementations ignore it.
     */
    public boolean accept(Object bean, Object value, boolean andValues);
    
    /**
     * Holds the array and AND/OR handling for comparator-based acceptors, so subclasses supply
     * only acceptComparatorResult. Exceptions thrown by the comparator, such as a failed type
     * conversion, are not caught here and reach the caller.
     */
    public static abstract class AbstractAcceptor implements BeanAcceptor {
        protected BeanAndValueComparator comparator;
        
        public AbstractAcceptor(String property, String type, boolean ignoreCase) {
            this.comparator = new BeanAndValueComparator(property, type, ignoreCase);
        }
        public boolean accept(Object bean, Object value, boolean andValues) {
            // A null filter value never matches, even for Neq.
            if(value == null) {
                return false;
            }
            
            if(value instanceof Object[]) {
                Object values[] = (Object[]) value;
                // With AND, every element must pass. An empty array returns false because accepted
                // is only set once an element passes.
                if (andValues) {
                    boolean accepted = false;
                    for(int i = 0; i < values.length; i++) {
                        if (!acceptComparatorResult(comparator.compare(bean, values[i]))) {
                            return false;
                        } else {
                            accepted = true;
                        }
                    }
                    return accepted;
                } else {
                    // With OR, the first passing element decides, and an empty array gives false.
                    for(int i = 0; i < values.length; i++) {
                        if(acceptComparatorResult(comparator.compare(bean, values[i]))) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            
            // The bean property is the left operand. For Lt with type "integer" and value "10", a
            // bean property of 5 compares 5 to 10, gives a negative result and is accepted.
            return acceptComparatorResult(comparator.compare(bean, value));
        }
        
        /**
         * Receives compare(bean, value): negative means the property sorts before the value, zero
         * equal, positive after.
         */
        public abstract boolean acceptComparatorResult(int comparatorResult);
    }

    /**
     * With ignoreCase, only string-converted values are compared case-insensitively.
     */
    public class Eq extends AbstractAcceptor {
        public Eq(String property, String type, boolean ignoreCase) {
            super(property, type, ignoreCase);
        }
        public boolean acceptComparatorResult(int comparatorResult) {
            return comparatorResult == 0;
        }
    }

    /**
     * Because a null bean property compares as greater than any non-null value, Neq accepts beans
     * whose property is null.
     */
    public class Neq extends AbstractAcceptor {
        public Neq(String property, String type, boolean ignoreCase) {
            super(property, type, ignoreCase);
        }
        public boolean acceptComparatorResult(int comparatorResult) {
            return comparatorResult != 0;
        }
    }
    
    /**
     * The ordering acceptors always compare case-sensitively.
     */
    public class Lt extends AbstractAcceptor {
        public Lt(String property, String type) {
            super(property, type, false);
        }
        public boolean acceptComparatorResult(int comparatorResult) {
            return comparatorResult < 0;
        }
    }

    public class Lteq extends AbstractAcceptor {
        public Lteq(String property, String type) {
            super(property, type, false);
        }
        public boolean acceptComparatorResult(int comparatorResult) {
            return comparatorResult <= 0;
        }
    }

    /**
     * A null bean property compares as 1 against a non-null value, so Gt and Gteq accept it.
     */
    public class Gt extends AbstractAcceptor {
        public Gt(String property, String type) {
            super(property, type, false);
        }
        public boolean acceptComparatorResult(int comparatorResult) {
            return comparatorResult > 0;
        }
    }
    
    public class Gteq extends AbstractAcceptor {
        public Gteq(String property, String type) {
            super(property, type, false);
        }
        public boolean acceptComparatorResult(int comparatorResult) {
            return comparatorResult >= 0;
        }
    }
    
    /**
     * Matches a null property or an empty String. Only a String equals "", so other types are
     * empty only when null.
     */
    public class IsEmpty implements BeanAcceptor {
        private String property;
        public IsEmpty(String property) {
            this.property = property;
        }
        public boolean accept(Object bean, Object value, boolean andValues) {
            try {
                Object propValue = PropertyUtils.getProperty(bean, property);
                return propValue == null || "".equals(propValue);
            } catch (Throwable t) {
                return false;
            }
        }
    }

    public class IsNotEmpty implements BeanAcceptor {
        private String property;
        public IsNotEmpty(String property) {
            this.property = property;
        }
        public boolean accept(Object bean, Object value, boolean andValues) {
            try {
                Object propValue = PropertyUtils.getProperty(bean, property);
                return propValue != null && !"".equals(propValue);
            } catch (Throwable t) {
                return false;
            }
        }
    }
    
    /**
     * Ignores value and andValues and tests only whether the property is null.
     */
    public class IsNull implements BeanAcceptor {
        private String property;
        public IsNull(String property) {
            this.property = property;
        }
        public boolean accept(Object bean, Object value, boolean andValues) {
            try {
                Object propValue = PropertyUtils.getProperty(bean, property);
                return propValue == null;
            } catch (Throwable t) {
                return false;
            }
        }
    }

    public class IsNotNull implements BeanAcceptor {
        private String property;
        public IsNotNull(String property) {
            this.property = property;
        }
        public boolean accept(Object bean, Object value, boolean andValues) {
            try {
                Object propValue = PropertyUtils.getProperty(bean, property);
                return propValue != null;
            } catch (Throwable t) {
                return false;
            }
        }
    }
    
    /**
     * Compares the property's toString form as a prefix. Array values are always ORed, whatever
     * andValues says, and null elements are skipped.
     */
    public class BeginsWith implements BeanAcceptor {
        private String property;
        private boolean ignoreCase;
        
        public BeginsWith(String property, boolean ignoreCase) {
            this.property = property;
            this.ignoreCase = ignoreCase;
        }

        public boolean accept(Object bean, Object value, boolean andValues) {
            try {
                Object beanValue = PropertyUtils.getProperty(bean, property);
                // A null property never matches, so checking the bean before the value does not
                // change the outcome.
                if(beanValue == null) {
                    return false;
                }
                String beanValueString = beanValue.toString();
                
                if(value == null) {
                    return false;
                }
                if(value instanceof Object[]) {
                    Object values[] = (Object[]) value;
                    for(int i = 0; i < values.length; i++) {
                        if(values[i] == null) {
                            continue;
                        }
                        // For a property "Smith" and values ["Jo", "Sm"], the second element
                        // matches and the bean is accepted.
                        if(startsWith(beanValueString, values[i].toString())) {
                            return true;
                        }
                    }
                    return false;
                }
                
                return startsWith(beanValueString, value.toString());
            }
            catch (Throwable t) {
                return false;
            }
        }
        
        private boolean startsWith(String s1, String s2) {
            if(ignoreCase) {
                // Case-insensitive matching upper-cases both strings with the default locale
                // before testing.
                return s1.toUpperCase().startsWith(s2.toUpperCase());
            }
            return s1.startsWith(s2);
        }
    }

    /**
     * Suffix match on the property's toString form. Unlike BeginsWith, it honours andValues for
     * array values.
     */
    public class EndsWith implements BeanAcceptor {
        private String property;
        private boolean ignoreCase;
        
        public EndsWith(String property, boolean ignoreCase) {
            this.property = property;
            this.ignoreCase = ignoreCase;
        }

        public boolean accept(Object bean, Object value, boolean andValues) {
            try {
                Object beanValue = PropertyUtils.getProperty(bean, property);
                if(beanValue == null) {
                    return false;
                }
                String beanValueString = beanValue.toString();
                
                if(value == null) {
                    return false;
                }
                if(value instanceof Object[]) {
                    Object values[] = (Object[]) value;
                    if (andValues) {
                        boolean accepted = false;
                        for(int i = 0; i < values.length; i++) {
                            // Under AND, a null element rejects the bean outright, while under OR
                            // it is skipped. For "report.pdf" with ["pdf", ".pdf"], AND accepts,
                            // but ["pdf", null] rejects.
                            if(values[i] == null || !endsWith(beanValueString, values[i].toString())) {
                                return false;
                            } else {
                                accepted = true;
                            }
                        }
                        // An empty array under AND gives false.
                        return accepted;
                    } else {
                        for(int i = 0; i < values.length; i++) {
                            if(values[i] == null) {
                                continue;
                            }
                            if(endsWith(beanValueString, values[i].toString())) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
                
                return endsWith(beanValueString, value.toString());
            }
            catch (Throwable t) {
                return false;
            }
        }

        private boolean endsWith(String s1, String s2) {
            if(ignoreCase) {
                return s1.toUpperCase().endsWith(s2.toUpperCase());
            }
            return s1.endsWith(s2);
        }
    }
    
    /**
     * Substring match on the property's toString form, with the same AND/OR and null-element rules
     * as EndsWith.
     */
    public class Contains implements BeanAcceptor {
        private String property;
        private boolean ignoreCase;
        
        public Contains(String property, boolean ignoreCase) {
            this.property = property;
            this.ignoreCase = ignoreCase;
        }

        public boolean accept(Object bean, Object value, boolean andValues) {
            try {
                Object beanValue = PropertyUtils.getProperty(bean, property);
                if(beanValue == null) {
                    return false;
                }
                String beanValueString = beanValue.toString();
                
                if(value == null) {
                    return false;
                }
                if(value instanceof Object[]) {
                    Object values[] = (Object[]) value;
                    if (andValues) {
                        boolean accepted = false;
                        for(int i = 0; i < values.length; i++) {
                            // For "hello world" with ["lo", "wor"], AND accepts because both
                            // occur. ["lo", "xyz"] fails AND but passes OR.
                            if(values[i] == null || !contains(beanValueString, values[i].toString())) {
                                return false;
                            } else {
                                accepted = true;
                            }
                        }
                        return accepted;
                    } else {
                        for(int i = 0; i < values.length; i++) {
                            if(values[i] == null) {
                                continue;
                            }
                            if(contains(beanValueString, values[i].toString())) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
                
                return contains(beanValueString, value.toString());
            }
            catch (Throwable t) {
                return false;
            }
        }

        /**
         * indexOf returns -1 only when s2 is absent, and an empty s2 matches any string.
         */
        private boolean contains(String s1, String s2) {
            if(ignoreCase) {
                if(s1.toUpperCase().indexOf(s2.toUpperCase()) != -1) {
                    return true;
                }
                return false;
            }
    
            if(s1.indexOf(s2) != -1) {
                return true;
            }
            return false;
        }
    }
}
