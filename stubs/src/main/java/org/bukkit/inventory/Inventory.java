// Stand-in for the Paper server API (not the real server): a fixed number of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    /**
     * Every type stacks to 64 in this stub, while the server caps a stack by the item type's own
     * maximum (16 for ender pearls, 1 for tools) and the inventory's limit.
     */
    private static final int MAX_STACK = 64;

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /**
     * The useSnapshot argument is ignored in this stub, which always gives back the same holder.
     */
    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    Component title() {
        return title;
    }

    /** Tops up stacks of the same type, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack present = slots[slot];
                if (present != null && present.getType() == item.getType() && present.getAmount() < MAX_STACK) {
                    int moved = Math.min(remaining, MAX_STACK - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (slots[slot] == null || slots[slot].getType().isAir()) {
                    int moved = Math.min(remaining, MAX_STACK);
                    slots[slot] = new ItemStack(item.getType(), moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }
}
