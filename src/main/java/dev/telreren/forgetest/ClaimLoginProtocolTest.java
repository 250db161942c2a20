/*
 * Drives a real configuration-to-game login handshake over an embedded Netty channel, with no TCP,
 * and checks that the server's native join restores a previously saved player. `run` saves a
 * player with 17 diamonds and 123 XP, then `start` builds a connection, a configuration listener
 * and a spawn-preparation task, and `tick` advances them on each game-test tick. Phase 0 waits for
 * spawn preparation, then exchanges the encoded finish-configuration packets. Phase 1 waits three
 * ticks and asserts that the player has joined with the saved data. The cycle runs twice, then a
 * result file is written, and `close` releases everything on failure.
 */
package dev.telreren.forgetest;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;

import dev.telreren.performance.QueuedLogins;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.UnconfiguredPipelineHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.config.JoinWorldTask;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;

final class ClaimLoginProtocolTest {
    private final GameTestHelper h;
    /**
     * A fresh random UUID keeps the saved player data and lookups separate from other players.
     */
    private final GameProfile profile = new GameProfile(UUID.randomUUID(),"NativeLogin");
    private PrepareSpawnTask preparation;
    private EmbeddedChannel channel;
    private Connection connection;
    private ServerConfigurationPacketListenerImpl listener;
    /**
     * `phase` is 0 while preparing and 1 after the terminal packets. `ticks` counts the ticks
     * within a phase, and `cycles` counts completed joins.
     */
    private int phase, cycles, ticks, assertions;
    private boolean done;

    private ClaimLoginProtocolTest(final GameTestHelper helper){h=helper;}

    static void run(final GameTestHelper helper){
        var test=new ClaimLoginProtocolTest(helper);
        try{
            var player=new ServerPlayer(helper.getLevel().getServer(),helper.getLevel(),test.profile,ClientInformation.createDefault());
            var recording=new ClaimMultiplayerStressTest.RecordingConnection(player);
            var pos=helper.absolutePos(BlockPos.ZERO);
            player.setPos(pos.getX()+0.5,pos.getY()+2,pos.getZ()+0.5);
            player.getInventory().setItem(0,new ItemStack(Items.DIAMOND,17));
            player.giveExperiencePoints(123);
            // Writes the player's inventory and XP to player storage, so the later native login
            // must load them back.
            helper.getLevel().getServer().getPlayerList().getPlayerIo().save(player);
            recording.closeRecording();
            test.start();
            // Once `done` is set the tick hook does nothing; any failure tears down the channel
            // and player before rethrowing.
            helper.onEachTick(()->{if(test.done)return;try{test.tick();}catch(Throwable ex){test.close();throw new IllegalStateException("Native login protocol test failed",ex);} });
        }catch(Exception ex){test.close();throw new IllegalStateException(ex);}
    }

    private void start() throws ReflectiveOperationException{
        var server=h.getLevel().getServer();
        connection=new Connection(PacketFlow.SERVERBOUND);
        // The initializer installs the in-memory serverbound pipeline and the connection's packet
        // handler when the embedded channel registers.
        channel=new EmbeddedChannel(new ChannelInitializer<Channel>(){protected void initChannel(Channel ch){
            Connection.configureInMemoryPipeline(ch.pipeline(),PacketFlow.SERVERBOUND);connection.configurePacketHandler(ch.pipeline());}});
        listener=new ServerConfigurationPacketListenerImpl(server,connection,new CommonListenerCookie(profile,0,ClientInformation.createDefault(),false));
        // The standard decoder is swapped for the unconfigured inbound handler under the name
        // `inbound_config`, matching the configuration-stage pipeline.
        channel.pipeline().replace("decoder","inbound_config",new UnconfiguredPipelineHandler.Inbound());
        connection.setupInboundProtocol(ConfigurationProtocols.SERVERBOUND,listener);
        connection.setupOutboundProtocol(ConfigurationProtocols.CLIENTBOUND);
        preparation=new PrepareSpawnTask(server,new NameAndId(profile));
        set("prepareSpawnTask",preparation);set("currentTask",new JoinWorldTask());
        // Preparation sends its packets through the listener's common `send`.
        preparation.start(((ServerCommonPacketListenerImpl)(Object)listener)::send);
        phase=0;ticks=0;
    }
    /**
     * Looks the field up on `ServerConfigurationPacketListenerImpl` itself, so only fields
     * declared there can be set.
     */
    private void set(final String fieldName,final Object value) throws ReflectiveOperationException{var field=ServerConfigurationPacketListenerImpl.class.getDeclaredField(fieldName);field.setAccessible(true);field.set(listener,value);}

