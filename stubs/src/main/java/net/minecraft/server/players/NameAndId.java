// Stand-in for Minecraft's player name and id pair, as the operator list keys players.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
