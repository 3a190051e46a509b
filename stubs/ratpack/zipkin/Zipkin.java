// Stand-in for the Ratpack Zipkin module's binding annotation; no registry here serves it.
package ratpack.zipkin;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface Zipkin {
}
