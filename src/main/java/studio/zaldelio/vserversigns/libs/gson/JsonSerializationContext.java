/*
 * Lets a custom serializer convert nested objects, optionally with an explicit type.
 */
package studio.zaldelio.vserversigns.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
    JsonElement serialize(Object src);

    JsonElement serialize(Object src, Type typeOfSrc);
}
