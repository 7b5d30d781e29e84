/*
 * Creates an instance of T for deserialization to fill.
 */
package studio.zaldelio.vserversigns.libs.gson.internal;

public interface ObjectConstructor<T> {
    T construct();
}
