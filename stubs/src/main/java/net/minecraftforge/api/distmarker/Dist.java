// Stand-in for Forge's Dist (not served by the registries this project reaches).
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
