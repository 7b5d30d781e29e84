// Stand-in for Paper's org.bukkit.event.Event: the base of every event PluginManager.callEvent passes on.
package org.bukkit.event;

/**
 * Has no abstract getHandlers(), unlike Bukkit's Event, which every event must implement.
 */
public abstract class Event {
}
