/*
 * Decides which Number type a JSON number read from the reader becomes.
 */
package studio.zaldelio.vserversigns.libs.gson;

import java.io.IOException;

import studio.zaldelio.vserversigns.libs.gson.stream.JsonReader;

public interface ToNumberStrategy {
    Number readNumber(JsonReader in) throws IOException;
}
