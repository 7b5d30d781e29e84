/*
 * Decides which fields and classes are left out of JSON conversion.
 */
package studio.zaldelio.vserversigns.libs.gson;

public interface ExclusionStrategy {
    boolean shouldSkipField(FieldAttributes field);

    boolean shouldSkipClass(Class<?> clazz);
}
