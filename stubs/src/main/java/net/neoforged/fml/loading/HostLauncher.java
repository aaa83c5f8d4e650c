// The stand-in host's launcher: loads the mod, starts the server and a client, logs one player in, prints what the mod registered, ticks and shuts down.
package net.neoforged.fml.loading;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class HostLauncher {
	private HostLauncher() {
	}

	public static void main(String[] args) throws Exception {
		Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
		Files.createDirectories(gameDir.resolve("schematics"));
		Game game = Game.start(gameDir);
		ServerPlayer player = game.login("Dev");
		System.out.println("Game directory: " + gameDir);
		System.out.println("Player logged in: " + player.getGameProfile().name());
		for (ModContainer mod : ModLoader.load()) {
			String id = mod.getModId();
			System.out.println("Mod " + id + " " + mod.getModInfo().getVersion());
			BuiltInRegistries.BLOCK.entries().forEach((key, block) -> {
				if (key.getNamespace().equals(id))
					System.out.println("  block " + key + " (" + block.getName().getString() + ")");
			});
			BuiltInRegistries.BLOCK_ENTITY_TYPE.entries().forEach((key, type) -> {
				if (key.getNamespace().equals(id))
					System.out.println("  block entity type " + key);
			});
			BuiltInRegistries.ITEM.entries().forEach((key, item) -> {
				if (key.getNamespace().equals(id))
					System.out.println("  item " + key + " (" + item.getName().getString() + ")");
			});
			BuiltInRegistries.CREATIVE_MODE_TAB.entries().forEach((key, tab) -> {
				if (key.getNamespace().equals(id))
					System.out.println("  creative tab " + key + " \"" + tab.getDisplayName().getString() + "\" lists "
							+ tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
			});
			PayloadRegistrar.REGISTERED.forEach((key, reg) -> {
				if (key.getNamespace().equals(id))
					System.out.println("  payload " + key + " " + reg.direction() + " version " + reg.version());
			});
			if (mod.getConfigs().get(ModConfig.Type.SERVER) instanceof ModConfigSpec spec)
				for (ModConfigSpec.BooleanValue value : spec.getValues())
					System.out.println("  server config " + value.getPath() + " = " + value.get());
		}
		game.tick(40);
		System.out.println("Ticked 40 times; server tick count " + game.server.getTickCount() + ", client connected: " + (Connection.current() != null));
		game.logout(player);
		game.stop();
		System.out.println("Server stopped.");
	}
}
