// Stand-in for Minecraft's NBT read quota: reading fails once more bytes than allowed were read.
package net.minecraft.nbt;

public final class NbtAccounter {
	private final long quota;
	private long used;

	private NbtAccounter(long quota) {
		this.quota = quota;
	}

	public static NbtAccounter create(long quota) {
		return new NbtAccounter(quota);
	}

	public void accountBytes(long bytes) {
		used += bytes;
		if (used > quota)
			throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
	}

	public static final class NbtAccounterException extends RuntimeException {
		public NbtAccounterException(String message) {
			super(message);
		}
	}
}
