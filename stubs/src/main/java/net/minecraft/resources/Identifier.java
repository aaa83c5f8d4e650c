// Stand-in for Minecraft's namespaced id ("namespace:path").
package net.minecraft.resources;

import org.jetbrains.annotations.Nullable;

public record Identifier(String namespace, String path) {
	/**
	 * Takes both parts unchecked, where Minecraft throws on characters that ids do not allow.
	 */
	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(String path) {
		return new Identifier("minecraft", path);
	}

	/** Null unless both parts use only the characters ids allow. */
	@Nullable
	public static Identifier tryParse(String text) {
		int colon = text.indexOf(':');
		String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
		String path = colon < 0 ? text : text.substring(colon + 1);
		if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+"))
			return null;
		return new Identifier(namespace, path);
	}

	public String getNamespace() { return namespace; }
	public String getPath() { return path; }

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
