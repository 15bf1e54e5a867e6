// Stand-in for Architectury's Env (not served by the registries this project reaches).
package dev.architectury.utils;

public enum Env { CLIENT, SERVER }
