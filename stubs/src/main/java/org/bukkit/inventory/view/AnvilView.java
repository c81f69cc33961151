// Stand-in for Paper's org.bukkit.inventory.view.AnvilView: an anvil window with the text typed into it.
package org.bukkit.inventory.view;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class AnvilView extends InventoryView {
    private String renameText;
    private int repairCost;
    private int maximumRepairCost = 40;

    public AnvilView(HumanEntity player, String title) {
        super(player, new Inventory(null, InventoryType.ANVIL, 3, title), title);
    }

    public String getRenameText() {
        return renameText;
    }

    /** Stand-in: what the client typed into the name field. */
    public void setRenameText(String text) {
        renameText = text;
    }

    public int getRepairCost() {
        return repairCost;
    }

    public void setRepairCost(int cost) {
        repairCost = cost;
    }

    public int getMaximumRepairCost() {
        return maximumRepairCost;
    }

    public void setMaximumRepairCost(int cost) {
        maximumRepairCost = cost;
    }
}
