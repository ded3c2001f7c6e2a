// Stand-in for the platform's SDK marker: flags a type as public SDK; it has no effect.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
public @interface SdkPublic {
}
