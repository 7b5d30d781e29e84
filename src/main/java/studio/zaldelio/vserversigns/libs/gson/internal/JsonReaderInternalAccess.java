/*
 * Hook that lets internal code make a JsonReader read the pending property name as a value. The
 * hook is shared through the volatile INSTANCE field.
 */
package studio.zaldelio.vserversigns.libs.gson.internal;

import java.io.IOException;

import studio.zaldelio.vserversigns.libs.gson.stream.JsonReader;

public abstract class JsonReaderInternalAccess {

    public static volatile JsonReaderInternalAccess INSTANCE;

    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
