// Stand-in for the uni-app SDK: marks a module method that a page's JavaScript may call.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {

    /**
     * True when the host calls the method on the UI thread; false lets it return a value directly.
     */
    boolean uiThread() default true;
}
