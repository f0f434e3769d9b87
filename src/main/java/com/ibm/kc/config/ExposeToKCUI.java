package com.ibm.kc.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks property fields in KCProperties whose values are exposed to KC UI.
 * Properties without @ExposeToKCUI won't be.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface ExposeToKCUI {

}
