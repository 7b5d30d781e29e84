/*
 * Group of signs keyed by a lower-cased name; the volatile maintenance flag can be switched at
 * runtime, and the change is visible to readers on other threads.
 */
package studio.zaldelio.vserversigns.model;

import java.util.Locale;

/** Named sign group with a mutable maintenance flag. */
public final class SignGroup {

    private final String name;
    private volatile boolean maintenance;

    public SignGroup(String name, boolean maintenance) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.maintenance = maintenance;
    }

    public String name() {
        return name;
    }

    public boolean maintenance() {
        return maintenance;
    }

    public void maintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }
}
