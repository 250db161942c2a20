/*
 * Exercises claim and chunk-loader payments end to end through ClaimNetwork, using a non-op
 * visitor and an opped player whose inventory and XP are set up step by step. Each step sends an
 * admin or claim packet, collects the reply payloads into a list, and checks status strings,
 * inventory slot counts, claim and loader counts and the XP balance. Steps depend on earlier
 * state: progressive prices are derived from how many claims or active loaders exist by then, so
 * reordering steps changes the expected totals. In the outer finally, the player's claims are
 * released, the admin settings captured at the start are written back and the player is deopped.
 */
package dev.telreren.forgetest;

import com.mojang.logging.LogUtils;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.claim.ClaimXp;
import dev.telreren.network.AdminActionPayload;
import dev.telreren.network.AdminSnapshotPayload;
import dev.telreren.network.ChunkLoaderStatePayload;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPreviewPayload;
import dev.telreren.network.ClaimResultPayload;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

final class ClaimPaymentGameTests {
    /**
     * x and z are chunk coordinates; the test claims chunks x through x+4 on row z and loads x and
     * x+1, so that row must be free for the claims to succeed.
     */
    static void run(GameTestHelper h, int x, int z) {
        MinecraftServer server = h.getLevel().getServer();
        ClaimManager manager = ClaimManager.get(server);
        // Snapshot of the live admin configuration, used as the baseline for the rejection checks
        // and to restore every setting in the final cleanup.
        AdminSnapshotPayload original = AdminSnapshotPayload.current(false, true);
        ServerPlayer player = ReferenceCommonTests.player(h, GameType.SURVIVAL);
        ServerPlayer visitor = ReferenceCommonTests.player(h, GameType.SURVIVAL);
        // Stands the player in the centre of chunk (x, z); request sends the player's own chunk
        // position alongside the target chunks.
        player.setPos(x * 16 + 8, 64, z * 16 + 8);
        // Fixed item prices: three diamonds per claimed chunk and four emeralds per loaded chunk.
        ClaimPayment claims = new ClaimPayment(ClaimPayment.Mode.ITEM, 100, "minecraft:diamond", 3);
        ClaimPayment loaders = new ClaimPayment(ClaimPayment.Mode.ITEM, 200, "minecraft:emerald", 4);
        AdminActionPayload settings = new AdminActionPayload(16, claims, 10, false, true, false, true, 2, loaders, 0, false, ClaimSafetySettings.current());
        List<AdminSnapshotPayload> adminReplies = new ArrayList<>();
        // The visitor is never opped, so this call must leave the configuration unchanged and send
        // no snapshot back.
        ClaimNetwork.processAdmin(visitor, settings, adminReplies::add);
        check(h, adminReplies.isEmpty() && ClaimPayment.claims().equals(original.claimPayment()), "Non-admin payment packets must not mutate configuration");

        server.getPlayerList().op(player.nameAndId(), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
        try {
            // Limit 99 is paired with an unresolvable item id; the check below confirms the limit
            // was not applied either, so nothing is written unless the whole update is valid.
            AdminActionPayload invalid = new AdminActionPayload(99, new ClaimPayment(ClaimPayment.Mode.ITEM, 100, "missing:currency", 1), 10, false, true, false, true, 2, loaders, 0);
            ClaimNetwork.processAdmin(player, invalid, adminReplies::add);
            check(h, !adminReplies.getLast().accepted() && TelreRenConfig.MAX_CLAIMS.get() == original.limit(), "Unknown items must reject the entire admin update atomically");
            ClaimNetwork.processAdmin(player, settings, adminReplies::add);
            check(h, adminReplies.getLast().accepted() && ClaimPayment.claims().equals(claims) && ClaimPayment.loaders().equals(loaders)
                    && !TelreRenConfig.SERVER_CHUNK_LOADING.get() && TelreRenConfig.CHUNK_LOADING.get(),
                    "Admin must configure payment types and loader switches independently");

            Inventory inv = player.getInventory();
            // Five diamonds sit in slots 0 and 9 against a price of 6 for two chunks, and slot
            // 36's 64 diamonds must not count per the assertion, so the claim is refused with
            // nothing taken.
            inv.setItem(0, new ItemStack(Items.DIAMOND, 2));
            inv.setItem(9, new ItemStack(Items.DIAMOND, 3));
            inv.setItem(10, new ItemStack(Items.EMERALD, 7));
            inv.setItem(36, new ItemStack(Items.DIAMOND, 64));
            check(h, status(player, ClaimActionPayload.Action.CLAIM, x, z, 2).equals("items") && inv.getItem(0).getCount() == 2
                    && inv.getItem(9).getCount() == 3 && manager.count(player.getUUID()) == 0,
                    "Missing items must not partially charge/claim, nor consume equipped armor slots");

            // One offhand diamond brings the usable total to exactly 6, so the claim below must
            // empty slots 0, 9 and the offhand while leaving slot 36 full.
            inv.setItem(Inventory.SLOT_OFFHAND, new ItemStack(Items.DIAMOND, 1));
            ClaimPreviewPayload preview = (ClaimPreviewPayload) request(player, ClaimActionPayload.Action.PREVIEW_CLAIM, x, z, 2).getFirst();
            check(h, preview.status().equals("ok") && preview.cost() == 6 && preview.payment().equals(claims)
                    && inv.getItem(0).getCount() == 2, "Preview must show item count and currency without charging");
            check(h, status(player, ClaimActionPayload.Action.CLAIM, x, z, 2).equals("claimed")
                    && inv.getItem(0).isEmpty() && inv.getItem(9).isEmpty() && inv.getItem(Inventory.SLOT_OFFHAND).isEmpty()
                    && inv.getItem(36).getCount() == 64 && inv.getItem(10).getCount() == 7 && ClaimXp.balance(player) == 0,
                    "Item claim must charge exactly six across inventory and offhand, with no XP charge");
            check(h, status(player, ClaimActionPayload.Action.CLAIM, x, z, 2).equals("already_claimed"),
                    "Repeated item claim must not charge twice");

            // Two chunks at four emeralds each need 8; slot 10 holds only 7, so nothing is charged
            // and no loader starts.
            check(h, status(player, ClaimActionPayload.Action.LOAD, x, z, 2).equals("items") && inv.getItem(10).getCount() == 7
                    && manager.loaderCount(player.getUUID()) == 0, "Insufficient loader items must leave all flags and stacks unchanged");
            // Adding 2 makes 9: the batch takes 8, all 7 from slot 10 and then 1 from slot 11,
            // leaving 1.
            inv.setItem(11, new ItemStack(Items.EMERALD, 2));
            check(h, status(player, ClaimActionPayload.Action.LOAD, x, z, 2).equals("loading_started")
                    && inv.getItem(10).isEmpty() && inv.getItem(11).getCount() == 1 && manager.loaderCount(player.getUUID()) == 2,
                    "Loader payment must use its own item/quantity once for the entire batch");
            check(h, status(player, ClaimActionPayload.Action.LOAD, x, z, 2).equals("already_loaded")
                    && inv.getItem(11).getCount() == 1, "Duplicate loader activation cannot charge again");
            check(h, status(player, ClaimActionPayload.Action.UNLOAD, x, z, 2).equals("loading_stopped")
                    && inv.getItem(11).getCount() == 1, "Unloading must cost nothing and not refund");

            // From here prices come from config entries set directly rather than through an admin
            // packet; x+2 becomes the third owned claim that the progressive step counts.
            inv.clearContent();
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.FREE);
            TelreRenConfig.LOADER_PAYMENT.set(ClaimPayment.Mode.FREE);
            check(h, status(player, ClaimActionPayload.Action.CLAIM, x + 2, z, 1).equals("claimed")
                    && status(player, ClaimActionPayload.Action.LOAD, x + 2, z, 1).equals("loading_started"),
                    "Free mode must ignore stored XP and item prices, with an empty inventory");
            // Stopping this free loader leaves zero active loaders, which the progressive loader
            // price below relies on.
            check(h, status(player, ClaimActionPayload.Action.UNLOAD, x + 2, z, 1).equals("loading_stopped"),
                    "Progressive loader fixture starts without active loaders");

            // The extra true turns on doubling, asserted through payment().doubling(); cost then
            // scales with what the player already owns.
            ClaimPayment progressiveClaims = new ClaimPayment(ClaimPayment.Mode.ITEM, 100, "minecraft:diamond", 3, true);
            ClaimPayment progressiveLoaders = new ClaimPayment(ClaimPayment.Mode.ITEM, 200, "minecraft:emerald", 4, true);
            AdminActionPayload progressiveSettings = new AdminActionPayload(16, progressiveClaims, 10, false, true, false, true, 2,
                    progressiveLoaders, 0, false, ClaimSafetySettings.current());
            ClaimNetwork.processAdmin(player, progressiveSettings, adminReplies::add);
            inv.setItem(0, new ItemStack(Items.DIAMOND, 24));
            inv.setItem(9, new ItemStack(Items.EMERALD, 12));
            // Worked totals: three owned claims (x, x+1, x+2) give 3 × 2^3 = 24 diamonds; with no
            // active loaders the two-chunk batch costs 4 × 2^0 + 4 × 2^1 = 12 emeralds, matching
            // the stacks placed above.
            ClaimPreviewPayload progressiveClaimPreview = (ClaimPreviewPayload) request(player,
                    ClaimActionPayload.Action.PREVIEW_CLAIM, x + 3, z, 1).getFirst();
            ClaimPreviewPayload progressiveLoaderPreview = (ClaimPreviewPayload) request(player,
                    ClaimActionPayload.Action.PREVIEW_LOAD, x, z, 2).getFirst();
            check(h, progressiveClaimPreview.cost() == 24 && progressiveLoaderPreview.cost() == 12
                    && progressiveClaimPreview.payment().doubling() && progressiveLoaderPreview.payment().doubling(),
                    "Progressive item previews use existing claims and sum every selected loader tier");
            check(h, status(player, ClaimActionPayload.Action.CLAIM, x + 3, z, 1).equals("claimed") && inv.getItem(0).isEmpty()
                    && status(player, ClaimActionPayload.Action.LOAD, x, z, 2).equals("loading_started") && inv.getItem(9).isEmpty(),
                    "Progressive item claims and loaders charge exactly the previewed totals");

            // Stops the two loaders just started so the XP loader batch again starts from zero
            // active loaders.
            status(player, ClaimActionPayload.Action.UNLOAD, x, z, 2);
            ClaimPayment progressiveXpClaims = new ClaimPayment(ClaimPayment.Mode.XP, 5, "minecraft:emerald", 1, true);
            ClaimPayment progressiveXpLoaders = new ClaimPayment(ClaimPayment.Mode.XP, 10, "minecraft:diamond", 1, true);
            ClaimNetwork.processAdmin(player, new AdminActionPayload(16, progressiveXpClaims, 10, false, true, false, true, 2,
                    progressiveXpLoaders, 0, false, ClaimSafetySettings.current()), adminReplies::add);
            // With 110 points, the claim at x+4 with four owned claims costs 5 × 2^4 = 80, leaving
            // 30, which exactly pays the 10 + 20 loader batch.
            xp(player, 110);
            ClaimPreviewPayload progressiveXpPreview = (ClaimPreviewPayload) request(player,
                    ClaimActionPayload.Action.PREVIEW_CLAIM, x + 4, z, 1).getFirst();
            check(h, progressiveXpPreview.cost() == 80 && status(player, ClaimActionPayload.Action.CLAIM, x + 4, z, 1).equals("claimed")
                    && ClaimXp.balance(player) == 30, "Progressive XP claim charges base × 2^owned");
            check(h, status(player, ClaimActionPayload.Action.LOAD, x, z, 2).equals("loading_started")
                    && ClaimXp.balance(player) == 0, "Progressive XP loader batch sums 10 + 20 atomically");

            // Each round-trip encodes into this one buffer, decodes it back and compares with
            // equals; clear resets it between payloads, and release in the finally frees the Netty
            // buffer even when a check fails.
            RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
            try {
                AdminActionPayload.STREAM_CODEC.encode(wire, settings);
                check(h, AdminActionPayload.STREAM_CODEC.decode(wire).equals(settings), "Admin payment action codec must round-trip");
                wire.clear();
                // The last reply is the snapshot from the progressive XP admin update, so doubling
                // prices are part of this round-trip.
                AdminSnapshotPayload snapshot = adminReplies.getLast();
                AdminSnapshotPayload.STREAM_CODEC.encode(wire, snapshot);
                check(h, AdminSnapshotPayload.STREAM_CODEC.decode(wire).equals(snapshot), "Admin payment snapshot codec must round-trip");
                wire.clear();
                ChunkLoaderStatePayload publicState = ChunkLoaderStatePayload.current(1);
                ChunkLoaderStatePayload.STREAM_CODEC.encode(wire, publicState);
                check(h, ChunkLoaderStatePayload.STREAM_CODEC.decode(wire).equals(publicState), "Public prices and server cap must round-trip");
                wire.clear();
                // preview is the fixed-price preview taken earlier, reused here for its currency
                // and count.
                ClaimPreviewPayload.STREAM_CODEC.encode(wire, preview);
                check(h, ClaimPreviewPayload.STREAM_CODEC.decode(wire).equals(preview), "Preview currency/count must round-trip");
            } finally {
                wire.release();
            }
            LogUtils.getLogger().info("BETTER_CLAIM_PAYMENTS_PASSED: fixed/progressive XP and items, claims/loaders, offhand, atomic rejection, free mode, admin authorization and codecs");
        } finally {
            // Releases chunks x..x+5 on row z once as a batch and then one at a time, ignoring
            // each status, so every claim made at x through x+4 is targeted whichever way the
            // batch request goes.
            status(player, ClaimActionPayload.Action.UNCLAIM, x, z, 6);
            for (int i = 0; i < 6; i++) {
                status(player, ClaimActionPayload.Action.UNCLAIM, x + i, z, 1);
            }
            // Rebuilds an admin action from every field of the original snapshot; replies are
            // discarded because nothing is checked after restoring.
            ClaimNetwork.processAdmin(player, new AdminActionPayload(original.limit(), original.claimPayment(), original.radius(),
                    original.adjacent(), original.explosions(), original.operatorBypass(), original.chunkLoading(), original.loaderLimit(),
                    original.loaderPayment(), original.serverLoaderLimit(), original.serverChunkLoading(), original.safety()), ignored -> {});
            server.getPlayerList().deop(player.nameAndId());
        }
    }

