/*
 * Holds one claim at an x/z position in a named dimension: its owner, rights bitmasks, members,
 * addon settings, entry title text, welcome style and policy. CODEC reads and writes it by
 * layering welcome_style and policy on top of the flat BASE_CODEC fields. On decode, rights stored
 * before version 2 are migrated, and the policy is filtered against the decoded members.
 * Permission checks run from allows(playerId, role, permission) through allows(role, permission)
 * into baseAllows, each step deferring only when it has no answer.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ClaimEntry {
    /**
     * Marks a claim owned by the server rather than a player; isServerClaim compares the stored
     * owner string against SERVER_OWNER_ID.
     */
    public static final UUID SERVER_OWNER = new UUID(0, 0);
    public static final String SERVER_OWNER_ID = SERVER_OWNER.toString();
    /**
     * Members and addon settings are encoded from copies. rights_version is always written as 2,
     * so saved data is never migrated again. Data without the field defaults to 1, so its visitor
     * and member masks pass through ClaimPermission.migrateLegacy. For example, an old record with
     * member_rights 31 and no rights_version is decoded as migrateLegacy(31).
     */
    private static final MapCodec<ClaimEntry> BASE_CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(
                    Codec.STRING.fieldOf("dimension").forGetter(c -> c.dimension),
                    Codec.INT.fieldOf("x").forGetter(c -> c.x),
                    Codec.INT.fieldOf("z").forGetter(c -> c.z),
                    Codec.STRING.fieldOf("owner").forGetter(c -> c.owner),
                    Codec.STRING.fieldOf("owner_name").forGetter(c -> c.ownerName),
                    Codec.STRING.optionalFieldOf("name", "").forGetter(c -> c.name),
                    Codec.INT.optionalFieldOf("visitor_rights", 0).forGetter(c -> c.visitorRights),
                    Codec.INT.optionalFieldOf("member_rights", 31)
                            .forGetter(c -> c.memberRights),
                    Codec.STRING.optionalFieldOf("area", "").forGetter(c -> c.area),
                    Member.CODEC.listOf().optionalFieldOf("members", List.of()).forGetter(c -> List.copyOf(c.members)),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("addon_settings", Map.of())
                            .forGetter(c -> Map.copyOf(c.addonSettings)),
                    Codec.BOOL.optionalFieldOf("entry_title_enabled", false).forGetter(c -> c.entryTitleEnabled),
                    Codec.STRING.optionalFieldOf("entry_title", "").forGetter(c -> c.entryTitle),
                    Codec.STRING.optionalFieldOf("entry_subtitle", "").forGetter(c -> c.entrySubtitle),
                    Codec.INT.optionalFieldOf("rights_version", 1).forGetter(c -> 2),
                    Codec.BOOL.optionalFieldOf("force_loaded", false).forGetter(c -> c.forceLoaded)
            )
            .apply(i, (dimension, x, z, owner, ownerName, name, visitorRights, memberRights, area, members,
                    addonSettings, entryTitleEnabled, entryTitle, entrySubtitle, rightsVersion, forceLoaded) ->
                    new ClaimEntry(dimension, x, z, owner, ownerName, name,
                            rightsVersion < 2 ? ClaimPermission.migrateLegacy(visitorRights) : visitorRights,
                            rightsVersion < 2 ? ClaimPermission.migrateLegacy(memberRights) : memberRights,
                            area, members,
                            addonSettings, entryTitleEnabled, entryTitle, entrySubtitle, forceLoaded)));
    /**
     * The base fields are merged into the same map as welcome_style and policy. The lambda fills
     * those two fields on the entry the base decode just built.
     */
    public static final Codec<ClaimEntry> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    BASE_CODEC.forGetter(c -> c),
                    ClaimWelcomeStyle.CODEC.optionalFieldOf("welcome_style", ClaimWelcomeStyle.DEFAULT).forGetter(c -> c.welcomeStyle),
                    ClaimPolicy.CODEC.optionalFieldOf("policy", ClaimPolicy.EMPTY).forGetter(c -> c.policy))
            .apply(i, (entry, welcomeStyle, policy) -> {
                entry.welcomeStyle = welcomeStyle;
                // The decoded policy goes through withoutEmptyMembers with this entry's member
                // list before it is stored.
                entry.policy = policy.withoutEmptyMembers(entry.members);
                return entry;
            }));
    public ClaimWelcomeStyle welcomeStyle = ClaimWelcomeStyle.DEFAULT;
    public ClaimPolicy policy = ClaimPolicy.EMPTY;
    public final String dimension;
    public final int x;
    public final int z;
    public final String owner;
    public final String ownerName;
    public String name;
    public int visitorRights;
    public int memberRights;
    public String area;
    public final List<Member> members;
    public final Map<String, String> addonSettings;
    public boolean entryTitleEnabled;
    public String entryTitle;
    public String entrySubtitle;
    /**
     * Package-private, so outside code reads it through forceLoaded(). Only the constructors set
     * it.
     */
    boolean forceLoaded;

    public boolean isServerClaim() {
        return SERVER_OWNER_ID.equals(owner);
    }
    public boolean forceLoaded() { return forceLoaded; }

    /**
     * Same as the full constructor with forceLoaded set to false.
     */
    public ClaimEntry(String dimension, int x, int z, String owner, String ownerName, String name, int visitorRights,
                      int memberRights, String area, List<Member> members, Map<String, String> addons,
                      boolean entryTitleEnabled, String entryTitle, String entrySubtitle) {
        this(dimension, x, z, owner, ownerName, name, visitorRights, memberRights, area, members, addons,
                entryTitleEnabled, entryTitle, entrySubtitle, false);
    }
    public ClaimEntry(String dimension,int x,int z,String owner,String ownerName,String name,int visitorRights,
                      int memberRights,String area,List<Member> members,Map<String,String> addons,
                      boolean entryTitleEnabled,String entryTitle,String entrySubtitle,boolean forceLoaded){
        this.forceLoaded=forceLoaded; this.dimension=dimension; this.x=x; this.z=z; this.owner=owner;
        this.ownerName=ownerName; this.name=name; this.visitorRights=visitorRights; this.memberRights=memberRights;
        // A blank area is replaced by a fresh random UUID string. Because the codec defaults area
        // to "", data saved without an area gets a different id each time it is decoded. The
        // members are copied into an ArrayList, so the entry can change its own list even when an
        // immutable list is passed in.
        this.area = area.isBlank() ? UUID.randomUUID().toString() : area; this.members=new ArrayList<>(members);
        addonSettings = new HashMap<>(addons);
        this.entryTitleEnabled = entryTitleEnabled;
        this.entryTitle = entryTitle;
        this.entrySubtitle = entrySubtitle;
    }

    /**
     * UUID.fromString throws IllegalArgumentException if owner is not in UUID form.
     */
    public UUID ownerId() { return UUID.fromString(owner); }

    public boolean allows(ClaimRole role, ClaimPermission permission) {
        return baseAllows(role, permission, policy, memberRights, visitorRights);
    }

    public static boolean baseAllows(ClaimRole role, ClaimPermission permission, ClaimPolicy policy,
                                     int memberRights, int visitorRights) {
        // Owners and managers pass every check here, before any policy or bitmask is consulted.
        if (role == ClaimRole.OWNER || role == ClaimRole.MANAGER) return true;
        // A null result means the role's group policy leaves this permission unset, so the check
        // falls through.
        Boolean groupValue = ClaimPolicy.inherited(role == ClaimRole.MEMBER ? policy.members() : policy.visitors(), permission);
        if (groupValue != null) return groupValue;
        // A permission with a fallback is answered by re-running the whole check for that fallback
        // permission.
        if (permission.fallback() != null) return baseAllows(role, permission.fallback(), policy, memberRights, visitorRights);
        // Permissions with an ordinal below LEGACY_COUNT are read from the role's bitmask. For
        // example, with the default member_rights of 31 and a bit of 4, 31 & 4 = 4, so the member
        // is allowed; with the default visitor_rights of 0, a visitor is denied.
        if (permission.ordinal() < ClaimPermission.LEGACY_COUNT) {
            return ((role == ClaimRole.MEMBER ? memberRights : visitorRights) & permission.bit()) != 0;
        }
        // Newer permissions are open to members (except fake players) and to visitors only when public by default.
        return permission.publicDefault()
                || role == ClaimRole.MEMBER
                && permission != ClaimPermission.FAKE_PLAYERS;
    }

    /**
     * Only OWNER skips the personal override. A personal false for a player can therefore deny a
     * MANAGER, even though baseAllows would allow one.
     */
    public boolean allows(String playerId, ClaimRole role, ClaimPermission permission) {
        if (role == ClaimRole.OWNER) return true;
        Boolean individual = policy.personal(playerId, permission);
        return individual == null ? allows(role, permission) : individual;
    }

    /**
     * The role is stored by its enum name; a name that does not match a ClaimRole makes
     * ClaimRole.valueOf throw during decoding.
     */
    public record Member(String id, String name, ClaimRole role) {
        public static final Codec<Member> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Member::id),
                Codec.STRING.fieldOf("name").forGetter(Member::name),
                Codec.STRING.xmap(ClaimRole::valueOf, Enum::name).fieldOf("role").forGetter(Member::role)).apply(i, Member::new));
    }
}
