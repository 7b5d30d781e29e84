/*
 * Holds the library version string; the private constructor prevents any instances.
 */
package studio.zaldelio.vserversigns.libs.gson.internal;

@SuppressWarnings("SameNameButDifferent")
public final class GsonBuildConfig {

    public static final String VERSION = "2.13.1";
    private GsonBuildConfig() {}
}
