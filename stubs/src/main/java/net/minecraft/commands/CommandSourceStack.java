// Stand-in for Minecraft's CommandSourceStack (the game is the host and is not served): who runs a
// command (a player, or the server console when the player is null), at which permission level, and
// where its feedback goes (text, failure).
package net.minecraft.commands;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;
    private final BiConsumer<String, Boolean> output;

    public CommandSourceStack(ServerPlayer player, int permissionLevel, BiConsumer<String, Boolean> output) {
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** sendSuccess(message, broadcastToOps) */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) { output.accept(message.get().getString(), false); }

    /** sendFailure(message) */
    public void m_81352_(Component message) { output.accept(message.getString(), true); }

    /** getPlayerOrException() */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) { return permissionLevel >= level; }
}
