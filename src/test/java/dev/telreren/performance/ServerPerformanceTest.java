/*
 * Runs the server performance handlers on a StandInServer: queued login admission, asynchronous
 * player file writes, autosaves spread over ticks, deferred world metadata writes, queued chunk
 * autosaves, spawn preparation and chunk sending, spawn ticket expiry, and indexed advancement
 * criteria. Each test flips TelreRenConfig switches directly and measures the effect through files
 * in the world directory, ticket counts, saved chunk lists or awarded criteria. The AfterEach hook
 * stops the server if the test did not, and reloads the config spec in a finally block, so the
 * reload runs even when stopping throws.
 */
package dev.telreren.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.advancements.triggers.InventoryChangeTrigger;
import net.minecraft.advancements.triggers.RecipeUnlockedTrigger;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server performance handlers as the stand-in server runs them, each with its setting on and off. */
class ServerPerformanceTest {
    @TempDir
    Path world;
    private StandInServer standIn;
    private MinecraftServer server;

    @BeforeEach
    void start() {
        // Log lines are dropped; no test here reads them.
        standIn = new StandInServer(world, line -> { });
        server = standIn.server();
    }

    @AfterEach
    void stop(@TempDir Path fresh) {
        try {
            // A test that already called stopNow leaves the field null, so the server is not
            // stopped twice.
            if (standIn != null) stopNow();
        } finally {
            TelreRenConfig.SPEC.load(new MinecraftServer(fresh));
        }
    }

    /**
     * The field is cleared before stopping, so a stop that throws, as the metadata test expects,
     * is not retried by the AfterEach hook.
     */
    private void stopNow() {
        var running = standIn;
        standIn = null;
        running.stop();
    }

    // The server saves automatically every 6000 ticks, in the last tick of this run.
    private void tickToAutosave() {
        // At tick count 6100 this runs 5900 ticks, to 12000. The amount is never zero, so a call
        // always reaches the next autosave.
        standIn.tick(6000 - server.getTickCount() % 6000);
    }

    private ServerConfigurationPacketListenerImpl login(Connection connection) {
        var login = new ServerConfigurationPacketListenerImpl(server, connection, new CommonListenerCookie());
        // Finishing configuration only queues the login; admission happens on later server ticks.
        login.handleConfigurationFinished(new ServerboundFinishConfigurationPacket());
        return login;
    }

    private static List<Integer> admitted(List<ServerConfigurationPacketListenerImpl> logins) {
        // The indices of the logins that have been admitted, in index order.
        return IntStream.range(0, logins.size()).filter(i -> logins.get(i).finished()).boxed().toList();
    }

    @Test
    void finishedLoginsAreAdmittedTwoPerTick() {
        var connections = Stream.generate(Connection::new).limit(6).toList();
        var logins = connections.stream().map(this::login).toList();
        // Login 1 disconnects itself and login 2 loses its connection, so neither should be
        // admitted.
        logins.get(1).disconnect(Component.literal("Left"));
        connections.get(2).disconnect(Component.literal("Lost"));
        assertEquals(List.of(), admitted(logins));
        // Up to two a tick within a time budget, so at least one; in queue order, and logins that left take no turn.
        var order = List.of(0, 3, 4, 5);
        // The bound of four ticks fails the test if admission ever stalls.
        for (int tick = 0; tick < 4 && admitted(logins).size() < 4; tick++) {
            int before = admitted(logins).size();
            standIn.tick(1);
            var now = admitted(logins);
            assertTrue(now.size() - before == 1 || now.size() - before == 2, now.toString());
            assertEquals(order.subList(0, now.size()), now);
        }
        assertEquals(order, admitted(logins));

        // The queue holds 256 logins, so login index 255 still waits connected while the 257th is
        // disconnected.
        var crowd = Stream.generate(Connection::new).limit(257).toList();
        var waiting = crowd.stream().map(this::login).toList();
        assertTrue(crowd.get(255).isConnected());
        assertFalse(crowd.get(256).isConnected(), "a full queue turns the login away");

        TelreRenConfig.SMOOTH_PLAYER_JOINS.set(false);
        standIn.tick(1);
        // All 256 queued logins are admitted in the single tick after smoothing is turned off.
        assertEquals(256, admitted(waiting).size(), "without smoothing the queue empties in one tick");
        assertTrue(login(new Connection()).finished(), "and a login is admitted at once");
    }

