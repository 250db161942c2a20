// Stand-in for Minecraft's net.minecraft.commands.arguments.UuidArgument: a UUID in its text form.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;

public class UuidArgument implements ArgumentType<UUID> {
    public static UuidArgument uuid() { return new UuidArgument(); }

    public static UUID getUuid(CommandContext<CommandSourceStack> context, String name) { return context.getArgument(name, UUID.class); }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads the whole unquoted word, unlike the game, which takes only the leading hex digits
        // and dashes and leaves the rest unread.
        String text = reader.readUnquotedString();
        if (text.matches("[0-9a-fA-F]{1,8}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,12}")) return UUID.fromString(text);
        reader.setCursor(start);
        throw new CommandSyntaxException("Invalid UUID");
    }
}
