/*
 * A type adapter that exposes the delegate adapter it uses when serializing values.
 */
package studio.zaldelio.vserversigns.libs.gson.internal.bind;

import studio.zaldelio.vserversigns.libs.gson.TypeAdapter;

public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {

    public abstract TypeAdapter<T> getSerializationDelegate();
}
