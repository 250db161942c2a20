/*
 * Records claim payments as per-player receipts in the player's entity data, so that a charge can
 * be handed back if it is never confirmed. take checks and spends a ClaimPayment and stores a
 * receipt under a random id before it checkpoints the player. refund, recover and returnItems flag
 * receipts for refund, and deliver credits XP and puts items back into the inventory, keeping
 * whatever does not fit. checkpointCompletions prunes the ids that ClaimSavedData lists as
 * completed. The waiting set is kept in step by write, and tick uses it to retry delivery for
 * online players who still have refunds outstanding.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.PlayerListDataAccessor;
import dev.telreren.server.ClaimMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Each instance is bound to one ClaimSavedData, which supplies the completed-payment ids. The
 * waiting set lives only in memory and changes whenever write runs for a player.
 */
final class ClaimReservationPayments {
    private static final String KEY = "better_claim_reservation_payments";
    /**
     * take uses this threshold twice. At this many completed ids it prunes them first, and at this
     * many open receipts it refuses a new charge with refund_pending.
     */
    private static final int COMPLETION_CHECKPOINT = 128;
    private final ClaimSavedData data;

    ClaimReservationPayments(ClaimSavedData data) {
        this.data = data;
    }

    /**
     * status is "ok" or the failing status from check or spend. id is empty whenever no receipt
     * was written: on failure, in free mode or for a zero amount.
     */
    record Charge(String status, String id) {
    }

