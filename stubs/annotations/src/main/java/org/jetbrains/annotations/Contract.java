// Stand-in for the annotations module (see module-info.java).
package org.jetbrains.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a method's result depends on its arguments, e.g. {@code "_, !null -> !null"}.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Contract {
  /**
   * The published Contract also has a pure element, absent here.
   */
  String value() default "";
}
