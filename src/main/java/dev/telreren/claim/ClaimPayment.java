/*
 * A price for claims or chunk loaders that is free, costs XP, or costs a count of one item,
 * optionally doubling for each chunk already owned. `total` computes the charge, and `check` tests
 * the player's balance without changing anything. `spend` repeats `check` and then deducts XP or
 * items. Results are status strings: "ok", "payment_invalid", "xp" or "items". `write` and `read`
 * carry the fields over the network in one fixed order.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record ClaimPayment(ClaimPayment.Mode mode, int xp, String itemId, int items, boolean doubling) {
    /**
     * Cycles FREE to XP to ITEM and back to FREE.
     */
    public enum Mode { FREE, XP, ITEM; public Mode next() { return values()[(ordinal() + 1) % values().length]; } }
    /**
     * Prices built with four arguments never double.
     */
    public ClaimPayment(Mode mode,int xp,String itemId,int items){this(mode,xp,itemId,items,false);}
    public static final ClaimPayment FREE = new ClaimPayment(Mode.FREE, 0, "minecraft:emerald", 1, false);

    public static ClaimPayment xp(int cost){return new ClaimPayment(Mode.XP,cost,"minecraft:emerald",1,false);}
    /** Snapshot the configured claim-creation price. */
    public static ClaimPayment claims(){return new ClaimPayment(TelreRenConfig.CLAIM_PAYMENT.get(),TelreRenConfig.XP_COST.get(),TelreRenConfig.CLAIM_ITEM.get(),TelreRenConfig.CLAIM_ITEM_COST.get(),TelreRenConfig.CLAIM_PRICE_DOUBLES.get());}
    /** Snapshot the configured loader price. */
    public static ClaimPayment loaders(){return new ClaimPayment(TelreRenConfig.LOADER_PAYMENT.get(),TelreRenConfig.LOADER_XP_COST.get(),TelreRenConfig.LOADER_ITEM.get(),TelreRenConfig.LOADER_ITEM_COST.get(),TelreRenConfig.LOADER_PRICE_DOUBLES.get());}
    /**
     * Only the field matching the mode counts; the other cost field is ignored.
     */
    public int unitCost(){return switch(mode){case FREE->0;case XP->xp;case ITEM->items;};}

    public int total(int chunks) {
        return total(0, chunks);
    }

    /** Total charge for this many new chunks on top of those already owned. */
    public int total(int ownedChunks,int chunks){
        if(ownedChunks<0||chunks<0) throw new IllegalArgumentException("Negative chunk count");
        long base=unitCost();
        // A zero unit cost or zero chunks returns 0 before any doubling work.
        if(base==0||chunks==0) return 0;
        if(!doubling) return (int)Math.min(Integer.MAX_VALUE,base*chunks);
        // Saturate rather than shifting past the 32-bit sign bit.
        long current=ownedChunks>=31?Integer.MAX_VALUE:Math.min(Integer.MAX_VALUE,base<<ownedChunks);
        long total=0;
        for(int i=0;i<chunks;i++){
            total=Math.min(Integer.MAX_VALUE,total+current);
            current=Math.min(Integer.MAX_VALUE,current*2);
        }
        return (int)total;
    }
    /**
     * XP must be 0 to 100000 and items 1 to 100000. The item id must be at most 256 characters,
     * matching the `write` limit, and must parse as an identifier; registration is only checked by
     * `usable`.
     */
    public boolean valid(){return mode!=null&&xp>=0&&xp<=100_000&&items>=1&&items<=100_000&&itemId!=null&&itemId.length()<=256&&Identifier.tryParse(itemId)!=null;}
    /**
     * An unparseable or unregistered id yields AIR, which `usable` rejects in item mode.
     */
    public Item item(){Identifier id=Identifier.tryParse(itemId);return id!=null&&BuiltInRegistries.ITEM.containsKey(id)?BuiltInRegistries.ITEM.getValue(id):Items.AIR;}
    /** Items require a registered currency. Free and XP modes do not. */
    public boolean usable(){return valid()&&(mode!=Mode.ITEM||item()!=Items.AIR);}
    /** The configured item's registered name. */
    public Component itemName(){Item item=item();Component fallback=Component.translatable(item.getDescriptionId());return item.builtInRegistryHolder().areComponentsBound()?item.components().getOrDefault(DataComponents.ITEM_NAME,fallback):fallback;}
    public String shortage(){return mode==Mode.ITEM?"items":"xp";}

    public String check(ServerPlayer player, int chunks) {
        return check(player, 0, chunks);
    }

    /** Validate only the price of chunks added on top of those already owned. */
    public String check(ServerPlayer player, int ownedChunks, int chunks) {
        // An invalid or unregistered price fails before any balance is read.
        if(!usable())return "payment_invalid";
        int need = total(ownedChunks, chunks);
        if (mode == Mode.FREE || need == 0) return "ok";
        if (mode == Mode.XP) return ClaimXp.balance(player) >= need ? "ok" : "xp";
        int have = 0;
        Item currency = item();
        // Slots 0 to 35 are scanned, and index 36 maps to the offhand; armour slots are never
        // counted. The loop returns as soon as the running count covers the need.
        for (int slot = 0; slot <= 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot == 36 ? Inventory.SLOT_OFFHAND : slot);
            if (stack.is(currency)) have += stack.getCount();
            if (have >= need) return "ok";
        }
        return "items";
    }

    public String spend(ServerPlayer player, int chunks) {
        return spend(player, 0, chunks);
    }

    public String spend(ServerPlayer player, int ownedChunks, int chunks) {
        // Running `check` first means nothing is taken unless the whole amount is available, and a
        // failure returns the same status code.
        String precondition = check(player, ownedChunks, chunks);
        if (!precondition.equals("ok")) return precondition;
        int need = total(ownedChunks, chunks);
        if (mode == Mode.FREE || need == 0) return "ok";
        if (mode == Mode.XP) return ClaimXp.spend(player, need) ? "ok" : "xp";
        Inventory inventory = player.getInventory();
        Item currency = item();
        // Stacks are drained in slot order and the last one only partly. For example, needing 70
        // with 64 in slot 0 and 10 in slot 3 removes 64, then 6.
        for (int slot = 0; slot <= 36 && need > 0; slot++) {
            int actual = slot == 36 ? Inventory.SLOT_OFFHAND : slot;
            ItemStack stack = inventory.getItem(actual);
            if (!stack.is(currency)) continue;
            int used = Math.min(need, stack.getCount());
            inventory.removeItem(actual, used);
            need -= used;
            // Each changed slot is pushed to the client when a connection exists.
            if (player.connection != null) player.connection.send(inventory.createInventoryUpdatePacket(actual));
        }
        inventory.setChanged();
        return "ok";
    }

    public Component display(int amount) {
        if (amount == 0 || mode == Mode.FREE) return Component.translatable("better_claim.payment.free");
        if (mode == Mode.XP) return Component.translatable("better_claim.payment.xp_amount", amount);
        return Component.literal(amount + " × ").append(itemName());
    }

    /**
     * `read` must consume exactly the order `write` produces: mode, xp, item id, items, doubling.
     */
    public void write(RegistryFriendlyByteBuf buf){buf.writeEnum(mode);buf.writeVarInt(xp);buf.writeUtf(itemId,256);buf.writeVarInt(items);buf.writeBoolean(doubling);}
    public static ClaimPayment read(RegistryFriendlyByteBuf buf){return new ClaimPayment(buf.readEnum(Mode.class),buf.readVarInt(),buf.readUtf(256),buf.readVarInt(),buf.readBoolean());}
}
