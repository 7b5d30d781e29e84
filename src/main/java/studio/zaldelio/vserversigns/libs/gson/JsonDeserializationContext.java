/*
 * Lets a custom deserializer hand nested elements back for conversion.
 */
package studio.zaldelio.vserversigns.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
    <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
