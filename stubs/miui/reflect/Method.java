/*
 * Stand-in for the platform framework's miui.reflect.Method (not served by any registry): a method
 * found by name and JNI signature, e.g. "([J)V", over java.lang.reflect.
 */
package miui.reflect;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public final class Method {

    private final String mName;
    private final java.lang.reflect.Method mMethod;

    private Method(String name, java.lang.reflect.Method method) {
        mName = name;
        mMethod = method;
    }

    /**
     * Never throws: a method that the class lacks makes invoke() throw instead.
     */
    public static Method of(Class<?> clazz, String name, String signature) {
        java.lang.reflect.Method m = null;
        try {
            // getDeclaredMethod looks only at clazz's own methods, so an inherited one is not
            // found and mMethod stays null.
            m = clazz.getDeclaredMethod(name, parseParameters(clazz.getClassLoader(), signature));
            m.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // left null
        }
        return new Method(name, m);
    }

    public Object invoke(Class<?> clazz, Object receiver, Object... args) {
        if (mMethod == null) {
            throw new IllegalStateException("no method " + mName + " in " + clazz);
        }
        try {
            return mMethod.invoke(receiver, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unlike java.lang.reflect.Method.invoke, no checked exception leaves here: a throw
            // inside the called method comes out as IllegalStateException with that throwable as
            // its cause.
            throw new IllegalStateException(e.getCause());
        }
    }

    private static Class<?>[] parseParameters(ClassLoader loader, String signature)
            throws ClassNotFoundException {
        List<Class<?>> types = new ArrayList<Class<?>>();
        int i = signature.indexOf('(') + 1;
        int end = signature.indexOf(')');
        while (i < end) {
            int start = i;
            while (signature.charAt(i) == '[') {
                i++;
            }
            if (signature.charAt(i) == 'L') {
                i = signature.indexOf(';', i);
            }
            i++;
            String desc = signature.substring(start, i);
            types.add(toClass(loader, desc));
        }
        return types.toArray(new Class<?>[types.size()]);
    }

    private static Class<?> toClass(ClassLoader loader, String desc) throws ClassNotFoundException {
        switch (desc.charAt(0)) {
            case 'Z': return boolean.class;
            case 'B': return byte.class;
            case 'C': return char.class;
            case 'S': return short.class;
            case 'I': return int.class;
            case 'J': return long.class;
            case 'F': return float.class;
            case 'D': return double.class;
            case 'L': return Class.forName(desc.substring(1, desc.length() - 1).replace('/', '.'), false, loader);
            default: return Class.forName(desc.replace('/', '.'), false, loader);
        }
    }
}