    @Test
    void playerFilesAreWrittenOffTheServerThreadAndFinishedBeforeReadsAndOnStop() throws IOException {
        ServerPlayer alex = standIn.join("Alex", 0, 0);
        // The player list's storage is read through its accessor to count the writes still queued.
        var storage = (AsyncPlayerStorage) PlayerListDataAccessor.get(server.getPlayerList());
        Path data = world.resolve("playerdata/" + alex.getStringUUID() + ".dat");
        Path stats = world.resolve("stats/" + alex.getStringUUID() + ".json");
        Path advancements = world.resolve("advancements/" + alex.getStringUUID() + ".json");

        // A second counter bound to the same stats file as Alex's.
        var counter = new ServerStatsCounter(server, stats);
        counter.setValue("minecraft:jump", 5);
        counter.save();
        assertEquals(1, storage.telreRen$pendingWrites(), "the save is left to the writer");
        // Reading the file through a new counter first finishes the queued write, so it sees 5 and
        // the pending count drops to 0.
        assertEquals(5, new ServerStatsCounter(server, stats).getValue("minecraft:jump"), "a read waits for the player's writes");
        assertEquals(0, storage.telreRen$pendingWrites());
        standIn.leave("Alex");
        // Leaving queues the player's save.
        assertTrue(storage.telreRen$pendingWrites() > 0);
        alex = standIn.join("Alex", 0, 0);
        assertEquals(0, storage.telreRen$pendingWrites(), "loading the player waits for its save");
        assertTrue(Files.exists(data));

        TelreRenConfig.ASYNC_PLAYER_FILES.set(false);
        counter.setValue("minecraft:jump", 6);
        counter.save();
        alex.getAdvancements().save();
        assertEquals(0, storage.telreRen$pendingWrites());
        // With async writes off, both saves reach the disk before returning.
        assertTrue(Files.readString(stats).contains("\"minecraft:jump\":6"), "written at once");
        assertTrue(Files.exists(advancements));

        TelreRenConfig.ASYNC_PLAYER_FILES.set(true);
        Files.delete(advancements);
        Files.delete(data);
        // Both files are deleted, and only the advancements save is queued. Stopping must
        // therefore save the player data itself and also finish that write.
        alex.getAdvancements().save();
        assertEquals(1, storage.telreRen$pendingWrites());
        stopNow();
        assertTrue(Files.exists(advancements) && Files.exists(data), "stopping saves the players and finishes every write");
        assertEquals(0, storage.telreRen$pendingWrites());
    }

    private long playerFiles() throws IOException {
        try (var files = Files.list(world.resolve("playerdata"))) {
            // Only .dat files are counted, so a backup or temporary file does not count as a saved
            // player.
            return files.filter(file -> file.toString().endsWith(".dat")).count();
        }
    }

    private void deletePlayerFiles() throws IOException {
        try (var files = Files.list(world.resolve("playerdata"))) {
            for (Path file : files.toList()) Files.delete(file);
        }
    }

