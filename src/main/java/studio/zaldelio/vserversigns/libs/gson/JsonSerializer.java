/*
 * Custom conversion of a T value into a JSON element tree.
 */
package studio.zaldelio.vserversigns.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
    JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
