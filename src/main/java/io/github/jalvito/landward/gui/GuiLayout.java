/*
 * Builds the chest screens players see from template inventories and routes their clicks. open
 * copies a template's items into a new display and moves them through GuiPositions for fixed
 * screens. Entries.show lays out a dynamic list one page at a time. Both record which slot of each
 * display maps to which action code, in maps keyed by the display inventory, so click handling can
 * later ask action and navigation. A title must be registered for the template before either is
 * opened. Remembered page numbers are kept per player until forgetPlayer clears them.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class GuiLayout {
    /**
     * Maps a display inventory's slots to action codes: a template source slot, 100 plus an entry
     * index, or -2, -3 or -4. Weak keys let an entry drop once its inventory is no longer
     * referenced.
     */
    private static final Map<Inventory, Map<Integer, Integer>> ACTIONS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Only paged displays appear here. Index 0 renders the previous page and index 1 the next.
     */
    private static final Map<Inventory, Runnable[]> PAGES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds, per player, the last page shown for each pageKey. These keys are not weak, so
     * forgetPlayer has to clear them.
     */
    private static final Map<UUID, Map<String, Integer>> LAST_PAGES = new ConcurrentHashMap<>();
    private GuiLayout() { }
    static void forgetPlayer(UUID player) { LAST_PAGES.remove(player); }

    private static String pageKey(Inventory inventory) {
        // The key includes the screen and the selected land, so each land's list remembers its own
        // page. Other holders fall back to the inventory type, so all of them that share a type
        // also share one remembered page.
        if (inventory.getHolder() instanceof ClaimAdminHolder admin) return "admin:" + admin.screen() + ":" + admin.selectedLandId();
        if (inventory.getHolder() instanceof LandManagementHolder management) return "player:" + management.screen() + ":" + management.selectedLandId();
        return inventory.getType().name();
    }


    /**
     * Drops every record kept for a display. It runs when opening that display did not go through.
     */
    static void forget(Inventory inventory) { ACTIONS.remove(inventory); PAGES.remove(inventory); TITLES.remove(inventory); }

    static int action(Inventory inventory, int slot) {
        // Returns -1 for a slot with no action or for an inventory that was never recorded.
        return ACTIONS.getOrDefault(inventory, Map.of()).getOrDefault(slot, -1);
    }

    static void afterClick(InventoryClickEvent event, Player player, LandWardPlugin plugin, Runnable action) {
        // Captures the screen clicked now, because the action runs later on the player's
        // scheduler.
        Inventory clicked = event.getView().getTopInventory();
        plugin.scheduler().player(player, () -> {
            // Skips the action if the player has closed or switched screens in the meantime.
            if (clicked.equals(player.getOpenInventory().getTopInventory())) {
                action.run();
            }
        });
    }

    // Action codes: -2 previous page, -3 next page, -4 close.
    static boolean navigation(Player player, Inventory inventory, int rawSlot) {
        Runnable[] pages = PAGES.get(inventory);
        int action = GuiLayout.action(inventory, rawSlot);
        // Close is checked before the paging lookup so that it also works on displays built by
        // open, which have no PAGES entry.
        if (action == -4) { player.closeInventory(); return true; }
        if (pages == null) return false;
        if (action != -2 && action != -3) return false;
        // For example, -2 runs pages[0], which renders currentPage - 1 as a new display.
        pages[action == -2 ? 0 : 1].run();
        return true;
    }

    static void open(Player player, Inventory template, LandWardPlugin plugin) {
        Map<Integer, Integer> positions = new LinkedHashMap<>();
        int size = template.getSize();
        Object holder = template.getHolder();
        boolean map = holder instanceof LandMapHolder;
        if (map) {
            // Map screens keep every template slot above the bottom row in place.
            for (int source = 0; source < size - 9; source++) positions.put(source, source);
            // In the bottom row only slots 47 to 51 keep their place, and the template's slot 53
            // is shown at 45.
            for (int source = 47; source <= 51; source++) positions.put(source, source);
            positions.put(53, 45);
        } else {
            for (int source = 0; source < size; source++) {
                ItemStack item = template.getItem(source);
                // Black panes are template filler and are dropped, since the display gets its own
                // gray fill.
                if (item != null && item.getType() != Material.BLACK_STAINED_GLASS_PANE)
                    positions.put(source, source);
            }
            // Holders that are neither management nor admin use the "confirmation" profile, which
            // has no overrides and no resize.
            String profile = holder instanceof LandManagementHolder management ? "player:" + management.screen()
                : holder instanceof ClaimAdminHolder admin ? "admin:" + admin.screen() : "confirmation";
            size = GuiPositions.size(profile, size);
            // Overrides are added after the identity entries, so they replace them for the same
            // source slot.
            positions.putAll(GuiPositions.overrides(profile));
            // The back button in the template's last slot moves to the first slot of the bottom row.
            int back = template.getSize() - 1;
            if (positions.containsKey(back)) positions.put(back, size - 9);
        }
        // Reuses the template's holder for the display. The title must already be registered for
        // the template, or requireNonNull throws.
        Inventory display = Bukkit.createInventory(template.getHolder(), size, playerTitle(template));
        Map<Integer, Integer> actions = new HashMap<>();
        GuiLayout.fill(display);
        if (map) {
            ItemStack footer = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = footer.getItemMeta();
            meta.setDisplayName(" ");
            meta.setHideTooltip(true);
            footer.setItemMeta(meta);
            // The map footer fills the bottom row with black panes, and the items placed
            // afterwards go on top of it.
            for (int slot = size - 9; slot < size; slot++) display.setItem(slot, footer.clone());
        }
        Set<Integer> present = new HashSet<>();
        // Overrides may name source slots that the template leaves empty, so only filled slots
        // count toward centering.
        positions.keySet().forEach(source -> { if (template.getItem(source) != null) present.add(source); });
        // For example, three present items targeted at 12, 14 and 16 in row 1 are packed into 12,
        // 13 and 14.
        Map<Integer, Integer> rendered = map ? positions : GuiPositions.center(positions, present, size);
        rendered.forEach((source, target) -> {
            ItemStack item = template.getItem(source);
            if (item == null) return;
            display.setItem(target, item);
            // Slot 4 of management screens and slot 49 of map screens are shown but get no action.
            // Every other item maps its display slot back to its template slot.
            if ((source != 4 || !(template.getHolder() instanceof LandManagementHolder))
                && (!map || source != 49))
                actions.put(target, source);
        });
        // Close is placed after the items, so it overwrites whatever sat in the last slot. It also
        // comes before describeNavigation so that the barrier gets its hint lore too.
        GuiLayout.close(display, actions, player, plugin);
        GuiLayout.describeNavigation(display, player, plugin);
        ACTIONS.put(display, actions);
        // Hands the display to the holder in place of the template.
        GuiLayout.bind(template, display);
        // The records are removed at once when the open did not go through.
        if (player.openInventory(display) == null) GuiLayout.forget(display);
    }

    private static void close(Inventory inventory, Map<Integer, Integer> actions, Player player, LandWardPlugin plugin) {
        int slot = inventory.getSize() - 1;
        String locale = plugin.localeService().localeFor(player);
        inventory.setItem(slot, GuiText.item(Material.BARRIER, plugin.localeService().message(locale, "gui.close"),
            NamedTextColor.RED, List.of()));
        actions.put(slot, -4);
    }

    private static void describeNavigation(Inventory inventory, Player player, LandWardPlugin plugin) {
        String locale = plugin.localeService().localeFor(player);
        // Adds a hint line to each arrow, red dye and barrier in the contents, replacing any lore
        // they had.
        for (ItemStack item : inventory.getContents()) {
            if (item == null) continue;
            String key = switch (item.getType()) {
                case ARROW -> "gui.hint-back";
                case RED_DYE -> "gui.hint-cancel";
                case BARRIER -> "gui.hint-close";
                default -> null;
            };
            if (key == null) continue;
            ItemMeta meta = item.getItemMeta();
            meta.setLore(List.of(ChatColor.GRAY + plugin.localeService().message(locale, key)));
            item.setItemMeta(meta);
        }
    }

    /**
     * Stores titles keyed by template inventory; GuiText.inventory fills it. It is weak like the
     * action maps.
     */
    private static final Map<Inventory, String> TITLES = Collections.synchronizedMap(new WeakHashMap<>());

    static void title(Inventory inventory, String title) {
        TITLES.put(inventory, title);
    }

    private static String playerTitle(Inventory inventory) {
        return Objects.requireNonNull(TITLES.get(inventory));
    }

    /**
     * Covers every slot with a blank gray pane that has its tooltip hidden, so unused positions
     * show as filler.
     */
    public static void fill(Inventory inventory) {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.setDisplayName(" ");
        meta.setHideTooltip(true);
        pane.setItemMeta(meta);
        for (int slot = 0; slot < inventory.getSize(); slot++) inventory.setItem(slot, pane);
    }

    private static void bind(Inventory template, Inventory display) {
        // Only these four holder types get the display; any other holder is left unchanged.
        if (template.getHolder() instanceof LandManagementHolder management) management.inventory(display);
        else if (template.getHolder() instanceof ClaimAdminHolder admin) admin.inventory(display);
        else if (template.getHolder() instanceof LandMapHolder map) map.setInventory(display);
        else if (template.getHolder() instanceof UnclaimConfirmationHolder confirmation) confirmation.setInventory(display);
    }

    /**
     * Renders a dynamic list of entries a page at a time. The three lists run in parallel, so
     * index i in each belongs to the same entry, and add keeps them in step.
     */
    static final class Entries {
        private final List<Supplier<ItemStack>> items = new ArrayList<>();
        private final List<BooleanSupplier> valid = new ArrayList<>();
        private final List<IntConsumer> bindings = new ArrayList<>();

        void add(Supplier<ItemStack> item, IntConsumer binding) {
            add(item, binding, () -> true);
        }

        /**
         * exists is asked again at every render, so an entry can appear or vanish between pages
         * without being removed.
         */
        void add(Supplier<ItemStack> item, IntConsumer binding, BooleanSupplier exists) {
            this.items.add(item);
            this.bindings.add(binding);
            this.valid.add(exists);
        }

        /**
         * Resumes at the page last shown to this player under the same pageKey, or at page 0.
         */
        void open(Player player, Inventory template, LandWardPlugin plugin) {
            show(player, template, plugin, LAST_PAGES.getOrDefault(player.getUniqueId(), Map.of())
                .getOrDefault(pageKey(template), 0));
        }

        private void show(Player player, Inventory template, LandWardPlugin plugin, int page) {
            // Collects the indices of entries that are valid right now, in the order they were
            // added.
            List<Integer> visible = IntStream.range(0, items.size()).filter(index -> valid.get(index).getAsBoolean()).boxed().toList();
            int currentPage = GuiGrid.page(page, visible.size());
            // The page actually rendered is remembered, not the requested one, so reopening the
            // list resumes there.
            LAST_PAGES.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>())
                .put(GuiLayout.pageKey(template), currentPage);
            int count = GuiGrid.count(currentPage, visible.size());
            int size = GuiGrid.size(count);
            Inventory display = Bukkit.createInventory(template.getHolder(), size, GuiLayout.playerTitle(template));
            GuiLayout.fill(display);
            Map<Integer, Integer> actions = new HashMap<>();
            for (int source = 0; source < count; source++) {
                // index is the position in the full entry list, so an entry's action code stays
                // the same when other entries are hidden.
                int index = visible.get(GuiGrid.start(currentPage, visible.size()) + source);
                // Entry actions are offset by 100 to keep them apart from template slots.
                int logical = 100 + index;
                int slot = GuiGrid.slot(source, count);
                // The binding receives its action code before the item is built.
                this.bindings.get(index).accept(logical);
                display.setItem(slot, this.items.get(index).get());
                actions.put(slot, logical);
            }
            // When nothing is visible, the template's slot 22 item, if there is one, is shown at
            // slot 4.
            if (visible.isEmpty() && template.getItem(22) != null) display.setItem(4, template.getItem(22));
            // The template's slot 53 is always copied to the first bottom-row slot with action 53,
            // even when it is empty. For size 54 the layout is back at 45, 49 at 49, previous at
            // 48, next at 50 and close at 53.
            display.setItem(size - 9, template.getItem(53)); actions.put(size - 9, 53);
            if (template.getItem(49) != null) { display.setItem(size - 5, template.getItem(49)); actions.put(size - 5, 49); }
            String locale = plugin.localeService().localeFor(player);
            if (currentPage > 0) {
                display.setItem(size - 6, GuiText.item(Material.RED_STAINED_GLASS_PANE,
                    plugin.localeService().message(locale, "gui.previous-page"), NamedTextColor.RED,
                    List.of(plugin.localeService().message(locale, "gui.hint-previous"))));
                actions.put(size - 6, -2);
            }
            // Next appears only while a later page exists, and previous only after page 0.
            if (currentPage + 1 < GuiGrid.pages(visible.size())) {
                display.setItem(size - 4, GuiText.item(Material.BLUE_STAINED_GLASS_PANE,
                    plugin.localeService().message(locale, "gui.next-page"), NamedTextColor.BLUE,
                    List.of(plugin.localeService().message(locale, "gui.hint-next"))));
                actions.put(size - 4, -3);
            }
            GuiLayout.close(display, actions, player, plugin);
            GuiLayout.describeNavigation(display, player, plugin);
            GuiLayout.ACTIONS.put(display, actions);
            // Each click renders a fresh display. The runnables capture currentPage, so repeated
            // clicks move one page at a time.
            GuiLayout.PAGES.put(display, new Runnable[]{ () -> show(player, template, plugin, currentPage - 1), () -> show(player, template, plugin, currentPage + 1) });
            GuiLayout.bind(template, display);
            if (player.openInventory(display) == null) GuiLayout.forget(display);
        }
    }
}
