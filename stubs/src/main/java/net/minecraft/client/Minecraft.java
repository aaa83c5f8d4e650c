// Stand-in for the game client: game directory, local player, client level, font, current screen and sounds.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public File gameDirectory = new File("run");
	@Nullable public LocalPlayer player;
	@Nullable public ClientLevel level;
	public final Font font = new Font();
	@Nullable public Screen screen;
	private final SoundManager soundManager = new SoundManager();
	/** The scaled window size screens are laid out in. */
	public int guiWidth = 480;
	public int guiHeight = 320;

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public void setScreen(@Nullable Screen next) {
		if (screen != null && screen != next)
			screen.removed();
		screen = next;
		if (next != null)
			next.init(this, guiWidth, guiHeight);
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	/** One client tick: the level's block entities, then the open screen. */
	public void tick() {
		if (level != null)
			level.tick();
		if (screen != null)
			screen.tick();
	}
}
