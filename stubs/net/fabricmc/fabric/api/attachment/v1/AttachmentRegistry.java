// Stand-in for Fabric API's AttachmentRegistry: only the members better_claim calls, and the persistent types by id,
// by which an entity's saved data is read back.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> PERSISTENT = new ConcurrentHashMap<>();

    public static <A> AttachmentType<A> createPersistent(Identifier id, Codec<A> codec) {
        return new Builder<A>().persistent(codec).buildAndRegister(id);
    }

    public static Builder<Object> builder() { return new Builder<>(); }

    /** The persistent type of that id, or null. */
    public static AttachmentType<?> persistent(Identifier id) { return PERSISTENT.get(id); }

    public static final class Builder<A> {
        private Supplier<A> initializer = () -> null;
        private Codec<A> codec;

        @SuppressWarnings("unchecked")
        public <B> Builder<B> persistent(Codec<B> codec) {
            Builder<B> persistent = (Builder<B>) this;
            persistent.codec = codec;
            return persistent;
        }

        public Builder<A> copyOnDeath() { return this; }

        public Builder<A> initializer(Supplier<A> initializer) { this.initializer = initializer; return this; }

        public AttachmentType<A> buildAndRegister(Identifier id) {
            AttachmentType<A> type = new AttachmentType<>(id, initializer, codec);
            if (codec != null) PERSISTENT.put(id, type);
            return type;
        }
    }
}
