/*
 * Named server pool; the constructor copies the target list into an unmodifiable list.
 */
package studio.zaldelio.vserversigns.model;

import java.util.List;

public record ServerPool(
        String name,
        PoolStrategy strategy,
        List<ServerTarget> targets,
        ServerTarget fallback) {

    public ServerPool {
        targets = List.copyOf(targets);
    }
}
