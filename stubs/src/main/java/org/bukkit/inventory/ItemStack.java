// Stand-in for the Paper server API (not the real server): a stack of one item type.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bukkit.Material;

public final class ItemStack implements Cloneable {
    private static final String MAGIC = "item";

    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    /** Throws IllegalArgumentException for an empty stack (amount below one), as a server does. */
    public byte[] serializeAsBytes() {
        if (amount < 1) {
            throw new IllegalArgumentException("Cannot serialize an empty item");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return bytes.toByteArray();
    }

    /** Throws IllegalArgumentException for bytes that are not an item. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (!MAGIC.equals(in.readUTF())) {
                throw new IllegalArgumentException("Not an item");
            }
            return new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
        } catch (IOException exception) {
            throw new IllegalArgumentException("Not an item", exception);
        }
    }
}
