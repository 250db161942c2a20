/*
 * Measures how long eight server-owned cold claim loaders take to become active from unloaded
 * terrain, then checks that the temporary preload tickets are released correctly when loading is
 * cancelled. The constructor builds the claims with server loading switched off and then switches
 * it on. `run` hooks the server tick events so that `before` and `after` time each tick through
 * the shared static `current`. Once every claim is active, `after` writes a timing report and, one
 * tick later, `verifyCancellation` runs 100 start and cancel cycles against a fresh claim before
 * the test succeeds.
 */
package dev.telreren.forgetest;

import com.google.gson.GsonBuilder;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimChunkLoading;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimSavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.TicketStorage;
import net.minecraftforge.event.TickEvent;

public final class ClaimLoaderPerformanceTest {
    private final GameTestHelper h; private final ClaimManager manager; private final ClaimSavedData data;
    private final List<ClaimEntry> claims = new ArrayList<>();
    /**
     * Per-tick samples in milliseconds, summarised by `summary` when the run finishes.
     */
    private final List<Double> hookMillis = new ArrayList<>(), tickMillis = new ArrayList<>();
    private long tickStart, hookStart; private int ticks, checks; private boolean done;
    private final long started = System.nanoTime();
    /**
     * Static so that the bus listeners, which are never removed, can reach the running instance;
     * it is set to null on completion so that later ticks do nothing.
     */
    private static ClaimLoaderPerformanceTest current;

    private ClaimLoaderPerformanceTest(final GameTestHelper helper) {
        h=helper; manager=ClaimManager.get(h.getLevel().getServer());
        data=h.getLevel().getServer().overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        // Server loading stays off while the claims are added, so loading only begins at the
        // refresh at the end of the constructor.
        TelreRenConfig.SERVER_CHUNK_LOADING.set(false); TelreRenConfig.MAX_SERVER_LOADERS.set(0); manager.chunkLoading().refresh();
        // Claims sit 32 chunks apart on x at z=1000 (chunks 1000, 1032 … 1224), and each chunk is
        // asserted to be unloaded before the run starts.
        for(int i=0;i<8;i++){int x=1000+i*32,z=1000;h.assertTrue(h.getLevel().getChunkSource().getChunkNow(x,z)==null,Component.literal("Benchmark starts in unloaded terrain"));
            // Each claim is persisted and marked force-loaded, and kept in `claims` for the
            // completion check in `after`.
            ClaimEntry c=new ClaimEntry(h.getLevel().dimension().identifier().toString(),x,z,ClaimEntry.SERVER_OWNER_ID,"Server","Cold loader",0,31,"cold-"+i,List.of(),Map.of(),false,"","");data.addClaim(c);data.setForceLoaded(c,true);claims.add(c);}
        TelreRenConfig.SERVER_CHUNK_LOADING.set(true); manager.chunkLoading().refresh(); }

    /**
     * The Pre listener sits at the top of the byte priority range and the Post listener at the
     * bottom, so the timed span covers as much of the tick as the bus allows.
     */
    static void run(final GameTestHelper helper){current=new ClaimLoaderPerformanceTest(helper);TickEvent.ServerTickEvent.Pre.BUS.addListener((byte)127,e->{var t=current;if(t!=null)t.before();});TickEvent.ServerTickEvent.Post.BUS.addListener((byte)-127,e->{var t=current;if(t!=null){t.beforeHooks();t.after();}});}
    public void before(){if(!done)tickStart=System.nanoTime();} public void beforeHooks(){if(!done)hookStart=System.nanoTime();}
    /**
     * If the listeners were registered partway through a tick, Post fires before any Pre and
     * `tickStart` is still 0, so that tick gets a hook sample but no full-tick sample.
     */
    public void after(){if(done)return;long end=System.nanoTime();hookMillis.add((end-hookStart)/1_000_000.0);if(tickStart!=0)tickMillis.add((end-tickStart)/1_000_000.0);ticks++;
        // Sampling continues until all eight claims report active.
        if(!claims.stream().allMatch(manager.chunkLoading()::active))return;
        done=true;current=null;var result=new LinkedHashMap<String,Object>();result.put("success",true);result.put("cold_loaders",claims.size());result.put("ticks",ticks);result.put("wall_seconds",(System.nanoTime()-started)/1e9);result.put("test_callback_ms",summary(hookMillis));result.put("full_tick_ms",summary(tickMillis));result.put("scope","8 cold server loaders, no players; Forge tick-event interval includes world loading; test_callback_ms measures only the final test callback, not loader hooks. Not a controlled cross-loader benchmark. No JFR.");
        // The report goes to the working directory, and the cancellation checks run one tick
        // later, with `succeed` only after they pass.
        try{Files.writeString(Path.of("loader-performance-result.json"),new GsonBuilder().setPrettyPrinting().create().toJson(result));}catch(IOException ex){throw new UncheckedIOException(ex);} h.runAfterDelay(1,()->{verifyCancellation();h.succeed();});}


