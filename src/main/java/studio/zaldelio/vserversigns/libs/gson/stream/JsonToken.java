/*
 * Kinds of token a JSON stream reader can report, including end of document.
 */
package studio.zaldelio.vserversigns.libs.gson.stream;

public enum JsonToken {

    BEGIN_ARRAY,

    END_ARRAY,

    BEGIN_OBJECT,

    END_OBJECT,

    NAME,

    STRING,

    NUMBER,

    BOOLEAN,

    NULL,

    END_DOCUMENT
}