    /**
     * slot records where the items came from, and delivery tries that slot first.
     */
    private record PaidItem(int slot, ItemStack stack) {
        static final Codec<PaidItem> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("slot").forGetter(PaidItem::slot),
                ItemStack.CODEC.fieldOf("stack").forGetter(PaidItem::stack)
        ).apply(instance, PaidItem::new));
    }

    /**
     * xp is non-zero only for XP-mode charges, until delivery credits it. refund false means the
     * charge stands unless refund or recover flips it. The codec range rejects negative xp on both
     * parse and encode.
     */
    private record Receipt(int xp, List<PaidItem> items, boolean refund) {
        static final Codec<Receipt> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("xp").forGetter(Receipt::xp),
                PaidItem.CODEC.listOf().fieldOf("items").forGetter(Receipt::items),
                Codec.BOOL.fieldOf("refund").forGetter(Receipt::refund)
        ).apply(instance, Receipt::new));
    }

    private static final Codec<Map<String, Receipt>> CODEC = Codec.unboundedMap(Codec.STRING, Receipt.CODEC);
    /**
     * Holds the UUIDs of players with at least one refund-flagged receipt; write adds or removes
     * each one so that tick knows whom to retry.
     */
    private final Set<UUID> waiting = new HashSet<>();

    /**
     * Returns a mutable, insertion-ordered copy, so callers can edit it and pass it to write. An
     * absent key gives an empty map, and undecodable data throws from getOrThrow.
     */
    private Map<String, Receipt> read(ServerPlayer player) {
        CompoundTag saved = ClaimEntityData.data(player);
        if (!saved.contains(KEY)) {
            return new LinkedHashMap<>();
        }
        return new LinkedHashMap<>(CODEC.parse(
                player.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                saved.get(KEY)
        ).getOrThrow());
    }

    /**
     * Builds a copy of the entity tag and stores it back whole, and an empty map drops the key
     * entirely.
     */
    private void write(ServerPlayer player, Map<String, Receipt> receipts) {
        CompoundTag saved = ClaimEntityData.data(player).copy();
        if (receipts.isEmpty()) {
            saved.remove(KEY);
        } else {
            saved.store(KEY, CODEC, player.registryAccess().createSerializationContext(NbtOps.INSTANCE), receipts);
        }
        ClaimEntityData.data(player, saved);
        if (receipts.values().stream().anyMatch(Receipt::refund)) {
            waiting.add(player.getUUID());
        } else {
            waiting.remove(player.getUUID());
        }
    }

    /**
     * Order matters here. The receipt is encoded before spend, so a payment is not taken without a
     * storable record. It is written after spend, so a failed spend leaves no receipt behind.
     */
    Charge take(ServerPlayer player, ClaimPayment price, int owned, int chunks) {
        String status = price.check(player, owned, chunks);
        if (!status.equals("ok")) {
            return new Charge(status, "");
        }
        int amount = price.total(owned, chunks);
        if (price.mode() == ClaimPayment.Mode.FREE || amount == 0) {
            return new Charge("ok", "");
        }
        // Pruning first lets confirmed receipts drop out before the cap below is checked.
        if (data.completedPayments(player.getStringUUID()).size() >= COMPLETION_CHECKPOINT) {
            checkpointCompletions(player);
        }
        Map<String, Receipt> receipts = read(player);
        if (receipts.size() >= COMPLETION_CHECKPOINT) {
            return new Charge("refund_pending", "");
        }
        List<PaidItem> items = new ArrayList<>();
        if (price.mode() == ClaimPayment.Mode.ITEM) {
            // For example, amount 20 with 16 matching items in slot 3 and 8 in the offhand records
            // PaidItem(3, 16) and PaidItem(40, 4). Only copies are recorded here, and the
            // inventory itself is left to spend.
            int remaining = amount;
            // Main inventory slots 0-35, then the offhand slot 40
            for (int index = 0; index <= 36 && remaining > 0; index++) {
                int slot = index == 36 ? Inventory.SLOT_OFFHAND : index;
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack.is(price.item())) {
                    int taken = Math.min(remaining, stack.getCount());
                    items.add(new PaidItem(slot, stack.copyWithCount(taken)));
                    remaining -= taken;
                }
            }
        }
        String id = UUID.randomUUID().toString();
        // Only XP mode stores the amount as xp. Item mode stores the recorded stacks, and other
        // modes store neither.
        receipts.put(id, new Receipt(price.mode() == ClaimPayment.Mode.XP ? amount : 0, List.copyOf(items), false));
        // Make sure the receipt can be stored before anything is spent
        CODEC.encodeStart(player.registryAccess().createSerializationContext(NbtOps.INSTANCE), receipts).getOrThrow();
        status = price.spend(player, owned, chunks);
        if (!status.equals("ok")) {
            return new Charge(status, "");
        }
        write(player, receipts);
        // If the player checkpoint fails, the receipt just written is refunded at once so the
        // spent payment comes back, and the failure still propagates.
        try {
            storage(player).telreRen$checkpointPlayer(player);
        } catch (RuntimeException | Error failure) {
            refund(player, id, true);
            throw failure;
        }
        return new Charge("ok", id);
    }

    /**
     * Merges a stack into the single receipt keyed container_return, flagged for refund, and then
     * tries to deliver it. The caller's stack is emptied only after the receipt is written.
     */
    void returnItems(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        Map<String, Receipt> receipts = read(player);
        Receipt previous = receipts.get("container_return");
        List<PaidItem> items = new ArrayList<>(previous == null ? List.of() : previous.items);
        ItemStack remaining = stack.copy();
        // For example, a stored stack of 60 with max size 64 and a returned 70 tops up by 4. That
        // leaves 66 for the loop below, which adds pieces of 64 and 2.
        for (int index = 0; index < items.size() && !remaining.isEmpty(); index++) {
            PaidItem paid = items.get(index);
            if (ItemStack.isSameItemSameComponents(paid.stack, remaining)) {
                int amount = Math.min(remaining.getCount(), Math.max(0, remaining.getMaxStackSize() - paid.stack.getCount()));
                if (amount > 0) {
                    items.set(index, new PaidItem(paid.slot, paid.stack.copyWithCount(paid.stack.getCount() + amount)));
                    remaining.shrink(amount);
                }
            }
        }
        while (!remaining.isEmpty()) {
            int amount = Math.min(remaining.getCount(), remaining.getMaxStackSize());
            // Returned items have no source slot, so slot 0 is recorded as the first place to try.
            items.add(new PaidItem(0, remaining.copyWithCount(amount)));
            remaining.shrink(amount);
        }
        receipts.put("container_return", new Receipt(0, List.copyOf(items), true));
        CODEC.encodeStart(player.registryAccess().createSerializationContext(NbtOps.INSTANCE), receipts).getOrThrow();
        write(player, receipts);
        stack.setCount(0);
        deliver(player);
    }

    /**
     * Flags one receipt for refund. Empty or unknown ids are ignored, which covers the empty id
     * that take returns for free charges. With deliverNow false, the items wait for tick.
     */
    void refund(ServerPlayer player, String id, boolean deliverNow) {
        if (id.isEmpty()) {
            return;
        }
        Map<String, Receipt> receipts = read(player);
        Receipt receipt = receipts.get(id);
        if (receipt == null) {
            return;
        }
        receipts.put(id, new Receipt(receipt.xp, receipt.items, true));
        write(player, receipts);
        if (deliverNow) {
            deliver(player);
        }
        // A UUID still in waiting at this point means some refund receipt was not fully delivered,
        // so the player is told the refund is pending.
        if (waiting.contains(player.getUUID()) && player.connection != null) {
            ClaimMessages.send(player, Component.translatable("better_claim.message.refund_pending"));
        }
    }

    /**
     * Prunes completed ids, then treats every receipt left as unconfirmed: all are flagged for
     * refund and delivery is attempted.
     */
    void recover(ServerPlayer player) {
        checkpointCompletions(player);
        Map<String, Receipt> receipts = read(player);
        if (!receipts.isEmpty()) {
            receipts.replaceAll((id, receipt) -> new Receipt(receipt.xp, receipt.items, true));
            write(player, receipts);
            deliver(player);
        }
    }

    /**
     * Removes receipts whose ids ClaimSavedData lists as completed. The ids are forgotten only
     * after both the claim data checkpoint and the player checkpoint return. If the player
     * checkpoint throws, the old receipts are written back and the ids are kept, so a later call
     * can retry.
     */
    private void checkpointCompletions(ServerPlayer player) {
        String owner = player.getStringUUID();
        Set<String> completed = data.completedPayments(owner);
        if (completed.isEmpty()) {
            return;
        }
        ClaimDataFiles.checkpoint(player.level().getServer(), data);
        Map<String, Receipt> receipts = read(player);
        Map<String, Receipt> remaining = new LinkedHashMap<>(receipts);
        remaining.keySet().removeAll(completed);
        write(player, remaining);
        try {
            storage(player).telreRen$checkpointPlayer(player);
        } catch (RuntimeException | Error failure) {
            write(player, receipts);
            throw failure;
        }
        data.forgetPayments(owner, completed);
    }

    private static AsyncPlayerStorage storage(ServerPlayer player) {
        // Requires the server's player list to implement AsyncPlayerStorage; otherwise the cast
        // throws ClassCastException.
        return (AsyncPlayerStorage) PlayerListDataAccessor.get(player.level().getServer().getPlayerList());
    }

    /**
     * Moves the receipts to the replacement player and strips the key from the original directly,
     * without write. Because of this, only the replacement's UUID is updated in waiting.
     */
    void transfer(ServerPlayer original, ServerPlayer replacement) {
        Map<String, Receipt> receipts = read(original);
        write(replacement, receipts);
        CompoundTag saved = ClaimEntityData.data(original).copy();
        saved.remove(KEY);
        ClaimEntityData.data(original, saved);
    }

    void tick(MinecraftServer server) {
        // Iterates a copy because deliver calls write, which can remove UUIDs from waiting during
        // the loop.
        for (UUID id : List.copyOf(waiting)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                waiting.remove(id);
            } else {
                deliver(player);
            }
        }
    }

    /**
     * Does nothing for a dead player, leaving the receipts for a later tick. Only refund-flagged
     * receipts are processed, and a receipt that cannot be fully placed is kept with its leftover
     * stacks.
     */
    private void deliver(ServerPlayer player) {
        if (!player.isAlive()) {
            return;
        }
        Map<String, Receipt> receipts = read(player);
        boolean changed = false;
        boolean completed = false;
        boolean notifyRefund = false;
        // Iterates a copy of the entries because the loop removes and replaces entries in
        // receipts.
        for (Map.Entry<String, Receipt> entry : List.copyOf(receipts.entrySet())) {
            Receipt receipt = entry.getValue();
            if (!receipt.refund) {
                continue;
            }
            if (receipt.xp > 0) {
                ClaimXp.credit(player, receipt.xp);
                changed = true;
            }
            List<PaidItem> remaining = new ArrayList<>();
            for (PaidItem paid : receipt.items) {
                ItemStack stack = paid.stack.copy();
                insert(player, paid.slot, stack);
                if (stack.getCount() != paid.stack.getCount()) {
                    changed = true;
                }
                if (!stack.isEmpty()) {
                    remaining.add(new PaidItem(paid.slot, stack));
                }
            }
            if (remaining.isEmpty()) {
                receipts.remove(entry.getKey());
                completed = true;
                // Finishing only the container_return receipt does not trigger the refunded
                // message.
                notifyRefund |= !entry.getKey().equals("container_return");
            } else {
                // xp is reset to 0 because it was just credited in full, so only the unplaced
                // items stay outstanding.
                receipts.put(entry.getKey(), new Receipt(0, List.copyOf(remaining), true));
            }
        }
        // write runs only when something moved or a receipt finished. That call also drops the
        // player from waiting once no refund receipts remain.
        if (changed || completed) {
            write(player, receipts);
            player.getInventory().setChanged();
            if (notifyRefund && player.connection != null) {
                ClaimMessages.send(player, Component.translatable("better_claim.message.refunded"));
            }
        }
    }

    // Phase 0 tops up matching stacks, phase 1 fills empty slots; the original slot is tried first each time.
    private static void insert(ServerPlayer player, int originalSlot, ItemStack stack) {
        for (int phase = 0; phase < 2 && !stack.isEmpty(); phase++) {
            for (int index = -1; index <= 36 && !stack.isEmpty(); index++) {
                int slot = index == -1 ? originalSlot : index == 36 ? Inventory.SLOT_OFFHAND : index;
                // Skips any slot that is neither main inventory nor offhand, such as an armor slot
                // recorded as the original slot.
                if ((slot < 0 || slot >= 36) && slot != Inventory.SLOT_OFFHAND) {
                    continue;
                }
                ItemStack current = player.getInventory().getItem(slot);
                if (phase == 0 && current.isEmpty() || phase == 1 && !current.isEmpty()) {
                    continue;
                }
                if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) {
                    continue;
                }
                // Room respects both the item's and the inventory's stack limit. For example, with
                // limits 64 and 99, a current stack of 50 leaves room 14.
                int room = Math.min(stack.getMaxStackSize(), player.getInventory().getMaxStackSize()) - current.getCount();
                int taken = Math.min(Math.max(0, room), stack.getCount());
                if (taken == 0) {
                    continue;
                }
                if (current.isEmpty()) {
                    player.getInventory().setItem(slot, stack.copyWithCount(taken));
                } else {
                    current.grow(taken);
                }
                stack.shrink(taken);
                // A slot update packet is sent for each changed slot, but only while the player
                // has a connection.
                if (player.connection != null) {
                    player.connection.send(player.getInventory().createInventoryUpdatePacket(slot));
                }
            }
        }
    }
}
