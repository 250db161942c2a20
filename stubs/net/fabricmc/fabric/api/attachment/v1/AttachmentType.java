// Stand-in for Fabric API's AttachmentType: a key for data attached to an entity; a persistent type has the codec that
// saves its data in the entity's saved data (the copy-on-death setting is not kept).
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public record AttachmentType<A>(Identifier identifier, Supplier<A> initializer, Codec<A> codec) {
}
