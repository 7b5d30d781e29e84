/*
 * Maps a Java field to its JSON name; alternate names default to an empty list.
 */
package studio.zaldelio.vserversigns.libs.gson;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public interface FieldNamingStrategy {
    String translateName(Field f);

    default List<String> alternateNames(Field f) {
        return Collections.emptyList();
    }
}
