package killer.openapi.core;

import java.lang.annotation.*;

/** Stand-in for the host app's API: names a handler's module (type) or function (method). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PluginMapper {
    String value();
}
