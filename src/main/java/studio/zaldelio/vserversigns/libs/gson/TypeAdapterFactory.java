/*
 * Builds a TypeAdapter for a requested type, or returns null when it does not handle it.
 */
package studio.zaldelio.vserversigns.libs.gson;

import studio.zaldelio.vserversigns.libs.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
