/*
 * Copies an object's annotated fields into an Android Bundle by reflection, with one putString per
 * field marked with BundleField.
 */
package com.pelmelin.support.data;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BundleUtils {
    public static final class BundleFiller {
        // Puts every annotated field into the bundle as the string returned by its configured method.
        public static final void fillBundle(Object obj, Bundle bundle) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                BundleField anno = f.getAnnotation(BundleField.class);
                if (anno != null) {
                    // getDeclaredMethod searches only the field type's own methods, so the named
                    // method, even the default toString, must be declared on that type itself or
                    // NoSuchMethodException is thrown; its result is cast to String.
                    Method method = f.getType().getDeclaredMethod(anno.methodName());
                    String value = (String) method.invoke(f.get(obj));
                    bundle.putString(anno.key(), value);
                }
            }
        }
    }
}
