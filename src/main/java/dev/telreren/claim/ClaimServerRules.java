package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAddonSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Server-wide settings over every area, by rule key, {@link ClaimPermission#serverKey()} or addon key. */
public record ClaimServerRules(Map<String, Setting> settings) {
    public enum Mode { ALLOW, DENY, OWNER }

    /** A forced {@code ALLOW}/{@code DENY}, or {@code OWNER}: the area decides, starting from {@code defaultValue}. */
    public record Setting(boolean defaultValue, Mode mode) {
        public static final Codec<Setting> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.fieldOf("default").forGetter(Setting::defaultValue),
                Codec.STRING.xmap(Mode::valueOf, Mode::name).fieldOf("mode").forGetter(Setting::mode)
        ).apply(instance, Setting::new));
    }

    public static final ClaimServerRules EMPTY = new ClaimServerRules(Map.of());
    public static final Codec<ClaimServerRules> CODEC = Codec.unboundedMap(Codec.STRING, Setting.CODEC)
            .xmap(ClaimServerRules::new, ClaimServerRules::settings);

    public ClaimServerRules {
        settings = Map.copyOf(settings);
    }

    /** Every rule and right left to the areas, as in a new world: PvP is stored with its current default. */
    public static ClaimServerRules factoryDefaults() {
        return EMPTY.change(ClaimRule.PVP, new Setting(ClaimRule.PVP.defaultValue(), Mode.OWNER));
    }

    public ClaimServerRules change(ClaimRule rule, Setting setting) {
        return with(rule.key(), setting);
    }

    public ClaimServerRules changePermission(ClaimPermission permission, Mode mode) {
        return with(permission.serverKey(), new Setting(permissionSetting(permission).defaultValue(), mode));
    }

    public ClaimServerRules changeAddon(ClaimAddonSetting addon, Setting setting) {
        return with(addon.key(), setting);
    }

    public Setting setting(ClaimRule rule) {
        // PvP is one switch: a right forced on every role forces the area rule too
        Setting right = rule == ClaimRule.PVP ? settings.get(ClaimPermission.PVP.serverKey()) : null;
        if (right != null && right.mode() != Mode.OWNER) return new Setting(right.mode() == Mode.ALLOW, right.mode());
        return settings.getOrDefault(rule.key(), new Setting(rule.defaultValue(), Mode.OWNER));
    }

    public Setting permissionSetting(ClaimPermission permission) {
        return settings.getOrDefault(permission.serverKey(), new Setting(permission.publicDefault(), Mode.OWNER));
    }

    /** The permission's own mode, else the mode of the permission it falls back to; PvP's is the area PvP rule's. */
    public Mode permissionMode(ClaimPermission permission) {
        if (permission == ClaimPermission.PVP) return setting(ClaimRule.PVP).mode();
        for (ClaimPermission right = permission; right != null; right = right.fallback()) {
            Setting setting = settings.get(right.serverKey());
            if (setting != null) return setting.mode();
        }
        return Mode.OWNER;
    }

    public Setting addonSetting(ClaimAddonSetting addon) {
        return settings.getOrDefault(addon.key(), new Setting(addon.visitorDefault(), Mode.OWNER));
    }

    public boolean configurable(ClaimRule rule) {
        return setting(rule).mode() == Mode.OWNER;
    }

    public boolean configurable(ClaimPermission permission) {
        return permissionMode(permission) == Mode.OWNER;
    }

    public boolean configurable(ClaimAddonSetting addon) {
        return addonSetting(addon).mode() == Mode.OWNER;
    }

    /** Whether the rule holds in the area: forced by the server, or the area's choice over the default. */
    public boolean allows(ClaimEntry claim, ClaimRule rule) {
        Setting setting = setting(rule);
        return switch (setting.mode()) {
            case ALLOW -> true;
            case DENY -> false;
            case OWNER -> claim.policy.rules().getOrDefault(rule.key(), setting.defaultValue());
        };
    }

    /** The rules as the areas see them: unset explosion rules default to the legacy explosion setting. */
    public ClaimServerRules resolved() {
        var next = new HashMap<>(settings);
        boolean explosions = !TelreRenConfig.PROTECT_EXPLOSIONS.get();
        for (ClaimRule rule : List.of(ClaimRule.EXPLOSION_BLOCKS, ClaimRule.EXPLOSION_ENTITIES, ClaimRule.EXPLOSION_PLAYERS)) {
            next.putIfAbsent(rule.key(), new Setting(explosions, Mode.OWNER));
        }
        return new ClaimServerRules(next);
    }

    private ClaimServerRules with(String key, Setting setting) {
        var next = new HashMap<>(settings);
        next.put(key, setting);
        return new ClaimServerRules(next);
    }
}
