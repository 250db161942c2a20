// Stand-in for Fabric API's AttachmentType: a key for data attached to an entity (the stand-in saves no entity, so the
// codec and copy-on-death setting are not kept).
package net.fabricmc.fabric.api.attachment.v1;

import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public record AttachmentType<A>(Identifier identifier, Supplier<A> initializer) {
}
