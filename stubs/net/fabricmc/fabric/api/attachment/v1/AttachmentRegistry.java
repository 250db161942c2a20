// Stand-in for Fabric API's AttachmentRegistry: only the members better_claim calls.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.function.Supplier;
import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    public static <A> AttachmentType<A> createPersistent(Identifier id, Codec<A> codec) {
        return new AttachmentType<>(id, () -> null);
    }

    public static Builder<Object> builder() { return new Builder<>(); }

    public static final class Builder<A> {
        private Supplier<A> initializer = () -> null;

        @SuppressWarnings("unchecked")
        public <B> Builder<B> persistent(Codec<B> codec) { return (Builder<B>) this; }

        public Builder<A> copyOnDeath() { return this; }

        public Builder<A> initializer(Supplier<A> initializer) { this.initializer = initializer; return this; }

        public AttachmentType<A> buildAndRegister(Identifier id) {
            return new AttachmentType<>(id, initializer);
        }
    }
}
