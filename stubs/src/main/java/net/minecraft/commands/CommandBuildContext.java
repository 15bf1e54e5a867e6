// Stand-in for Minecraft's CommandBuildContext (the game is the host and is not served).
package net.minecraft.commands;

public interface CommandBuildContext {
}
