/*
 * Defines a sharing request that carries an Action, and a Snapshot reply that lists one page of
 * groups and player rows. Each record pairs a private buffer constructor with a write method that
 * handles fields in the same order, so any field change must be made in both places. Lists go out
 * as a varint count followed by the elements. On read, list checks that count against a cap: PAGE
 * for players and 16 for group ids.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimRole;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The request reads its players through list with the PAGE cap, so a request carrying seven or
 * more players fails to decode even though write sends whatever size it is given. invitationId is
 * the only nullable field and is sent with a presence flag.
 */
public record ClaimSharingPayload(int requestId, Action action, String dimension, int x, int z, String area, List<UUID> players, String filter, int page, dev.telreren.claim.ClaimRole role, List<String> groups, dev.telreren.claim.ClaimRole previousRole, List<String> previousGroups, UUID invitationId) implements CustomPacketPayload {public enum Action{ONLINE,ROSTER,SAVE,REMOVE,CANCEL,PERSONAL} public static final int PAGE = 6; public static final Type<ClaimSharingPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("better_claim","sharing_v2")); public static final StreamCodec<RegistryFriendlyByteBuf,ClaimSharingPayload> CODEC=CustomPacketPayload.codec(ClaimSharingPayload::write,ClaimSharingPayload::new); private ClaimSharingPayload(RegistryFriendlyByteBuf b){this(b.readVarInt(),b.readEnum(Action.class),b.readUtf(128),b.readVarInt(),b.readVarInt(),b.readUtf(36),list(b,PAGE,buf->buf.readUUID()),b.readUtf(64),b.readVarInt(),b.readEnum(dev.telreren.claim.ClaimRole.class),ids(b),b.readEnum(dev.telreren.claim.ClaimRole.class),ids(b),b.readNullable(FriendlyByteBuf::readUUID));} private void write(RegistryFriendlyByteBuf b){b.writeVarInt(requestId);b.writeEnum(action);b.writeUtf(dimension,128);b.writeVarInt(x);b.writeVarInt(z);b.writeUtf(area,36);b.writeVarInt(players.size());for(UUID id:players)b.writeUUID(id);b.writeUtf(filter,64);b.writeVarInt(page);b.writeEnum(role);ids(b,groups);b.writeEnum(previousRole);ids(b,previousGroups);b.writeNullable(invitationId,FriendlyByteBuf::writeUUID);} @Override public Type<ClaimSharingPayload> type(){return TYPE;}
/**
 * Reads a group id list of up to 16 strings of at most 64 characters each, the counterpart of the
 * writer below.
 */
private static List<String> ids(RegistryFriendlyByteBuf b){return list(b,16,in->in.readUtf(64));}
/**
 * Writes the count and then each id without checking the count, so the 16 cap is enforced only by
 * the reader.
 */
private static void ids(RegistryFriendlyByteBuf b,List<String>values){b.writeVarInt(values.size());for(String id:values)b.writeUtf(id,64);}
/**
 * The size is validated before the ArrayList is allocated, so a count of -1, or 7 against a limit
 * of 6, throws IllegalArgumentException instead of reserving space. The result is an unmodifiable
 * copy.
 */
private static <T>List<T> list(RegistryFriendlyByteBuf b,int limit,Function<RegistryFriendlyByteBuf,T>read){int size=b.readVarInt();if(size<0||size>limit)throw new IllegalArgumentException("Invalid sharing list size");ArrayList<T>values=new ArrayList<>(size);for(int i=0;i<size;i++)values.add(read.apply(b));return List.copyOf(values);} public record Group(String id,String name){} public record Player(UUID id,String name,dev.telreren.claim.ClaimRole role,List<String> groups,boolean personal,UUID invitationId,dev.telreren.claim.ClaimRole offeredRole,List<String> offeredGroups){
    // invitationIdのないpending行はnil UUID(0,0)で送り、受信側でnullに戻す(取消不可の印)。
    private static final UUID READ_ONLY_OFFER=new UUID(0L,0L);
    /**
     * This compact constructor also runs on the decode path, so a received marker becomes null and
     * canCancel reports false for that row.
     */
    public Player{if(READ_ONLY_OFFER.equals(invitationId)){invitationId=null;}}
    /**
     * A row counts as pending whenever offeredRole is anything but VISITOR. The marker is chosen
     * only for pending rows with no id, and other rows send their invitationId as it is, possibly
     * absent.
     */
    private Player(RegistryFriendlyByteBuf b){this(b.readUUID(),b.readUtf(64),b.readEnum(dev.telreren.claim.ClaimRole.class),ids(b),b.readBoolean(),b.readNullable(FriendlyByteBuf::readUUID),b.readEnum(dev.telreren.claim.ClaimRole.class),ids(b));} public boolean pending(){return offeredRole!=dev.telreren.claim.ClaimRole.VISITOR;} public boolean canCancel(){return invitationId!=null;} private void write(RegistryFriendlyByteBuf b){b.writeUUID(id);b.writeUtf(name,64);b.writeEnum(role);ids(b,groups);b.writeBoolean(personal);UUID displayedOffer=pending()&&invitationId==null?READ_ONLY_OFFER:invitationId;b.writeNullable(displayedOffer,FriendlyByteBuf::writeUUID);b.writeEnum(offeredRole);ids(b,offeredGroups);}}
/**
 * Snapshot caps groups at 16 and players at PAGE on read. Each group is written as id then name,
 * and each player row is written through Player.write so that it matches the Player constructor.
 */
public record Snapshot(int requestId,String status,boolean owner,int page,int total,List<Group>groups,List<Player>players)implements CustomPacketPayload{public static final Type<Snapshot> TYPE=new Type<>(Identifier.fromNamespaceAndPath("better_claim","sharing_list_v2")); public static final StreamCodec<RegistryFriendlyByteBuf,Snapshot> CODEC=CustomPacketPayload.codec(Snapshot::write,Snapshot::new); private Snapshot(RegistryFriendlyByteBuf b){this(b.readVarInt(),b.readUtf(64),b.readBoolean(),b.readVarInt(),b.readVarInt(),list(b,16,in->new Group(in.readUtf(64),in.readUtf(64))),list(b,PAGE,Player::new));} private void write(RegistryFriendlyByteBuf b){b.writeVarInt(requestId);b.writeUtf(status,64);b.writeBoolean(owner);b.writeVarInt(page);b.writeVarInt(total);b.writeVarInt(groups.size());for(Group g:groups){b.writeUtf(g.id,64);b.writeUtf(g.name,64);}b.writeVarInt(players.size());for(Player p:players)p.write(b);} @Override public Type<Snapshot> type(){return TYPE;}}}
