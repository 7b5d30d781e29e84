/*
 * Levels of strictness for JSON parsing, ranging from lenient to fully strict.
 */
package studio.zaldelio.vserversigns.libs.gson;

public enum Strictness {
    LENIENT,

    LEGACY_STRICT,

    STRICT,
}
