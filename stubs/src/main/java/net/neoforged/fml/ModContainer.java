// Stand-in for NeoForge FML's ModContainer, not the real thing.
package net.neoforged.fml;

public record ModContainer(String modId) {
}
