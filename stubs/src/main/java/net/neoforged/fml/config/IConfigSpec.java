// Stand-in for FML's config specification: loads its values from a parsed file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec {
	/** Takes the values the file holds; keys it lacks keep their defaults. */
	void acceptConfig(UnmodifiableConfig data);
}
