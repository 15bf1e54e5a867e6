// Stand-in for Minecraft's ResourceLocationArgument (the game is the host and is not served).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    /** id() */
    public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }

    /** getId(context, name) */
    public static ResourceLocation m_107011_(CommandContext<?> context, String name) { return context.getArgument(name, ResourceLocation.class); }

    @Override public ResourceLocation parse(String word) throws CommandSyntaxException {
        try {
            return new ResourceLocation(word);
        } catch (IllegalArgumentException e) {
            // Built without input or cursor, whereas the game's "Invalid ID" error carries the
            // reader's position.
            throw new CommandSyntaxException("Invalid ID");
        }
    }
}
