/*
 * Supplies a new instance of the requested type for deserialization.
 */
package studio.zaldelio.vserversigns.libs.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
    T createInstance(Type type);
}
