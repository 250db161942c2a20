/*
 * Drives the claim map through the real client and checks the outcome on the server through
 * ClaimManager and the XP balance. Chunk coordinates are turned into screen points by x and z;
 * select presses, drags and releases between two chunks, then waits a tick for the preview reply.
 * Confirm clicks the confirm button and ticks once so the action is applied. Tests that need a
 * claim to land at once set the claim delay to 0, and it is set back to 30 after each test. The
 * tests cover claiming, unclaiming, loaders, a batch refused after its preview, a reservation
 * being cancelled, server claims for an operator, the terrain cache across a restart, and panning
 * and resizing.
 */
package dev.telreren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimXp;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClaimMapScreenTest extends ClaimClientHarness {
    /**
     * Button number for panning the map by dragging.
     */
    private static final int SECONDARY = 3;
    /**
     * Set by openMap or by the first select; later selects reuse it.
     */
    private ClaimMapScreen map;

    @AfterEach
    void restoreDelay() {
        // The delay is shared configuration, so a value of 0 set by one test would otherwise carry
        // over to the next, such as the reservation test that depends on it.
        TelreRenConfig.CLAIM_DELAY.set(30);
    }

    private double x(int chunk) {
        // Adds 9 to the chunk's screen position so the point falls inside the chunk's cell rather
        // than on its edge.
        return map.screenX(chunk) + 9;
    }

    private double z(int chunk) {
        return map.screenY(chunk) + 9;
    }

    private ClaimEntry claim(int cx, int cz) {
        // Returns null for an unclaimed chunk, which the assertNull checks rely on.
        return ClaimManager.get(standIn.server()).at(alex.level(), cx, cz);
    }

    /** Opens the map with key U; clicks or drags chunks from the first to the last, then waits for the preview. */
    private void select(int fromX, int fromZ, int toX, int toZ) {
        if (map == null) map = openMap();
        press(x(fromX), z(fromZ), PRIMARY);
        // The drag delta covers the whole distance, so from chunk 0 to chunk 1 it is x(1) - x(0);
        // when both ends are the same chunk it is 0 and the gesture is a click.
        drag(x(toX), z(toZ), PRIMARY, x(toX) - x(fromX), z(toZ) - z(fromZ));
        release(x(toX), z(toZ), PRIMARY);
        // The preview is computed from the server's reply, which only arrives after a tick.
        standIn.tick(1);
    }

    private void confirm() {
        click(button("better_claim.map.confirm"));
        standIn.tick(1);
    }

    @Test
    void keyOpensTheMapAndADragClaimsARectangleAtThePreviewedPrice() {
        // With no delay, confirming claims the chunks at once instead of reserving them.
        TelreRenConfig.CLAIM_DELAY.set(0);
        assertNull(ClaimClientState.snapshot());
        map = openMap();
        // Opening the map brings the first snapshot; before that there is none.
        assertEquals(0, ClaimClientState.snapshot().playerX(), "the snapshot of the player's area arrived");

        select(0, 0, 1, 1);
        // A 2 by 2 rectangle is 4 chunks, and 4 × 10 gives 40, the same per-chunk price as the
        // single chunk costing 10 in the reservation test.
        assertEquals(40, ClaimClientState.preview().cost());
        assertTrue(shown(0, 0).contains("Cost: 40 XP"), "the preview shows the price");
        assertTrue(button("better_claim.map.confirm").active);

        long xp = ClaimXp.balance(alex);
        confirm();
        assertEquals(xp - 40, ClaimXp.balance(alex));
        // The rectangle is exactly the four chunks from 0, 0 to 1, 1; chunk 2, 1 lies outside it.
        for (int[] chunk : new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}}) assertNotNull(claim(chunk[0], chunk[1]));
        assertNull(claim(2, 1));
        // Hovering over chunk 1, 1 makes the screen draw that claim's details. 4 is the count of
        // claimed chunks, next to the 64 that ClaimCommandsTest reads as maxClaims.
        String shown = shown(x(1), z(1));
        assertTrue(shown.contains("better_claim.map.claims_count(4, 64)"), shown);
        assertTrue(shown.contains("Unnamed area · Alex"), "the hovered chunk shows the claim: " + shown);
        assertTrue(shown.contains("Chunks claimed."), shown);
    }

    @Test
    void unclaimAndLoaderFromTheMap() {
        TelreRenConfig.CLAIM_DELAY.set(0);
        select(0, 0, 1, 0);
        confirm();

        click(button("better_claim.map.unclaim"));
        // In unclaim mode, a press and release on the same chunk selects just that chunk.
        select(1, 0, 1, 0);
        assertEquals("ok", ClaimClientState.preview().status());
        confirm();
        assertNull(claim(1, 0));
        assertNotNull(claim(0, 0));
        assertTrue(shown(x(1), z(0)).contains("Chunk 1, 0 · Unclaimed"));

        long xp = ClaimXp.balance(alex);
        // The loaders tab switches confirm to turning on a loader for an already claimed chunk,
        // here at 100 XP.
        click(button("better_claim.map.loaders_tab"));
        select(0, 0, 0, 0);
        assertEquals(100, ClaimClientState.preview().cost());
        confirm();
        assertTrue(claim(0, 0).forceLoaded(), "the loader is switched on");
        assertEquals(xp - 100, ClaimXp.balance(alex));
        assertEquals(1, ClaimClientState.loading().owned());
    }

    @Test
    void aBatchRefusedAfterThePreviewKeepsTheSelection() {
        TelreRenConfig.CLAIM_DELAY.set(0);
        select(0, 0, 1, 0);
        confirm();
        click(button("better_claim.map.unclaim"));
        select(0, 0, 1, 0);
        // The server is called with part of the batch after the preview and before the confirm;
        // the confirm that follows is refused, and chunk 1, 0 stays claimed.
        ClaimManager.get(standIn.server()).unclaimBatchStatus(alex, List.of(new ChunkPos(0, 0)));
        confirm();
        assertNotNull(claim(1, 0));
        assertTrue(shown(0, 0).contains("This chunk is not"), "the refusal is shown");
        assertTrue(button("better_claim.map.discard").active, "the selection stays for another try");
    }

    @Test
    void reservationCancelledFromTheMap() {
        // No delay is set here, so the default of 30 applies and confirming only makes a
        // reservation, which is paid for at once.
        long xp = ClaimXp.balance(alex);
        select(0, 0, 0, 0);
        confirm();
        var safety = ClaimManager.get(standIn.server()).safety();
        assertTrue(safety.pending(alex), "with a claim delay the chunk is reserved first");
        assertNull(claim(0, 0));
        assertEquals(xp - 10, ClaimXp.balance(alex));

        // With the selection empty, the discard slot holds the reservation's cancel button.
        var cancel = button("better_claim.safety.cancel");
        assertTrue(cancel.active, "an empty selection turns discard into cancelling the reservation");
        click(cancel);
        standIn.tick(1);
        assertFalse(safety.pending(alex));
        assertEquals(xp, ClaimXp.balance(alex), "the payment is returned");
        // Many ticks after the cancel, the chunk is still unclaimed.
        standIn.tick(700);
        assertNull(claim(0, 0), "a cancelled reservation never becomes a claim");
    }

    @Test
    void serverClaimsToggleOnlyForAnOperator() {
        TelreRenConfig.CLAIM_DELAY.set(0);
        map = openMap();
        assertFalse(shows("better_claim.map.owner_player"));

        standIn.server().getPlayerList().op(new NameAndId(alex.getUUID(), "Alex"));
        // The operator status reaches the map with a later snapshot, which these ticks wait for.
        standIn.tick(40);
        assertTrue(shows("better_claim.map.owner_player"), "the next snapshot says the player is an operator");
        var owner = button("better_claim.map.owner_player");
        // Switches the map to server scope, so the next claim belongs to the server rather than to
        // Alex.
        click(owner);
        select(3, 3, 3, 3);
        confirm();
        assertTrue(claim(3, 3).isServerClaim());

        standIn.server().getPlayerList().deop(new NameAndId(alex.getUUID(), "Alex"));
        // After the deop, the refresh in server scope is refused, and the map hides the toggle
        // kept in owner and falls back to Alex's own claims.
        standIn.tick(42);
        assertFalse(owner.visible, "the refused server-scope refresh turns the map back to the player's claims");
        select(4, 4, 4, 4);
        confirm();
        assertFalse(claim(4, 4).isServerClaim(), "a player who lost operator rights claims for himself again");
    }

    @Test
    void terrainSeenAroundThePlayerIsWrittenWhenHeLeavesAndDrawnAgainAfterARestart() {
        openMap();
        // Gives the client time to capture the terrain around the player before the tiles are
        // counted.
        standIn.tick(20);
        int seen = terrainDrawn();
        assertTrue(seen > 4, "the map draws the chunks captured around the player: " + seen);

        standIn.leave("Alex");
        standIn.tick(1);
        // The tiles are stored under the game directory, by the map id of the claim manager and by
        // dimension.
        Path terrain = Minecraft.getInstance().gameDirectory.toPath().resolve("better_claim/terrain")
                .resolve(ClaimManager.get(standIn.server()).mapId().toString());
        assertTrue(Files.isRegularFile(terrain.resolve("minecraft_overworld/r.0.0.bin")), "the client wrote the tiles on leaving");

        standIn.stop();
        // A new server on the same world directory, so the map id and with it the tile folder are
        // the same as before.
        standIn = new StandInServer(world, line -> { });
        alex = standIn.join("Alex", 8, 8);
        openMap();
        standIn.tick(1);
        int drawn = terrainDrawn();
        // Only one tick passes after the restart, so any tiles beyond those captured in that tick
        // must come from the files written on leaving.
        assertTrue(drawn >= seen, "two ticks capture 8 chunks; the rest are the first start's tiles read back: " + drawn);
    }

    /** How many terrain tiles the map draws. */
    private static int terrainDrawn() {
        // A one-element array gives the anonymous class below a counter it can change.
        int[] tiles = {0};
        // Each blit counts as one tile; every other drawing call falls through to the base class.
        screen().extractRenderState(new GuiGraphicsExtractor(427, 240) {
            @Override
            public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
                    int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) { tiles[0]++; }
        }, 0, 0, 0);
        return tiles[0];
    }

    @Test
    void panNeverSelectsAndResizeCancelsAHalfMadeRectangle() {
        map = openMap();
        var discard = button("better_claim.map.discard");
        double start = x(0);
        // While the secondary button drags the map by 40, a primary click on chunk 2 arrives
        // before the secondary release.
        press(x(0), z(0), SECONDARY);
        drag(x(0) + 40, z(0), SECONDARY, 40, 0);
        press(x(2), z(2), PRIMARY);
        release(x(2), z(2), PRIMARY);
        release(x(0) + 40, z(0), SECONDARY);
        standIn.tick(1);
        // The pan moves each chunk's screen position by exactly the distance dragged.
        assertEquals(start + 40, x(0), "a drag with the secondary button pans the map");
        assertFalse(discard.active, "neither the pan nor a click during it selects");

        select(0, 0, 0, 0);
        // Starts a rectangle from chunk 3 to chunk 5 and resizes before releasing; the discard
        // button is looked up again after the resize.
        press(x(3), z(3), PRIMARY);
        drag(x(5), z(5), PRIMARY, 36, 36);
        map.resize(427, 240);
        discard = button("better_claim.map.discard");
        release(x(5), z(5), PRIMARY);
        standIn.tick(1);
        assertTrue(discard.active, "the selection made before the rectangle stays");
        // 10 is the price of the single chunk 0, 0, so none of the rectangle from chunk 3 to 5 was
        // kept.
        assertEquals(10, ClaimClientState.preview().cost(), "the resize dropped the unfinished rectangle");
    }
}
