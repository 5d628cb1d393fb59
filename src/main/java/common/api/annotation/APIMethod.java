package common.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an APIResource method taking (APIRequest, APIResponder) as the handler of the HTTP method
 * named here, such as "GET".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface APIMethod {
    String name();
}
