/*
 * Wraps reflection lookups and calls so that failures are logged and turned into null. This lets
 * findClass, findMethod and safeInvoke be chained: a null class gives a null method, and a null
 * method gives a null result. The constant-field helpers collect the values of public static final
 * fields declared on a class. They can filter by exact field type and by a regex on the field
 * name.
 */
package com.cyderex.rtx.debug;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class Reflections {
    private static final Log LOG = LogFactory.getLog(Reflections.class);

    private Reflections() {
    }

    static Class findClass(String name) {
        try {
            // Throwable is caught, so linkage and initializer errors also become a logged null.
            return Class.forName(name);
        } catch (Throwable e) {
            LOG.error("Error reflecting class " + name, e);
            return null;
        }
    }

    static Method findMethod(Class clazz, String name, Class[] parameterTypes) {
        // A null class returns null without logging.
        if (clazz != null) {
            try {
                return clazz.getMethod(name, parameterTypes);
            } catch (Throwable e) {
                LOG.error("Error reflecting method " + clazz.getName() + "#"
                        + name + "(" + Arrays.asList(parameterTypes).toString()
                        + ")", e);
                return null;
            }
        }
        return null;
    }

    static Object safeInvoke(Method method, Object target, Object[] parameters) {
        if (method != null) {
            try {
                // A null result can mean a failure, a void method or a method that returned null,
                // and the caller cannot tell these apart.
                return method.invoke(target, parameters);
            } catch (Exception e) {
                LOG.error("Error invoking method " + method, e);
                return null;
            }
        }
        return null;
    }

    /**
     * True when the names and parameter types are equal and method's declaring class is the same
     * as, or a supertype of, target's. Example: a target declared in ArrayList matches a method
     * declared in List, but not the reverse.
     */
    static boolean methodMatches(Method target, Method method) {
        if (target != null && method != null) {
            if (!method.getName().equals(target.getName())) {
                return false;
            }

            if (!Arrays.equals(method.getParameterTypes(), target
                    .getParameterTypes())) {
                return false;
            }

            if (!method.getDeclaringClass().isAssignableFrom(
                    target.getDeclaringClass())) {
                return false;
            }

            return true;
        }
        return false;
    }

    static boolean methodMatches(Method target, Method[] methods) {
        if (target != null && methods != null) {
            for (int i = 0; i < methods.length; i++) {
                if (methodMatches(target, methods[i]))
                    return true;
            }
            return false;
        }
        return false;
    }

    static List getConstantFieldValues(Class clazz) {
        return getConstantFieldValues(clazz, null, null);
    }

    static List getConstantFieldValues(Class clazz, Class fieldType) {
        return getConstantFieldValues(clazz, fieldType, null);
    }

    /**
     * fieldType defaults to clazz itself, which collects constants of the class's own type. The
     * type test is exact equality, so a field declared as Object that holds a String is skipped
     * when fieldType is String. The pattern must match the whole field name, and inherited fields
     * are not seen.
     */
    static List getConstantFieldValues(Class clazz, Class fieldType,
            String namePattern) {
        if (clazz != null) {
            Pattern pattern = namePattern != null ? Pattern
                    .compile(namePattern) : null;
            if (fieldType == null) {
                fieldType = clazz;
            }
            List values = new ArrayList();
            Field[] fields = clazz.getDeclaredFields();
            // 25 = public static final
            for (int i = 0, modifiers = 25; i < fields.length; i++) {
                Field f = fields[i];
                if (f.getType() == fieldType
                        && (f.getModifiers() & modifiers) == modifiers) {
                    if (pattern != null
                            && !pattern.matcher(f.getName()).matches()) {
                        continue;
                    }
                    try {
                        // A field whose value cannot be read is skipped without logging.
                        values.add(f.get(null));
                    } catch (Exception e) {
                    }
                }
            }
            return values;
        } else {
            // A null class yields the shared immutable empty list.
            return Collections.EMPTY_LIST;
        }
    }
}
