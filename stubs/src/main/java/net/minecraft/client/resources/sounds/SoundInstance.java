// Stand-in for Minecraft's playable sound: which sound it is.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public interface SoundInstance {
	SoundEvent sound();
}
