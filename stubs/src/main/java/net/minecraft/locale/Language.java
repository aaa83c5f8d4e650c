// Stand-in for Minecraft's language table: en_us.json files of every namespace on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
	private static Map<String, String> table;

	private Language() {
	}

	/** The text for {@code key}, or the key itself when no language file names it. */
	public static synchronized String get(String key) {
		if (table == null) {
			table = new HashMap<>();
			try {
				Enumeration<URL> files = Language.class.getClassLoader().getResources("assets");
				while (files.hasMoreElements())
					loadAll(new java.io.File(files.nextElement().toURI()));
			} catch (IOException | java.net.URISyntaxException | IllegalArgumentException ignored) {
				// a language file that cannot be read leaves its keys untranslated
			}
		}
		return table.getOrDefault(key, key);
	}

	private static void loadAll(java.io.File assets) throws IOException {
		java.io.File[] namespaces = assets.listFiles();
		if (namespaces == null)
			return;
		for (java.io.File ns : namespaces) {
			java.io.File file = new java.io.File(ns, "lang/en_us.json");
			if (!file.isFile())
				continue;
			try (InputStreamReader reader = new InputStreamReader(new java.io.FileInputStream(file), StandardCharsets.UTF_8)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				json.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
			}
		}
	}
}
