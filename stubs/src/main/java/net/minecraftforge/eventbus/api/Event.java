// Stand-in for Forge's Event (not served by the registries this project reaches).
package net.minecraftforge.eventbus.api;

public class Event {
}
