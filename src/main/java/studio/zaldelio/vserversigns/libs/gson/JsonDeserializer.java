/*
 * Custom conversion from a JSON element to T, with a context for nested values.
 */
package studio.zaldelio.vserversigns.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
