/*
 * Builds three chest menus for editing signs and handles clicks in them: a paged list of every
 * sign, a detail screen for one sign, and a screen of feature toggles. Each inventory is owned by
 * a MenuHolder that records the menu type, the page and the sign id or ids shown. onClick reads
 * that holder back to interpret the raw slot, so the slot numbers used when building a menu must
 * match those in onClick. Every click or drag into these menus is cancelled so items cannot be
 * taken. Actions go through SignManager, the toggle service or the two callbacks, and then the
 * menu is rebuilt.
 */
package studio.zaldelio.vserversigns.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

import studio.zaldelio.vserversigns.config.FeatureToggleService;
import studio.zaldelio.vserversigns.config.FeatureToggleService.Feature;
import studio.zaldelio.vserversigns.config.MessageService;
import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.model.ServerState;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.network.PoolService;
import studio.zaldelio.vserversigns.sign.SignManager;
import studio.zaldelio.vserversigns.sign.SignRenderer;

public final class AdminMenu implements Listener
{
    /**
     * Five rows of nine. The list inventory has 54 slots, so its last row (slots 45 to 53) is left
     * free for the navigation and action buttons.
     */
    private static final int PAGE_SIZE = 45;

    private final SignManager manager;
    private final SignRenderer renderer;
    private final ProfileService profiles;
    private final PoolService pools;
    private final FeatureToggleService toggles;
    private final MessageService messages;
    /**
     * Read through the supplier on every ui and uiLines call, so each menu build uses whatever
     * settings object the supplier currently returns.
     */
    private final Supplier<PluginSettings> settings;
    /**
     * Callback run by both refresh buttons; applyToggles is run right after a feature is flipped.
     */
    private final Runnable refreshStatuses;
    private final Runnable applyToggles;

    public AdminMenu(SignManager manager, SignRenderer renderer, ProfileService profiles,
        PoolService pools, FeatureToggleService toggles, MessageService messages,
        Supplier<PluginSettings> settings, Runnable refreshStatuses, Runnable applyToggles)
    {
        this.manager = manager;
        this.renderer = renderer;
        this.profiles = profiles;
        this.pools = pools;
        this.toggles = toggles;
        this.messages = messages;
        this.settings = settings;
        this.refreshStatuses = refreshStatuses;
        this.applyToggles = applyToggles;
    }

    public void open(Player player, int page)
    {
        // Sorting by id gives every page a fixed order, so the ids stored in the holder line up
        // with what the player sees.
        List<SignRecord> signs = manager.signs().stream().sorted(Comparator.comparing(SignRecord::id)).toList();
        // Java integer division truncates toward zero, so 0 signs gives (-1)/45 = 0, 45 signs
        // gives 44/45 = 0, and 46 signs gives 45/45 = 1, which is two pages.
        int maximumPage = Math.max(0, (signs.size() - 1) / PAGE_SIZE);
        // Clamping lets onClick pass page - 1 or page + 1 without bounds checks; an out-of-range
        // request just reopens the first or last page.
        int selectedPage = Math.min(maximumPage, Math.max(0, page));
        // The long multiplication matches the long parameter of skip; for example, page index 2
        // skips 90 signs.
        List<String> ids = signs.stream().skip(selectedPage * (long) PAGE_SIZE).limit(PAGE_SIZE).map(SignRecord::id).toList();
        // The holder keeps the exact ids shown, so a later click maps its slot index to an id even
        // if signs were added or removed in the meantime.
        MenuHolder holder = new MenuHolder(MenuType.LIST, selectedPage, null, ids);
        Inventory inventory = Bukkit.createInventory(holder, 54,
            messages.parse(ui("editor.titles.list", "<gradient:#55FFFF:#5555FF><bold>VServerSigns Editor</bold></gradient> <gray>Page <page></gray>"),
                Map.of("page", selectedPage + 1)));
        // The inventory can only be attached after createInventory, which needs the holder first;
        // until this call, getInventory returns null.
        holder.inventory(inventory);
        for (int slot = 0; slot < ids.size(); slot++)
        {
            // A sign that disappears between sorting and this lookup leaves its slot empty, and a
            // click on that slot then finds nothing and does nothing.
            SignRecord sign = manager.sign(ids.get(slot)).orElse(null);
            if (sign != null) inventory.setItem(slot, signItem(sign));
        }
        // The arrows only appear when the neighbouring page exists. onClick still reacts to slots
        // 45 and 53 without them, and the clamping in open turns that into a reopen of the same
        // page.
        if (selectedPage > 0)
            inventory.setItem(45, item(Material.ARROW,
                ui("editor.navigation.previous", "<yellow>Previous page</yellow>"), List.of()));
        inventory.setItem(47, item(Material.COMPARATOR,
            ui("editor.actions.feature-toggles.name", "<gold><bold>Feature toggles</bold></gold>"),
            uiLines("editor.actions.feature-toggles.lore", List.of(
                "<gray>Enable or disable plugin systems live.</gray>",
                "<green>Click to open</green>"))));
        inventory.setItem(49, item(Material.COMPASS,
            ui("editor.actions.refresh-all.name", "<aqua><bold>Refresh statuses</bold></aqua>"),
            uiLines("editor.actions.refresh-all.lore", List.of("<gray>Click to request a live refresh.</gray>"))));
        if (selectedPage < maximumPage)
            inventory.setItem(53, item(Material.ARROW,
                ui("editor.navigation.next", "<yellow>Next page</yellow>"), List.of()));
        player.openInventory(inventory);
    }

