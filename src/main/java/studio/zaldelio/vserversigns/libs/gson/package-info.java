/**
 * Marks return values of methods in this package as ones callers should use.
 */
@CheckReturnValue
package studio.zaldelio.vserversigns.libs.gson;

import com.google.errorprone.annotations.CheckReturnValue;