    private void tick() throws ReflectiveOperationException{
        // Short pause before running the channel's pending tasks.
        LockSupport.parkNanos(5_000_000);
        // Runs the queued channel work, then discards and releases outbound packets so that
        // buffers are not leaked.
        channel.runPendingTasks();
        drainPackets();
        ticks++;
        check(connection.isConnected(),"Encoded connection remains open");
        if(phase==0){
            // Phase 0 returns on each tick until `preparation.tick()` reports that spawn
            // preparation is finished.
            if(!preparation.tick())return;
            preparation.keepAlive();
            connection.send(ClientboundFinishConfigurationPacket.INSTANCE);
            // After the clientbound terminal packet, the pipeline must contain the
            // `outbound_config` handler.
            check(channel.pipeline().get("outbound_config")!=null,"Outbound terminal packet suspends the configuration encoder");
            var bytes=Unpooled.buffer();
            // The serverbound finish packet is encoded to real bytes and fed inbound, so it passes
            // through the decoder.
            ConfigurationProtocols.SERVERBOUND.codec().encode(bytes,ServerboundFinishConfigurationPacket.INSTANCE);
            channel.writeInbound(bytes);
            check(!channel.config().isAutoRead(),"Decoded terminal packet suspends inbound reads while queued");
            check(connection.getPacketListener()==listener,"World entry waits for the next bounded server tick");
            // Casting the server to `QueuedLogins` exposes its login queue, which must hold just
            // this one login.
            check(((QueuedLogins)h.getLevel().getServer()).telreRen$logins().size()==1,"Exactly one real terminal login is queued");
            phase=1;ticks=0;return;
        }
        // `ticks` was reset to 0 and is incremented before this test, so verification runs on the
        // third tick after the terminal packets.
        if(ticks<3)return;
        var server=h.getLevel().getServer();
        var player=server.getPlayerList().getPlayer(profile.id());
        check(player!=null,"Native Ready.spawn registered the player");
        check(connection.getPacketListener()==player.connection&&player.connection instanceof ServerGamePacketListenerImpl,"Native join installed the actual game listener");
        check(channel.config().isAutoRead()&&channel.pipeline().get("decoder")!=null&&channel.pipeline().get("encoder")!=null,
                "Both game codecs and inbound reads are restored");
        check(player.getInventory().getItem(0).is(Items.DIAMOND)&&player.getInventory().getItem(0).getCount()==17,"Native login retained the saved inventory");
        check(player.totalExperience==123,"Native login retained saved XP");
        check(player.level().getPlayerByUUID(profile.id())==player,"Joined player is in the live world");
        // Cleans up so that the next cycle can log the same profile in again.
        server.getPlayerList().remove(player);preparation.close();channel.finishAndReleaseAll();
        // `start` rebuilds the connection, channel and preparation, so two complete joins are
        // verified before the test finishes.
        if(++cycles<2){start();return;}
        done=true;
        LoggerFactory.getLogger(ClaimLoginProtocolTest.class).info(
                "BETTER_CLAIM_NATIVE_LOGIN_PROTOCOL: PASS; cycles={}, assertions={}; encoded terminal packets, native player spawn, saved inventory/XP, no TCP",
                cycles,assertions);
        try{Files.writeString(Path.of("reference-login-protocol-result.json"),new Gson().toJson(Map.of("success",true,"cycles",cycles,"checks",assertions,
                "encoded_terminal_packet",true,"native_world_entry",true,"transport","embedded_netty")));}catch(IOException ex){throw new UncheckedIOException(ex);}
        h.succeed();
    }
    private void drainPackets(){Object packet;while((packet=channel.readOutbound())!=null)ReferenceCountUtil.release(packet);}
    private void check(final boolean success,final String message){assertions++;h.assertTrue(success,Component.literal(message));}
    /**
     * Each resource is null-checked because a failure can happen before `start` has created it;
     * setting `done` stops further ticks.
     */
    private void close(){done=true;if(preparation!=null)preparation.close();var p=h.getLevel().getServer().getPlayerList().getPlayer(profile.id());if(p!=null)h.getLevel().getServer().getPlayerList().remove(p);if(channel!=null)channel.finishAndReleaseAll();}
}