    public void openSettings(Player player)
    {
        // The settings menu has no page or signs, so its holder carries an empty id list.
        MenuHolder holder = new MenuHolder(MenuType.SETTINGS, 0, null, List.of());
        Inventory inventory = Bukkit.createInventory(holder, 27,
            messages.parse(ui("editor.titles.features",
                "<gradient:#55FFFF:#5555FF><bold>Feature Toggles</bold></gradient>"), Map.of()));
        holder.inventory(inventory);
        // Slots 10 to 17 must stay in step with the switch in onClick's SETTINGS branch.
        inventory.setItem(10, toggleItem(Feature.QUEUE, "Queue system"));
        inventory.setItem(11, toggleItem(Feature.LOOK_DISPLAY, "Look titles"));
        inventory.setItem(12, toggleItem(Feature.LOCKED_SIGNS, "Personal locked signs"));
        inventory.setItem(13, toggleItem(Feature.ANIMATIONS, "Sign animations"));
        inventory.setItem(14, toggleItem(Feature.PARTICLES, "Look particles"));
        inventory.setItem(15, toggleItem(Feature.SOUNDS, "Click and transfer sounds"));
        inventory.setItem(16, toggleItem(Feature.BACKING_BLOCKS, "Status backing blocks"));
        inventory.setItem(17, toggleItem(Feature.PLACEHOLDER_API, "PlaceholderAPI integration"));
        inventory.setItem(22, item(Material.ARROW,
            ui("editor.navigation.back", "<yellow>Back to all signs</yellow>"), List.of()));
        player.openInventory(inventory);
    }

