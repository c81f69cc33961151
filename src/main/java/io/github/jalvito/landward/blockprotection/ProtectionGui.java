/*
 * Builds the chest menus for personal block protections on one land: an entry page, a settings
 * page for one selection or lock, paged lists of locks, an owner filter, a sharing page and a
 * confirmation page. Each menu is a Holder inventory whose slots map to Runnables. The click
 * listener cancels every click in such a menu and runs the mapped action on the player's
 * scheduler. Changes go through ProtectionService.submit with a mutation and a follow-up, and most
 * follow-ups reopen a menu, so pages are rebuilt from fresh index data rather than edited in
 * place. selection(...) must be called before anyone presses the protect button.
 */
package io.github.jalvito.landward.blockprotection;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.gui.ClaimAdminGui;
import io.github.jalvito.landward.gui.GuiGrid;
import io.github.jalvito.landward.gui.GuiLayout;
import io.github.jalvito.landward.gui.GuiText;
import io.github.jalvito.landward.gui.LandManagementGui;
import io.github.jalvito.landward.model.Land;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class ProtectionGui implements Listener {

    /**
     * Maximum characters per lore line before wrap cuts the line.
     */
    private static final int GUI_LINE_WIDTH = 48;
    private final LandWardPlugin plugin;
    private final LandManager lands;
    private final ProtectionService service;
    /**
     * Assigned after construction by selection(...); the protect button in main dereferences it
     * when clicked.
     */
    private ProtectionSelectionManager selection;

    public ProtectionGui(LandWardPlugin plugin, LandManager lands, ProtectionService service) {
        this.plugin = plugin;
        this.lands = lands;
        this.service = service;
    }

    /**
     * Closes each player's inventory on that player's own scheduler, and only when the open menu
     * is held by Holder, so other inventories stay open.
     */
    public void closeAll() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            plugin.scheduler().player(player, () -> {
                if (player.getOpenInventory().getTopInventory().getHolder() instanceof Holder) {
                    player.closeInventory();
                }
            });
        }
    }

    public void selection(ProtectionSelectionManager selection) {
        this.selection = selection;
    }

    /**
     * Marks an inventory as one of these menus and carries its slot actions; click uses viewer to
     * ignore anyone except the player the menu was built for.
     */
    private static final class Holder implements InventoryHolder {

        final UUID viewer;
        final Map<Integer, Runnable> actions = new HashMap<>();
        /**
         * Set just after createInventory in inventory(), because the inventory needs its holder at
         * the moment it is created.
         */
        Inventory inventory;

        Holder(UUID viewer) {
            this.viewer = viewer;
        }

        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Resolves a key under the "block-protection." prefix in the player's locale.
     */
    private String text(Player p, String key) {
        return plugin.localeService().message(plugin.localeService().localeFor(p), "block-protection." + key);
    }

    private String text(Player p, String key, Map<String, ?> vars) {
        return plugin.localeService().message(plugin.localeService().localeFor(p), "block-protection." + key, vars);
    }

    /**
     * title is a locale key. Every menu gets back in the first slot of the last row (size - 9) and
     * close in the last slot (size - 1); for 27 slots that is 18 and 26.
     */
    private Holder inventory(Player p, String title, int size, Runnable back) {
        Holder h = new Holder(p.getUniqueId());
        h.inventory = Bukkit.createInventory(h, size, text(p, title));
        GuiLayout.fill(h.inventory);
        button(h, size - 9, Material.ARROW, text(p, "back"), text(p, "back-hint"), back);
        button(h, size - 1, Material.BARRIER, text(p, "close"), text(p, "close-hint"), p::closeInventory);
        return h;
    }

    /**
     * A later button on the same slot replaces both the item and the action.
     */
    private void button(Holder h, int slot, Material material, String title, String hint, Runnable action) {
        h.inventory.setItem(slot, GuiText.item(material, title, NamedTextColor.AQUA, wrap(hint)));
        h.actions.put(slot, action);
    }

    /**
     * Centres up to nine buttons in one row, starting at column (9 - n) / 2. Three buttons in row
     * 1 land on slots 12, 13 and 14; two land on 12 and 13, so an even count leans left. The four
     * lists are read by the same index and must be the same length.
     */
    private void centered(
        Holder h,
        int row,
        List<Runnable> actions,
        List<Material> icons,
        List<String> titles,
        List<String> hints
    ) {
        for (int i = 0; i < actions.size(); i += 1) {
            button(
                h,
                row * 9 + (9 - actions.size()) / 2 + i,
                icons.get(i),
                titles.get(i),
                hints.get(i),
                actions.get(i)
            );
        }
    }

    public ItemStack entry(Player p) {
        return GuiText.item(
            Material.TRIPWIRE_HOOK,
            text(p, "title"),
            NamedTextColor.AQUA,
            List.of(text(p, "open-hint"))
        );
    }

    /**
     * Shows up to three buttons. Protect and mine need personal membership plus create or own
     * rights, and all needs manageAll. If none applies, only back and close appear.
     */
    public void main(Player p, UUID land) {
        if (!service.visible(p, land)) {
            service.tell(p, "denied");
            return;
        }
        Holder h = inventory(p, "title", 27, () -> back(p, land));
        ProtectionActor a = service.actor(p);
        ArrayList<Runnable> actions = new ArrayList<>();
        ArrayList<Material> icons = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> hints = new ArrayList<>();
        if (a.create() && lands.personalMember(land, a.id())) {
            actions.add(() -> selection.start(p, land));
            icons.add(Material.IRON_DOOR);
            titles.add(text(p, "protect"));
            hints.add(text(p, "protect-hint"));
        }
        if (a.own() && lands.personalMember(land, a.id())) {
            actions.add(() -> list(p, land, false, null, 0));
            icons.add(Material.CHEST);
            titles.add(text(p, "mine"));
            hints.add(text(p, "mine-hint"));
        }
        if (manageAll(p, land)) {
            actions.add(() -> list(p, land, true, null, 0));
            icons.add(Material.COMMAND_BLOCK);
            titles.add(text(p, "all"));
            hints.add(text(p, "all-hint"));
        }
        centered(h, 1, actions, icons, titles, hints);
        p.openInventory(h.inventory);
    }

    /**
     * && binds tighter than ||, so admin managers pass outright and land managers pass only if
     * they own the land; a missing land gives false.
     */
    public boolean manageAll(Player p, UUID land) {
        ProtectionActor a = service.actor(p);
        return a.adminManage() || a.landManage() &&
            lands.land(land).map(l -> l.ownerId().equals(a.id())).orElse(false);
    }

    /**
     * Admin managers who are not personal members return to the admin claim details. Members who
     * are not the owner get the member menu. Everyone else, including the owner or anyone whose
     * land no longer exists, gets the main land menu.
     */
    private void back(Player p, UUID land) {
        if (service.actor(p).adminManage() && !lands.personalMember(land, p.getUniqueId())) {
            new ClaimAdminGui(plugin, lands).openPlayerClaimDetails(p, land);
            return;
        }
        Land selected = lands.land(land).orElse(null);
        LandManagementGui gui = new LandManagementGui(plugin, lands);
        if (selected != null &&
            !selected.ownerId().equals(p.getUniqueId()) &&
            lands.personalMember(land, p.getUniqueId())) {
            gui.openMemberMain(p, selected);
        } else {
            gui.openMain(p);
        }
    }

    /**
     * The first block stands for the whole selection in the enabled check, the existing-lock
     * lookup and the location label. An invisible or disabled location returns silently, but an
     * existing lock the player cannot manage reports denied.
     */
    public void settings(Player p, ProtectionService.Selection selected) {
        if (
            !service.visible(p, selected.land()) ||
            !service.enabledAt(selected.blocks().getFirst())
        ) {
            return;
        }
        BlockProtection lock = lands.personalProtections().at(selected.blocks().getFirst());
        if (lock != null && !lands.managePersonal(service.actor(p), lock)) {
            service.tell(p, "denied");
            return;
        }
        Holder h = inventory(p, "title", 27, () -> main(p, selected.land()));
        // Unknown or non-item materials fall back to a chest icon.
        Material material = Material.matchMaterial(selected.material());
        ItemStack info = new ItemStack(
            material != null && material.isItem() ? material : Material.CHEST
        );
        ItemMeta meta = info.getItemMeta();
        // Without a lock, the viewer is shown as owner and the state reads unprotected; otherwise
        // the state is private when nobody is shared and shared when someone is.
        meta.setLore(List.of(
            text(p, "location", Map.of("location", selected.blocks().getFirst().label())),
            text(p, "land", Map.of("name", lands.land(selected.land()).map(l -> l.name()).orElse(""))),
            text(p, "owner", Map.of("name", lock == null ? name(p.getUniqueId()) : name(lock.owner()))),
            text(p, lock == null ? "unprotected" : lock.shared().isEmpty() ? "private" : "shared")
        ));
        info.setItemMeta(meta);
        h.inventory.setItem(4, info);
        ArrayList<Runnable> actions = new ArrayList<>();
        ArrayList<Material> icons = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> hints = new ArrayList<>();
        // Editing is allowed for a block not yet locked, for the lock's owner holding own rights,
        // or for an admin manager.
        boolean edits = lock == null ||
            lock.owner().equals(p.getUniqueId()) && service.actor(p).own() ||
            service.actor(p).adminManage();
        if (edits) {
            // Private creates the lock if there is none; otherwise it submits an empty share set
            // using the revision the lock had when this page opened.
            actions.add(() -> {
                if (lock == null) {
                    service.create(p, selected, saved -> p.closeInventory());
                    return;
                }
                ProtectionActor a = service.actor(p);
                service.submit(
                    p,
                    lock.blocks().getFirst(),
                    () -> lands.sharePersonal(a, lock.id(), lock.revision(), Set.of()),
                    () -> {
                        service.tell(p, "updated");
                        p.closeInventory();
                    }
                );
            });
            icons.add(Material.IRON_BARS);
            titles.add(text(p, "private"));
            hints.add(text(p, "private-hint"));
            // Shared creates the lock first when needed, then opens the sharing page for the saved
            // id at page 0.
            actions.add(() -> {
                if (lock == null) {
                    service.create(
                        p,
                        selected,
                        saved -> shared(p, saved.id(), 0)
                    );
                } else {
                    shared(p, lock.id(), 0);
                }
            });
            icons.add(Material.PLAYER_HEAD);
            titles.add(text(p, "shared"));
            hints.add(text(p, "shared-hint"));
        }
        if (lock != null) {
            // Removal asks for confirmation first; cancel reopens this settings page with the same
            // selection.
            actions.add(() -> confirm(
                p,
                "remove-warning",
                () -> {
                    ProtectionActor actor = service.actor(p);
                    service.submit(
                        p,
                        lock.blocks().getFirst(),
                        () -> {
                            // Removes the lock at the revision captured when the page opened, then
                            // hands its blocks to resolvedRemoval.
                            lands.removePersonal(actor, lock.id(), lock.revision());
                            service.resolvedRemoval(lock.blocks());
                        },
                        () -> {
                            service.tell(p, "removed");
                            main(p, selected.land());
                        }
                    );
                },
                () -> settings(p, selected)
            ));
            icons.add(Material.HOPPER);
            titles.add(text(p, "remove"));
            hints.add(text(p, "remove-warning"));
        }
        centered(h, 1, actions, icons, titles, hints);
        p.openInventory(h.inventory);
    }

    /**
     * Rebuilds a Selection from a stored lock and carries each block's placement generation.
     * Blocks without a recorded placement are left out of the map. settings then runs its own
     * checks again.
     */
    public void openLock(Player p, BlockProtection lock) {
        if (
            !service.visible(p, lock.landId()) ||
            !service.enabledAt(lock.blocks().getFirst()) ||
            !lands.managePersonal(service.actor(p), lock)
        ) {
            service.tell(p, "denied");
            return;
        }
        HashMap<BlockKey, UUID> generations = new HashMap<>();
        for (BlockKey b : lock.blocks()) {
            BlockPlacement placed = lands.personalProtections().placement(b);
            if (placed != null) {
                generations.put(b, placed.generation());
            }
        }
        settings(p, new ProtectionService.Selection(
            lock.landId(),
            lock.material(),
            lock.blocks(),
            generations,
            ""
        ));
    }

    /**
     * Keeps locks on this land at enabled positions; the mine view keeps only the viewer's locks,
     * and ownerFilter narrows further. Sorting by creation time and then id keeps page contents
     * stable between openings.
     */
    private void list(Player p, UUID land, boolean all, UUID ownerFilter, int requested) {
        if (!service.visible(p, land) || all && !manageAll(p, land)) {
            service.tell(p, "denied");
            return;
        }
        List<BlockProtection> entries = lands.personalProtections().all().stream()
            .filter(l ->
                l.landId().equals(land) &&
                service.enabledAt(l.blocks().getFirst()) &&
                (all || l.owner().equals(p.getUniqueId())) &&
                (ownerFilter == null || l.owner().equals(ownerFilter))
            )
            .sorted(Comparator.comparing(BlockProtection::created).thenComparing(BlockProtection::id))
            .toList();
        int page = GuiGrid.page(requested, entries.size());
        int count = GuiGrid.count(page, entries.size());
        Holder h = inventory(
            p,
            all ? "all" : "mine",
            GuiGrid.size(count),
            () -> main(p, land)
        );
        for (int i = 0; i < count; i += 1) {
            BlockProtection lock = entries.get(GuiGrid.start(page, entries.size()) + i);
            Material m = Material.matchMaterial(lock.material());
            ItemStack item = new ItemStack(m != null && m.isItem() ? m : Material.CHEST);
            ItemMeta meta = item.getItemMeta();
            meta.setLore(List.of(
                text(p, "owner", Map.of("name", name(lock.owner()))),
                text(p, "location", Map.of("location", lock.blocks().getFirst().label())),
                text(p, lock.shared().isEmpty() ? "private" : "shared"),
                text(p, "shared-count", Map.of("count", lock.shared().size())),
                text(p, "edit-hint")
            ));
            item.setItemMeta(meta);
            int slot = GuiGrid.slot(i, count);
            h.inventory.setItem(slot, item);
            // Each entry opens openLock, which checks permissions again before showing settings.
            h.actions.put(slot, () -> openLock(p, lock));
        }
        // An empty result shows a placeholder in slot 4.
        if (count == 0) {
            h.inventory.setItem(
                4,
                GuiText.item(
                    Material.GRAY_STAINED_GLASS_PANE,
                    text(p, "empty"),
                    NamedTextColor.GRAY,
                    List.of()
                )
            );
        }
        pages(p, h, page, entries.size(), v -> list(p, land, all, ownerFilter, v));
        // Filter sits in the middle of the last row (size - 5, slot 22 of 27), between the paging
        // buttons at size - 6 and size - 4.
        if (all) {
            button(
                h,
                h.inventory.getSize() - 5,
                Material.PLAYER_HEAD,
                text(p, "filter"),
                text(p, "filter-hint"),
                () -> owners(p, land, 0)
            );
        }
        p.openInventory(h.inventory);
    }

    /**
     * Lists each distinct owner on the land once, in UUID order; picking one reopens the all-list
     * filtered to that owner at page 0. Returns silently without permission.
     */
    private void owners(Player p, UUID land, int requested) {
        if (!service.visible(p, land) || !manageAll(p, land)) {
            return;
        }
        List<UUID> owners = lands.personalProtections().all().stream()
            .filter(l -> l.landId().equals(land))
            .filter(l -> service.enabledAt(l.blocks().getFirst()))
            .map(BlockProtection::owner)
            .distinct()
            .sorted()
            .toList();
        int page = GuiGrid.page(requested, owners.size());
        int count = GuiGrid.count(page, owners.size());
        Holder h = inventory(p, "filter", GuiGrid.size(count), () -> list(p, land, true, null, 0));
        for (int i = 0; i < count; i += 1) {
            UUID id = owners.get(GuiGrid.start(page, owners.size()) + i);
            int slot = GuiGrid.slot(i, count);
            h.inventory.setItem(slot, head(p, id, text(p, "filter-hint")));
            h.actions.put(slot, () -> list(p, land, true, id, 0));
        }
        pages(p, h, page, owners.size(), v -> owners(p, land, v));
        p.openInventory(h.inventory);
    }

    /**
     * Candidates are the land's members plus its owner, minus the lock owner. The TreeSet drops
     * duplicates and fixes the order across pages. Admin managers may open this page, and so may
     * the lock owner holding own rights.
     */
    private void shared(Player p, UUID id, int requested) {
        BlockProtection lock = lands.personalProtections().get(id);
        ProtectionActor actor = service.actor(p);
        if (lock == null ||
            !service.visible(p, lock.landId()) ||
            !service.enabledAt(lock.blocks().getFirst()) ||
            !actor.adminManage() && (!lock.owner().equals(actor.id()) || !actor.own())) {
            return;
        }
        TreeSet<UUID> ids = new TreeSet<>();
        lands.members(lock.landId()).forEach(m -> ids.add(m.playerId()));
        lands.land(lock.landId()).ifPresent(l -> ids.add(l.ownerId()));
        ids.remove(lock.owner());
        List<UUID> members = List.copyOf(ids);
        int page = GuiGrid.page(requested, members.size());
        int count = GuiGrid.count(page, members.size());
        Holder h = inventory(p, "shared", GuiGrid.size(count), () -> openLock(p, lock));
        for (int i = 0; i < count; i += 1) {
            UUID member = members.get(GuiGrid.start(page, members.size()) + i);
            int slot = GuiGrid.slot(i, count);
            h.inventory.setItem(slot, head(
                p,
                member,
                text(p, lock.shared().contains(member) ? "granted" : "denied-access") +
                    "\n" + text(p, "shared-hint") + "\n" + text(p, "toggle-hint")
            ));
            // Reloads the lock on each click so the toggle uses its current shared set and
            // revision, then reopens the same page.
            h.actions.put(slot, () -> {
                BlockProtection current = lands.personalProtections().get(id);
                if (current == null) {
                    return;
                }
                HashSet<UUID> shared = new HashSet<>(current.shared());
                // remove returns false when the member is absent, which turns this into a toggle:
                // shared {A}, clicking A gives {}, clicking B gives {A, B}.
                if (!shared.remove(member)) {
                    shared.add(member);
                }
                ProtectionActor a = service.actor(p);
                service.submit(
                    p,
                    current.blocks().getFirst(),
                    () -> lands.sharePersonal(a, id, current.revision(), shared),
                    () -> shared(p, id, page)
                );
            });
        }
        if (count == 0) {
            h.inventory.setItem(
                4,
                GuiText.item(
                    Material.GRAY_STAINED_GLASS_PANE,
                    text(p, "no-members"),
                    NamedTextColor.GRAY,
                    List.of()
                )
            );
        }
        pages(p, h, page, members.size(), v -> shared(p, id, v));
        p.openInventory(h.inventory);
    }

    /**
     * Previous goes at end - 6 only after the first page, and next at end - 4 only while page + 1
     * < GuiGrid.pages(total); on 27 slots these are 21 and 23.
     */
    private void pages(Player p, Holder h, int page, int total, IntConsumer open) {
        int end = h.inventory.getSize();
        if (page > 0) {
            button(
                h,
                end - 6,
                Material.RED_STAINED_GLASS_PANE,
                text(p, "previous"),
                text(p, "previous-hint"),
                () -> open.accept(page - 1)
            );
        }
        if (page + 1 < GuiGrid.pages(total)) {
            button(
                h,
                end - 4,
                Material.BLUE_STAINED_GLASS_PANE,
                text(p, "next"),
                text(p, "next-hint"),
                () -> open.accept(page + 1)
            );
        }
    }

    /**
     * state is split on newlines into separate lore lines, and the skull owner is set so the head
     * shows that player.
     */
    private ItemStack head(Player p, UUID id, String state) {
        ItemStack item = GuiText.item(
            Material.PLAYER_HEAD,
            name(id),
            NamedTextColor.AQUA,
            Arrays.asList(state.split("\n"))
        );
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(id));
        item.setItemMeta(meta);
        return item;
    }

    // Breaks text into lore lines, preferring to cut at spaces unless that would leave a very short line.
    private static List<String> wrap(String text) {
        ArrayList<String> result = new ArrayList<>();
        for (String part : text.split("\n")) {
            String line = part;
            while (line.length() > GUI_LINE_WIDTH) {
                // lastIndexOf finds the last space at or before index 48. If that space is below
                // 16, or there is none (-1), the line is cut hard at 48. For example, a
                // 60-character line with a space at 40 gives a 40-character line, and the
                // remainder loses its leading space.
                int cut = line.lastIndexOf(' ', GUI_LINE_WIDTH);
                if (cut < GUI_LINE_WIDTH / 3) {
                    cut = GUI_LINE_WIDTH;
                }
                result.add(line.substring(0, cut));
                line = line.substring(cut).stripLeading();
            }
            // Blank parts and empty remainders add no line.
            if (!line.isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Falls back to the UUID text when the server knows no name for the player.
     */
    private String name(UUID id) {
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name == null ? id.toString() : name;
    }

    /**
     * The warning goes in slot 4, confirm in 12 and cancel in 13; cancel and the standard back
     * button both run back.
     */
    public void confirm(Player p, String warning, Runnable yes, Runnable back) {
        Holder h = inventory(p, "confirm", 27, back);
        h.inventory.setItem(4, GuiText.item(
            Material.IRON_BARS,
            text(p, "confirm"),
            NamedTextColor.YELLOW,
            wrap(text(p, warning))
        ));
        button(h, 12, Material.LIME_CONCRETE, text(p, "confirm"), text(p, "confirm-hint"), yes);
        button(h, 13, Material.RED_CONCRETE, text(p, "cancel"), text(p, "cancel-hint"), back);
        p.openInventory(h.inventory);
    }

    /**
     * The count is taken once, before confirmation, and reused in the cleanup message.
     */
    public void leave(Player p, UUID land) {
        long count = lands.personalProtections().all().stream()
            .filter(l -> l.landId().equals(land) && l.owner().equals(p.getUniqueId()))
            .count();
        service.tell(p, "leave-count", Map.of("count", count));
        confirm(
            p,
            "leave-warning",
            () -> {
                // The combat check runs when confirm is clicked, not when this page opens.
                if (plugin.combatTags().blocksClaimAbandon(p)) {
                    p.closeInventory();
                    return;
                }
                ProtectionActor actor = service.actor(p);
                service.submit(
                    p,
                    () -> lands.leavePersonalLand(actor.id(), land),
                    () -> {
                        service.tell(p, "cleanup-count", Map.of("count", count));
                        new LandManagementGui(plugin, lands).openMain(p);
                    }
                );
            },
            () -> back(p, land)
        );
    }

    /**
     * Cancels every click while a menu is on top, including clicks in the player's own inventory,
     * so items cannot be moved. Raw slots outside the menu run nothing. Actions are deferred to
     * the player's scheduler and run only if that exact inventory is still open, so a click that
     * lands after the menu has changed does nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof Holder h)) {
            return;
        }
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p) ||
            !h.viewer.equals(p.getUniqueId()) ||
            e.getRawSlot() < 0 ||
            e.getRawSlot() >= h.inventory.getSize()) {
            return;
        }
        Runnable action = h.actions.get(e.getRawSlot());
        if (action != null) {
            plugin.scheduler().player(p, () -> {
                if (p.getOpenInventory().getTopInventory() == h.inventory) {
                    action.run();
                }
            });
        }
    }

    /**
     * Cancels any drag while one of these menus is on top.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof Holder) {
            e.setCancelled(true);
        }
    }
}
