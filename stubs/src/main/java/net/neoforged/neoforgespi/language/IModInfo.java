// Stand-in for FML's mod metadata: its id and version.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
	String getModId();

	/** The version; its toString() is the version text. */
	Object getVersion();
}