    public void open(Player player, SignRecord sign)
    {
        // Only the id is stored. onClick looks the sign up again, so actions work on the manager's
        // current record rather than this snapshot.
        MenuHolder holder = new MenuHolder(MenuType.DETAIL, 0, sign.id(), List.of());
        Inventory inventory = Bukkit.createInventory(holder, 27,
            messages.parse(ui("editor.titles.detail", "<gradient:#55FFFF:#5555FF><bold>Edit <id></bold></gradient>"),
                Map.of("id", sign.id())));
        holder.inventory(inventory);
        inventory.setItem(4, signItem(sign));
        // One placeholder map is shared by every button. A null pool or permission is replaced
        // with text because Map.of does not accept null values.
        Map<String, Object> values = Map.of(
            "id", sign.id(),
            "maintenance", sign.maintenance(),
            "profile", sign.profile(),
            "pool", sign.pool() == null ? "none" : sign.pool(),
            "permission", sign.permission() == null ? "profile/default" : sign.permission());
        inventory.setItem(10, item(sign.maintenance() ? Material.REDSTONE_BLOCK : Material.EMERALD_BLOCK,
            ui("editor.detail.maintenance.name", "<yellow><bold>Maintenance</bold></yellow>"),
            uiLines("editor.detail.maintenance.lore", List.of(
                "<gray>Current: <white><maintenance></white></gray>",
                "<green>Click to toggle</green>")), values));
        inventory.setItem(11, item(Material.NAME_TAG,
            ui("editor.detail.profile.name", "<aqua><bold>Profile</bold></aqua>"),
            uiLines("editor.detail.profile.lore", List.of(
                "<gray>Current: <white><profile></white></gray>",
                "<green>Click to cycle</green>")), values));
        inventory.setItem(12, item(Material.ENDER_EYE,
            ui("editor.detail.pool.name", "<light_purple><bold>Smart Pool</bold></light_purple>"),
            uiLines("editor.detail.pool.lore", List.of(
                "<gray>Current: <white><pool></white></gray>",
                "<green>Click to cycle</green>")), values));
        inventory.setItem(13, item(Material.TRIPWIRE_HOOK,
            ui("editor.detail.permission.name", "<gold><bold>Access Permission</bold></gold>"),
            uiLines("editor.detail.permission.lore", List.of(
                "<gray>Current: <white><permission></white></gray>",
                "<gray>Use: /vsign set <id> permission node-or-none</gray>")), values));
        inventory.setItem(14, item(Material.ENDER_PEARL,
            ui("editor.detail.teleport.name", "<green><bold>Teleport to sign</bold></green>"),
            uiLines("editor.detail.teleport.lore", List.of()), values));
        inventory.setItem(15, item(Material.WRITABLE_BOOK,
            ui("editor.detail.advanced.name", "<yellow><bold>Advanced editing</bold></yellow>"),
            uiLines("editor.detail.advanced.lore", List.of(
                "<gray>/vsign set <id> name text</gray>",
                "<gray>/vsign set <id> target mode target</gray>",
                "<gray>/vsign set <id> fallback mode:target-or-none</gray>")), values));
        inventory.setItem(18, item(Material.ARROW,
            ui("editor.navigation.back", "<yellow>Back to all signs</yellow>"), List.of()));
        inventory.setItem(22, item(Material.COMPASS,
            ui("editor.detail.refresh.name", "<aqua>Refresh this sign</aqua>"),
            uiLines("editor.detail.refresh.lore", List.of()), values));
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event)
    {
        // The pattern match limits handling to inventories built by this class and binds the
        // holder for the slot logic below.
        if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder holder)) return;
        // The event is cancelled before any other check, so clicks in the player's own inventory
        // below the menu, such as shift-clicks, are blocked as well.
        event.setCancelled(true);
        // Raw slots at or above the top inventory's size belong to the player's inventory, and
        // negative raw slots are outside the window.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;
        // Permission is checked on every click; without it the click stays cancelled but nothing
        // happens.
        if (!(event.getWhoClicked() instanceof Player player) || !player.hasPermission("vserversigns.edit")) return;
        int slot = event.getRawSlot();
        if (holder.type() == MenuType.SETTINGS)
        {
            if (slot == 22)
            {
                open(player, 0);
                return;
            }
            Feature feature = switch (slot)
            {
                case 10 -> Feature.QUEUE;
                case 11 -> Feature.LOOK_DISPLAY;
                case 12 -> Feature.LOCKED_SIGNS;
                case 13 -> Feature.ANIMATIONS;
                case 14 -> Feature.PARTICLES;
                case 15 -> Feature.SOUNDS;
                case 16 -> Feature.BACKING_BLOCKS;
                case 17 -> Feature.PLACEHOLDER_API;
                default -> null;
            };
            if (feature != null)
            {
                // toggle returns the new state. applyToggles runs before the message, and the menu
                // is reopened so the icon shows the new state.
                boolean enabled = toggles.toggle(feature);
                applyToggles.run();
                messages.send(player, "feature-toggled", Map.of("feature", feature.key(),
                    "state", enabled ? "enabled" : "disabled"));
                openSettings(player);
            }
            return;
        }
        if (holder.type() == MenuType.LIST)
        {
            // For a page showing 3 signs, slot 2 opens the third sign and slot 3 falls through to
            // the button checks.
            if (slot < holder.signIds().size())
                manager.sign(holder.signIds().get(slot)).ifPresent(sign -> open(player, sign));
            else if (slot == 45) open(player, holder.page() - 1);
            else if (slot == 47) openSettings(player);
            else if (slot == 53) open(player, holder.page() + 1);
            else if (slot == 49)
            {
                refreshStatuses.run();
                messages.send(player, "refresh-started");
            }
            return;
        }
        // Only DETAIL menus get here, because the LIST and SETTINGS branches always return.
        SignRecord sign = manager.sign(holder.signId()).orElse(null);
        if (sign == null)
        {
            player.closeInventory();
            messages.send(player, "sign-not-found", Map.of("id", holder.signId()));
            return;
        }
        switch (slot)
        {
            case 10 -> manager.setSignMaintenance(sign.id(), !sign.maintenance());
            // Copied into an ArrayList because cycle sorts its list in place.
            case 11 -> manager.updateProfile(sign.id(), cycle(new ArrayList<>(profiles.names()), sign.profile()));
            case 12 ->
            {
                List<String> options = new ArrayList<>();
                // "none" is one of the options, so cycling can clear the pool. With pools Alpha
                // and beta, the case-insensitive sort gives [Alpha, beta, none], and from none the
                // next option wraps to Alpha.
                options.add("none");
                options.addAll(pools.names().stream().sorted().toList());
                manager.updatePool(sign.id(), cycle(options, sign.pool() == null ? "none" : sign.pool()));
            }
            case 14 ->
            {
                if (sign.location() != null)
                {
                    player.closeInventory();
                    // The location is cloned so the stored one is not moved, and the offsets place
                    // the player on top of the block, centred.
                    player.teleportAsync(sign.location().clone().add(0.5, 1.0, 0.5));
                }
                // Teleport returns early and skips the re-render and reopen below.
                return;
            }
            case 18 ->
            {
                open(player, 0);
                return;
            }
            case 22 -> refreshStatuses.run();
            default ->
            {
                return;
            }
        }
        // Only slots 10, 11, 12 and 22 reach these two lines; every other slot returned above.
        renderer.render(sign);
        open(player, sign);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event)
    {
        // A drag is cancelled only if at least one of its slots lands in the menu; drags entirely
        // within the player's inventory go ahead.
        if (event.getView().getTopInventory().getHolder() instanceof MenuHolder
            && event.getRawSlots().stream().anyMatch(slot -> slot < event.getView().getTopInventory().getSize()))
            event.setCancelled(true);
    }

    private ItemStack signItem(SignRecord sign)
    {
        ServerState state = manager.state(sign);
        // The switch expression covers every ServerState constant, and the result picks the list
        // icon.
        Material material = switch (state)
        {
            case ONLINE -> Material.OAK_SIGN;
            case FULL -> Material.ORANGE_DYE;
            case OFFLINE -> Material.RED_DYE;
            case MAINTENANCE -> Material.YELLOW_DYE;
            case UNKNOWN -> Material.GRAY_DYE;
        };
        ServerStatus status = manager.status(sign);
        return item(material, ui("editor.sign-item.name", "<aqua><bold><id></bold></aqua>"),
            uiLines("editor.sign-item.lore", List.of(
                "<gray>Name: <white><name></white></gray>",
                "<gray>State: <white><state></white></gray>",
                "<gray>Players: <white><online>/<max></white></gray>",
                "<gray>Ping: <white><ping>ms</white></gray>",
                "<gray>Profile: <white><profile></white></gray>",
                "<gray>Pool: <white><pool></white></gray>",
                "",
                "<green>Click to edit</green>")),
            Map.of(
                "id", sign.id(),
                "name", profiles.displayName(sign).replace("<id>", sign.id()),
                "state", state.name(),
                "online", value(status.online()),
                "max", value(status.maximum()),
                "ping", status.latencyMillis() < 0 ? "?" : status.latencyMillis(),
                "profile", sign.profile(),
                "pool", sign.pool() == null ? "none" : sign.pool()));
    }

    private ItemStack item(Material material, String name, List<String> lore)
    {
        return item(material, name, lore, Map.of());
    }

    private ItemStack toggleItem(Feature feature, String name)
    {
        boolean enabled = toggles.enabled(feature);
        // Looks up a per-feature config path built from the feature key, and falls back to the
        // English name the caller passes in.
        String featureName = ui("editor.features." + feature.key(), name);
        // The enabled flag picks the dye colour, the name template and the lore, and each of these
        // can be overridden in config.
        return item(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
            ui(enabled ? "editor.toggle.enabled-name" : "editor.toggle.disabled-name",
                enabled ? "<green><bold><feature></bold></green>" : "<red><bold><feature></bold></red>"),
            uiLines(enabled ? "editor.toggle.enabled-lore" : "editor.toggle.disabled-lore", enabled
                ? List.of("<gray>State: <green>ENABLED</green></gray>", "<yellow>Click to toggle</yellow>")
                : List.of("<gray>State: <red>DISABLED</red></gray>", "<yellow>Click to toggle</yellow>")),
            Map.of("feature", featureName));
    }

    private ItemStack item(Material material, String name, List<String> lore,
        Map<String, ?> placeholders)
    {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // The same placeholder map fills the display name and every lore line.
        meta.displayName(messages.parse(name, placeholders));
        meta.lore(lore.stream().map(line -> messages.parse(line, placeholders)).toList());
        item.setItemMeta(meta);
        return item;
    }

    private String ui(String path, String fallback)
    {
        // Reads the current settings each time, and returns the fallback when the path is not
        // configured.
        return settings.get().interfaceSettings().text(path, fallback);
    }

    private List<String> uiLines(String path, List<String> fallback)
    {
        return settings.get().interfaceSettings().lines(path, fallback);
    }

    private static String cycle(List<String> options, String current)
    {
        // The sort happens in place, so callers must pass a mutable list, and options come out
        // case-insensitively ordered whatever order they were given in.
        options.sort(String.CASE_INSENSITIVE_ORDER);
        // With no options, the current value is kept unchanged.
        if (options.isEmpty()) return current;
        // If current is absent, indexOf gives -1 and (−1 + 1) % size picks the first option. With
        // [a, b, c] and current c: index 2, then 3 % 3 = 0, giving a.
        int index = options.indexOf(current);
        return options.get((index + 1) % options.size());
    }

    private static String value(int value)
    {
        // Negative counts are shown as "?" instead of a number.
        return value < 0 ? "?" : Integer.toString(value);
    }

    private enum MenuType
    {
        LIST,
        DETAIL,
        SETTINGS
    }

    /**
     * Holder that marks an inventory as one of these menus and carries what onClick needs. Every
     * field is final except inventory, which is set once right after creation.
     */
    private static final class MenuHolder implements InventoryHolder
    {
        private final MenuType type;
        private final int page;
        private final String signId;
        private final List<String> signIds;
        private Inventory inventory;

        private MenuHolder(MenuType type, int page, String signId, List<String> signIds)
        {
            this.type = type;
            this.page = page;
            this.signId = signId;
            this.signIds = signIds;
        }

        private MenuType type()
        {
            return type;
        }

        private int page()
        {
            return page;
        }

        private String signId()
        {
            return signId;
        }

        private List<String> signIds()
        {
            return signIds;
        }

        private void inventory(Inventory inventory)
        {
            this.inventory = inventory;
        }

        @Override
        public @NotNull Inventory getInventory()
        {
            // Returns null until inventory(...) has been called; each open method calls it before
            // showing the menu.
            return inventory;
        }
    }
}
