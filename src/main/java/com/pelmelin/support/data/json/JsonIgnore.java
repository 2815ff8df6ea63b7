/*
 * Runtime field annotation; JsonFiller.fillFromJson leaves fields carrying it untouched.
 */
package com.pelmelin.support.data.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonIgnore {
}