    /**
     * Builds count adjacent target chunks going +x from (x, z), sends them as one action tagged
     * with the player's current chunk and dimension id, and returns every reply payload in order.
     */
    private static List<CustomPacketPayload> request(ServerPlayer player, ClaimActionPayload.Action action, int x, int z, int count) {
        ArrayList<ClaimActionPayload.Chunk> chunks = new ArrayList<>();
        for (int i = 0; i < count; i++) chunks.add(new ClaimActionPayload.Chunk(x + i, z));
        ArrayList<CustomPacketPayload> result = new ArrayList<>();
        ClaimNetwork.process(player, new ClaimActionPayload(action, player.chunkPosition().x(), player.chunkPosition().z(), chunks, 900)
                .inDimension(player.level().dimension().identifier().toString()), result::add);
        return result;
    }

    /**
     * Takes the first ClaimResultPayload among the replies; orElseThrow throws
     * NoSuchElementException if the server sent none, failing the test.
     */
    private static String status(ServerPlayer player, ClaimActionPayload.Action action, int x, int z, int count) {
        return request(player, action, x, z, count).stream().filter(ClaimResultPayload.class::isInstance).map(ClaimResultPayload.class::cast)
                .findFirst().orElseThrow().status();
    }

    /**
     * Zeroes levels, progress and total experience before granting value points, so the balance
     * starts from exactly value instead of adding to earlier XP.
     */
    private static void xp(ServerPlayer player, int value) {
        player.setExperienceLevels(0);
        player.setExperiencePoints(0);
        player.totalExperience = 0;
        player.giveExperiencePoints(value);
    }

    /**
     * Wraps the message in a literal Component so a false condition fails the game test with that
     * text.
     */
    private static void check(GameTestHelper h, boolean condition, String message) {
        h.assertTrue(condition, Component.literal(message));
    }
}
