/*
 * Wraps common reflection lookups so that failures become a logged error and a null or empty
 * result instead of an exception. Each lookup accepts the null a previous failed step returned, so
 * findClass, findMethod and safeInvoke can be chained and a missing class or method simply ends in
 * a null result.
 */
package com.cyderex.rtx.debug;

import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class providing a set of utilities designed to try reflecting basic
 * objects. Exception are hidden to the caller. Check logs if something does not
 * work fine.
 */
final class Reflections {

    private static final Log LOG = LogFactory.getLog(Reflections.class);

    private Reflections() {
    }

    // Instance reflectors

    static Class findClass(String name) {
        // Catching Throwable also covers linkage and initialization errors raised while loading
        // the class, not only ClassNotFoundException.
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            LOG.error("Error reflecting class " + name, e);
            return null;
        }
    }

    static Method findMethod(Class clazz, String name, Class[] parameterTypes) {
        if (clazz != null) {
            try {
                // getMethod finds only public methods, including inherited ones.
                return clazz.getMethod(name, parameterTypes);
            } catch (Throwable e) {
                LOG.error("Error reflecting method " + clazz.getName() + "#"
                    + name + "(" + Arrays.asList(parameterTypes).toString()
                    + ")", e);
                return null;
            }
        } else {
            return null;
        }
    }

    // Invocations

    static Object safeInvoke(Method method, Object target, Object[] parameters) {
        if (method != null) {
            try {
                // A null return is ambiguous: it may be the method's own result, a void method, or
                // a logged failure.
                return method.invoke(target, parameters);
            } catch (Exception e) {
                LOG.error("Error invoking method " + method, e);
                return null;
            }
        } else {
            return null;
        }
    }

    // Matchers

    static boolean methodMatches(Method target, Method method) {
        // True when both share name and parameter types and method's declaring class is the same
        // as, or a supertype of, target's, so an override in a subclass matches the method it
        // overrides.
        return target != null && method != null
            && method.getName().equals(target.getName())
            && Arrays.equals(
                method.getParameterTypes(), target.getParameterTypes())
            && method.getDeclaringClass().isAssignableFrom(
                target.getDeclaringClass());
    }

    static boolean methodMatches(Method target, Method[] methods) {
        if (target == null || methods == null) {
            return false;
        }
        for (int i = 0; i < methods.length; i++) {
            if (methodMatches(target, methods[i])) {
                return true;
            }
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
     * Collects values of public static final fields declared directly on clazz whose type equals
     * fieldType exactly (defaulting to clazz) and whose name fully matches the optional regex; for
     * LocationStep with no other arguments this yields its six constants, while the private
     * serialVersionUID is excluded.
     */
    static List getConstantFieldValues(Class clazz, Class fieldType, String namePattern) {
        if (clazz != null) {
            // An invalid pattern throws here, outside the try, so the exception reaches the
            // caller.
            Pattern pattern =
                namePattern != null ? Pattern.compile(namePattern) : null;
            if (fieldType == null) {
                fieldType = clazz;
            }
            List values = new ArrayList();
            Field[] fields = clazz.getDeclaredFields();
            int modifiers = Modifier.PUBLIC | Modifier.FINAL | Modifier.STATIC;
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                if (f.getType() == fieldType
                    && (f.getModifiers() & modifiers) == modifiers
                    && (pattern == null || pattern.matcher(f.getName()).matches())) {
                    try {
                        values.add(f.get(null));
                    } catch (Exception e) {
                        // Fields that cannot be read are skipped
                    }
                }
            }
            return values;
        } else {
            return Collections.EMPTY_LIST;
        }
    }

}
