/*
 * Copies JavaBean properties found by Introspector. Each readable source property whose name
 * passes the predicate is matched by name against the target's writable properties. Its value is
 * written only when it fits the setter's parameter type. The Class overloads first create the
 * target with AccessibleHelp.newObject, so the target class needs a no-arg constructor, which may
 * be private. Introspection and reflection failures surface as PRException.
 */
package shz;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.function.Predicate;

public final class ToObject {

    public static <T> T copyProperty(Object source, T target) {
        return copyProperty(source, target, name -> true);
    }

    /**
     * 把源对象的可读属性复制到目标对象同名且类型相容的可写属性，只复制predicate接受的属性名
     */
    public static <T> T copyProperty(Object source, T target, Predicate<String> predicate) {
        try {
            PropertyDescriptor[] targets = Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors();
            for (PropertyDescriptor from : Introspector.getBeanInfo(source.getClass()).getPropertyDescriptors()) {
                Method read = from.getReadMethod();
                // The predicate sees the source property name; a property it rejects, or one
                // without a getter, is never read.
                if (read == null || !predicate.test(from.getName())) continue;
                for (PropertyDescriptor to : targets) {
                    Method write = to.getWriteMethod();
                    // Only the first target property with a setter and the same name is
                    // considered; the loop breaks after it whether or not a value was written.
                    if (write == null || !to.getName().equals(from.getName())) continue;
                    // The getter is called only after a matching setter is found. setAccessible
                    // allows invoking methods of non-public classes.
                    read.setAccessible(true);
                    Object value = read.invoke(source);
                    Class<?> type = write.getParameterTypes()[0];
                    // A null value is skipped for a primitive setter. Otherwise the setter type is
                    // boxed before the instance check: an int getter's boxed Integer fits an
                    // Integer or int setter, but a String value against an int setter checks
                    // against Integer, fails and is skipped.
                    if (value == null ? type.isPrimitive() : !MethodType.methodType(type).wrap().returnType().isInstance(value))
                        break;
                    write.setAccessible(true);
                    write.invoke(target, value);
                    break;
                }
            }
            return target;
        } catch (IntrospectionException | ReflectiveOperationException ex) {
            throw PRException.of(ex);
        }
    }

    public static <T> T copyProperty(Object source, Class<T> cls) {
        return copyProperty(source, AccessibleHelp.newObject(cls));
    }

    public static <T> T copyProperty(Object source, Class<T> cls, Predicate<String> predicate) {
        return copyProperty(source, AccessibleHelp.newObject(cls), predicate);
    }
}
