/*
 * Runtime field annotation giving the bundle key and the no-argument method whose String result
 * BundleFiller stores.
 */
package com.pelmelin.support.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface BundleField {
    String key();
    String methodName() default "toString";
}
