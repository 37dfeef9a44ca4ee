/* Stand-in of the host platform: marks a method that the gateway serves as a POST endpoint. */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiPostMapping {
    String value();

    String desc() default "";

    /** 请求体中与各参数对应的键；为空时取参数名 */
    String[] methodParamNames() default {};
}