    @Test
    void automaticSavesSpreadPlayersOverTicksAndLeaveWorldMetadataToAWriter() throws IOException {
        // Synchronous writes make each save show up in the directory at once.
        TelreRenConfig.ASYNC_PLAYER_FILES.set(false);
        for (String name : List.of("Alex", "Bea", "Cid")) standIn.join(name, 0, 0);
        // The directory is created so playerFiles can list it before any player is saved.
        Files.createDirectories(world.resolve("playerdata"));
        tickToAutosave();
        // Three players are saved one per tick: one in the autosave tick, then two and three.
        assertEquals(1, playerFiles(), "the autosave tick saves one player");
        standIn.tick(1);
        assertEquals(2, playerFiles());
        standIn.tick(1);
        assertEquals(3, playerFiles());

        deletePlayerFiles();
        tickToAutosave();
        // The full save comes right after the autosave tick that saved one player, and it saves
        // the other two at once.
        server.saveEverything(false, true, true);
        assertEquals(3, playerFiles(), "a full save saves everyone at once");
        deletePlayerFiles();
        standIn.tick(2);
        assertEquals(0, playerFiles(), "and ends the spread autosave");

        // With smoothing off, the autosave tick saves all three players together.
        TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.set(false);
        tickToAutosave();
        assertEquals(3, playerFiles());

        // A directory in level.dat's place makes its write fail; where the failure shows tells where it was written.
        server.saveEverything(false, true, true);
        // The blocker entry keeps the new directory non-empty, so the write cannot delete it or
        // replace it with a file.
        Files.delete(world.resolve("level.dat"));
        Files.createDirectories(world.resolve("level.dat/blocker"));
        TelreRenConfig.ASYNC_WORLD_METADATA.set(false);
        // With async metadata off, the write fails inside the autosave tick.
        assertThrows(UncheckedIOException.class, this::tickToAutosave, "written in the autosave itself");
        TelreRenConfig.ASYNC_WORLD_METADATA.set(true);
        var failure = assertThrows(IllegalStateException.class, () -> {
            tickToAutosave();
            // The writer runs off the server thread, so ticks repeat for up to ten seconds with
            // short sleeps until a tick reports the failure. If none does, assertThrows fails.
            for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
                Thread.sleep(2);
                standIn.tick(1);
            }
        }, "the writer's failure is reported by a later tick");
        assertTrue(failure.getMessage().contains("could not persist world metadata"), failure.getMessage());
        assertThrows(IllegalStateException.class, this::stopNow, "nor does the server stop with its world metadata unsaved");
    }

    @Test
    void automaticChunkSavesRunInTheFollowingTicksAndFlushingSavesStayWhole() {
        ServerChunkCache chunks = server.overworld().getChunkSource();
        // A ticket type of its own, so only these chunks are held loaded.
        var forced = new TicketType();
        // Forty chunks in an 8 by 5 grid: x runs 0 to 7 and z runs 0 to 4.
        for (int i = 0; i < 40; i++) chunks.addTicketWithRadius(forced, new ChunkPos(i % 8, i / 8), 0);
        // The chunk map records each saved chunk in order, so duplicates would show.
        List<ChunkPos> saved = chunks.chunkMap.saved;

        TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(false);
        tickToAutosave();
        assertEquals(40, saved.size());
        // No chunk is saved twice.
        assertEquals(40, Set.copyOf(saved).size());

        TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(true);
        saved.clear();
        tickToAutosave();
        assertEquals(List.of(), saved, "the automatic save only queues the chunks");
        // The supplier answers false, so these ticks have no spare time, yet the queued saves
        // still run.
        for (int tick = 0; tick < 40 && saved.size() < 40; tick++) server.tickServer(() -> false);
        assertEquals(40, saved.size(), "later ticks save them, even without spare time");
        assertEquals(40, Set.copyOf(saved).size());

        saved.clear();
        tickToAutosave();
        server.saveEverything(false, true, true);
        // Flushing writes the 40 chunks queued by the autosave in the same call.
        assertEquals(40, saved.size(), "a flushing save writes every queued chunk at once");
    }

    private static int spawnTickets(ServerChunkCache chunks, List<ChunkPos> spots) {
        return spots.stream().mapToInt(pos -> chunks.ticketCount(TicketType.PLAYER_SPAWN, pos)).sum();
    }

    @Test
    void spawnPreparationWaitsForItsTurnAndTheEntitiesAroundTheSpawn() {
        ServerPlayer alex = standIn.join("Alex", 0, 0);
        standIn.tick(20); // Alex's own spawn ticket expires
        ServerChunkCache overworld = server.overworld().getChunkSource();
        ChunkPos spawn = new ChunkPos(0, 0);

        TelreRenConfig.SMOOTH_PLAYER_JOINS.set(false);
        // A task for a player who never joins, so its tickets are the only new ones at the spawn.
        var direct = new PrepareSpawnTask(server, new NameAndId(UUID.randomUUID(), "Dan"));
        direct.start(packet -> { });
        assertFalse(direct.tick(), "the spawn chunks load");
        assertTrue(direct.tick());
        // With smoothing off, the finished task leaves no spawn ticket at chunk 0,0.
        assertEquals(0, overworld.ticketCount(TicketType.PLAYER_SPAWN, spawn));
        var sender = new PlayerChunkSender();
        sender.sendNextChunks(alex);
        // A new sender sends its first batch in the same tick.
        assertEquals(1, sender.batchesSent());

        TelreRenConfig.SMOOTH_PLAYER_JOINS.set(true);
        var queued = new PrepareSpawnTask(server, new NameAndId(UUID.randomUUID(), "Eve"));
        queued.start(packet -> { });
        // With smoothing on, the task needs four ticks. It first waits for the login queue, then
        // for the spawn chunks, then for the entities around the spawn. Meanwhile it holds one
        // spawn ticket.
        assertFalse(queued.tick(), "the start waits for the login queue");
        standIn.tick(1);
        assertFalse(queued.tick(), "the spawn chunks load");
        assertFalse(queued.tick(), "the entities around the spawn are not loaded yet");
        assertEquals(1, overworld.ticketCount(TicketType.PLAYER_SPAWN, spawn));
        assertTrue(queued.tick());
        var smoothed = new PlayerChunkSender();
        smoothed.sendNextChunks(alex);
        smoothed.sendNextChunks(alex);
        // Two calls within the same tick still send nothing.
        assertEquals(0, smoothed.batchesSent(), "the first chunks wait for the next tick");
        standIn.tick(1);
        smoothed.sendNextChunks(alex);
        assertEquals(1, smoothed.batchesSent());

        // Expired spawn tickets leave two per tick.
        ServerChunkCache nether = server.getLevel(Level.NETHER).getChunkSource();
        // Five spawn tickets in the nether, ten chunks apart on x.
        List<ChunkPos> spots = IntStream.range(0, 5).mapToObj(i -> new ChunkPos(i * 10, 0)).toList();
        spots.forEach(pos -> nether.addTicketWithRadius(TicketType.PLAYER_SPAWN, pos, 0));
        // After 20 ticks all five are still present. They leave two per tick over the next three
        // ticks: five, three, one, zero.
        standIn.tick(20);
        assertEquals(5, spawnTickets(nether, spots));
        standIn.tick(1);
        assertEquals(3, spawnTickets(nether, spots));
        standIn.tick(1);
        assertEquals(1, spawnTickets(nether, spots));
        standIn.tick(1);
        assertEquals(0, spawnTickets(nether, spots));
        TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.set(false);
        spots.forEach(pos -> nether.addTicketWithRadius(TicketType.PLAYER_SPAWN, pos, 0));
        standIn.tick(20);
        assertEquals(5, spawnTickets(nether, spots));
        standIn.tick(1);
        // With smoothing off, all five expire in the same tick.
        assertEquals(0, spawnTickets(nether, spots));
    }

    private static ItemPredicate itemIn(HolderSet<Item> items) {
        return new ItemPredicate(Optional.of(items));
    }

    /** Registers inventory and recipe listeners, triggers them, and returns what was awarded and how often the other recipe was checked. */
    private static List<String> trigger(ServerPlayer player, int[] otherRecipeChecks) {
        PlayerAdvancements advancements = player.getAdvancements();
        Map<PlayerAdvancements.TriggerInstanceKey, String> names = new HashMap<>();
        // Four inventory listeners: a direct list with the diamond, a named set with the diamond,
        // cobblestone, and a predicate with no items.
        var inventory = advancements.getOrCreateTriggerMapForType(CriteriaTriggers.INVENTORY_CHANGED);
        var diamond = Items.DIAMOND.builtInRegistryHolder();
        Map<String, List<ItemPredicate>> items = Map.of(
                "diamond", List.of(itemIn(new HolderSet.Direct<>(List.of(diamond)))),
                "tagged", List.of(itemIn(new HolderSet.Named<>(List.of(diamond)))),
                "cobblestone", List.of(itemIn(new HolderSet.Direct<>(List.of(Items.COBBLESTONE.builtInRegistryHolder())))),
                "any item", List.of(new ItemPredicate(Optional.empty())));
        items.forEach((name, predicates) -> {
            var key = new PlayerAdvancements.TriggerInstanceKey();
            names.put(key, name);
            inventory.put(key, new InventoryChangeTrigger.TriggerInstance(predicates));
        });

        var recipes = advancements.getOrCreateTriggerMapForType(CriteriaTriggers.RECIPE_UNLOCKED);
        ResourceKey<Recipe<?>> bread = ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("recipe")), Identifier.withDefaultNamespace("bread"));
        Holder<Recipe<?>> breadRecipe = new Holder<>() {
            @Override public Recipe<?> value() { return null; }
            // is compares by identity with the bread key, the same key passed to each trigger
            // below.
            @Override public boolean is(ResourceKey<Recipe<?>> key) { return key == bread; }
        };
        Holder<Recipe<?>> cakeRecipe = new Holder<>() {
            @Override public Recipe<?> value() { return null; }
            @Override public boolean is(ResourceKey<Recipe<?>> key) {
                // Each check of the cake recipe is counted, since it can never match bread.
                otherRecipeChecks[0]++;
                return false;
            }
        };
        for (var entry : Map.of("bread recipe", breadRecipe, "cake recipe", cakeRecipe).entrySet()) {
            var key = new PlayerAdvancements.TriggerInstanceKey();
            names.put(key, entry.getKey());
            recipes.put(key, new RecipeUnlockedTrigger.TriggerInstance(new HolderSet.Direct<>(List.of(entry.getValue()))));
        }

        CriteriaTriggers.INVENTORY_CHANGED.trigger(player, player.getInventory(), new ItemStack(Items.DIAMOND));
        // Three bread unlocks, so the bread criterion is awarded three times.
        for (int i = 0; i < 3; i++) CriteriaTriggers.RECIPE_UNLOCKED.trigger(player, new RecipeHolder<Recipe<?>>(bread, null));
        // Awarded keys are mapped back to listener names and sorted to match the expected list.
        return advancements.awarded().stream().map(names::get).sorted().toList();
    }

    @Test
    void criterionTriggersCheckOnlyTheListenersThatCanMatch() {
        // Cobblestone and the cake recipe never match, so neither appears.
        var awarded = List.of("any item", "bread recipe", "bread recipe", "bread recipe", "diamond", "tagged");
        int[] checks = {0};
        assertEquals(awarded, trigger(standIn.join("Alex", 0, 0), checks));
        // With the index, the cake recipe is checked once across all three unlocks.
        assertEquals(1, checks[0], "a recipe that cannot match is ruled out once");

        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(false);
        checks[0] = 0;
        assertEquals(awarded, trigger(standIn.join("Bea", 0, 0), checks));
        // Without the index, it is checked once for each of the three unlocks.
        assertEquals(3, checks[0], "without the index every trigger checks it");
    }
}
