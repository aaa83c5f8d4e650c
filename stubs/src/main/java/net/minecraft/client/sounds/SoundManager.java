// Stand-in for Minecraft's sound engine: plays nothing, keeps the list of sounds asked for.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
	/** Every sound played, oldest first. */
	public final List<SoundInstance> played = new ArrayList<>();

	public void play(SoundInstance sound) {
		played.add(sound);
	}
}