    /**
     * Removes the benchmark claims, then exercises one cold loader through 100 start, pause,
     * resume and stop cycles, followed by unclaim and shutdown.
     */
    private void verifyCancellation(){
        TelreRenConfig.SERVER_CHUNK_LOADING.set(false); manager.chunkLoading().refresh();
        for(var c:claims)data.removeClaim(c);
        TelreRenConfig.SERVER_CHUNK_LOADING.set(true); manager.chunkLoading().refresh();
        var admin=ReferenceCommonTests.player(h,GameType.SURVIVAL);
        // Makes the player an operator at gamemaster level before it issues loading and unclaim
        // requests.
        h.getLevel().getServer().getPlayerList().op(admin.nameAndId(),Optional.of(LevelBasedPermissionSet.GAMEMASTER),Optional.empty());
        // Chunk 9000 places the player at block 144008.0 on x and z, the centre of that chunk.
        int x=9000,z=9000;ChunkPos pos=new ChunkPos(x,z);admin.setPos(x*16+8.0,90.0,z*16+8.0);
        var c=new ClaimEntry(h.getLevel().dimension().identifier().toString(),x,z,ClaimEntry.SERVER_OWNER_ID,"Server","Cancel cold loader",0,31,"cancel-cold",List.of(),Map.of(),false,"","");
        data.addClaim(c);ClaimChunkLoading loading=manager.chunkLoading();
        var storage=h.getLevel().getDataStorage().computeIfAbsent(TicketStorage.TYPE);
        // Each cycle ends with loading stopped and no preload ticket, so the next cycle starts
        // from the same state.
        for(int i=0;i<100;i++){
            check(manager.setLoading(admin,List.of(pos),true,true).equals("loading_started"),"Cold start is accepted");loading.tick();
            check(!loading.active(c)&&preloadAt(pos),"Cold loader is preparing, not prematurely active");
            // `orElseThrow` fails the test if no preload ticket was placed.
            var ticket=storage.getTickets(pos.pack()).stream().filter(ClaimLoaderPerformanceTest::isPreload).findFirst().orElseThrow();
            check(!ticket.getType().persist()&&!ticket.getType().doesSimulate(),"Temporary ticket cannot persist or simulate");
            // Turning off player chunk loading alone must leave the server loader's preload in
            // place.
            TelreRenConfig.CHUNK_LOADING.set(false);loading.refresh();check(preloadAt(pos),"Pausing player loaders must preserve server preload");
            TelreRenConfig.SERVER_CHUNK_LOADING.set(false);loading.refresh();check(!preloadAt(pos)&&c.forceLoaded(),"Pausing releases temporary ticket but preserves purchase");
            // Resuming needs one `tick` before the preload ticket reappears.
            TelreRenConfig.SERVER_CHUNK_LOADING.set(true);loading.refresh();loading.tick();check(preloadAt(pos),"Resuming schedules the cold loader again");
            check(manager.setLoading(admin,List.of(pos),false,true).equals("loading_stopped")&&!preloadAt(pos)&&!loading.active(c),"Disabling during preload releases all of our tickets");
        }
        // A vanilla FORCED ticket at level 31 is added next to the preload, so unclaim can be
        // checked for releasing only its own ticket.
        manager.setLoading(admin,List.of(pos),true,true);loading.tick();var vanilla=new Ticket(TicketType.FORCED,31);storage.addTicket(pos.pack(),vanilla);
        check(manager.unclaimBatchStatus(admin,List.of(pos)).equals("removed")&&!preloadAt(pos),"Unclaim releases preload");
        check(storage.getTickets(pos.pack()).stream().anyMatch(t->t.getType()==TicketType.FORCED),"Unclaim must preserve unrelated vanilla tickets");
        // Resets the state: removes the vanilla ticket, re-adds the claim with force-loading
        // cleared, restarts loading and then calls `stop` to simulate shutdown.
        storage.removeTicket(pos.pack(),vanilla);data.addClaim(c);data.setForceLoaded(c,false);manager.setLoading(admin,List.of(pos),true,true);loading.tick();loading.stop();
        // After shutdown the requested force-loaded state set by `setLoading` must survive, even
        // though its ticket is gone.
        check(!preloadAt(pos)&&c.forceLoaded(),"Shutdown releases preload and preserves requested state");data.removeClaim(c);
        h.getLevel().getServer().getPlayerList().deop(admin.nameAndId());admin.discard();
        try{Files.writeString(Path.of("loader-cancellation-result.json"),new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("success",true,"cold_start_cancel_cycles",100,"checks",checks)));}catch(IOException ex){throw new UncheckedIOException(ex);}
    }

    private boolean preloadAt(ChunkPos pos){return h.getLevel().getDataStorage().computeIfAbsent(TicketStorage.TYPE).getTickets(pos.pack()).stream().anyMatch(ClaimLoaderPerformanceTest::isPreload);}
    /**
     * Preload tickets are recognised by their registry key, `better_claim:loader_preload`.
     */
    private static boolean isPreload(Ticket t){return BuiltInRegistries.TICKET_TYPE.getKey(t.getType()).equals(Identifier.fromNamespaceAndPath("better_claim","loader_preload"));}

    private void check(boolean value,String message){h.assertTrue(value,Component.literal(message));checks++;}
    /**
     * Sorts the samples so that the max is the last element. An empty list gives a mean of 0, a
     * max of 0.0 and a count of 0 over 50 ms.
     */
    private static Map<String,Object> summary(List<Double> values){var sorted=values.stream().sorted().toList();return Map.of("samples",sorted.size(),"mean",sorted.stream().mapToDouble(Double::doubleValue).average().orElse(0),"max",sorted.isEmpty()?0.0:sorted.getLast(),"over_50ms",sorted.stream().filter(n->n>50).count());}
}
