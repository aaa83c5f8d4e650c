// Stand-in for NeoForge's fake player cache: one fake player per level and profile.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
	private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new HashMap<>();

	private FakePlayerFactory() {
	}

	public static FakePlayer get(ServerLevel level, GameProfile profile) {
		return PLAYERS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(profile, p -> new FakePlayer(level, p));
	}

}
