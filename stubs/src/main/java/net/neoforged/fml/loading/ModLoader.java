// Stand-in for FML's mod loader: finds the mod by its neoforge.mods.toml, constructs its @Mod class with the mod bus, registers its @EventBusSubscriber classes and fires the loading events in the game's order.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
	/** The AE2 version the stand-in reports; set the system property "ae2.version" to change it, or to "" for no AE2. */
	public static final String AE2_VERSION_PROPERTY = "ae2.version";
	public static final String DEFAULT_AE2_VERSION = "26.1.10-beta";

	private static boolean loaded;
	/** The renderer registration the mods filled; the client draws with it. */
	public static final EntityRenderersEvent.RegisterRenderers RENDERERS = new EntityRenderersEvent.RegisterRenderers();
	private static final List<ModContainer> MODS = new ArrayList<>();

	private ModLoader() {
	}

	/** Loads every mod on the classpath once. */
	public static synchronized List<ModContainer> load() {
		if (loaded)
			return MODS;
		loaded = true;
		Items.AIR.getClass();
		String ae2Version = System.getProperty(AE2_VERSION_PROPERTY, DEFAULT_AE2_VERSION);
		if (!ae2Version.isEmpty()) {
			appeng.host.NetworkBlocks.bootstrap();
			ModContainer ae2 = new ModContainer("ae2", ae2Version, null);
			ModList.get().add(ae2);
			MODS.add(ae2);
		}
		try {
			var files = ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
			while (files.hasMoreElements())
				loadModFile(files.nextElement());
		} catch (IOException | URISyntaxException | ReflectiveOperationException e) {
			throw new IllegalStateException("Couldn't load the mods", e);
		}
		return MODS;
	}

	private static void loadModFile(URL toml) throws IOException, URISyntaxException, ReflectiveOperationException {
		Config config;
		try (InputStream in = toml.openStream()) {
			config = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		List<? extends UnmodifiableConfig> mods = config.get("mods");
		Path root = Path.of(toml.toURI()).getParent().getParent();
		List<Class<?>> classes = scan(root);
		for (UnmodifiableConfig mod : mods) {
			String modId = mod.get("modId");
			IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
			ModContainer container = new ModContainer(modId, String.valueOf(mod.<Object>get("version")), modBus);
			ModList.get().add(container);
			MODS.add(container);
			for (Class<?> type : classes) {
				Mod annotation = type.getAnnotation(Mod.class);
				if (annotation != null && annotation.value().equals(modId))
					construct(type, container, modBus);
			}
			for (Class<?> type : classes) {
				EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
				// The subscriber's dist list, its value(), is never checked here, so client-only
				// subscribers are registered on the server as well; FML skips a subscriber whose
				// value() does not include the running side.
				if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId)))
					(onModBus(type) ? modBus : NeoForge.EVENT_BUS).register(type);
			}
			// RegisterEvent fires for just these four registries, whereas FML fires it once for
			// every registry.
			for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB))
				modBus.post(new RegisterEvent(registry));
			// Each mod gets all of its loading events before the next mod file entry is handled;
			// FML runs each loading phase across all mods before starting the next phase.
			for (Event event : List.of(new RegisterCapabilitiesEvent(), new RegisterPayloadHandlersEvent(),
					new RegisterTicketControllersEvent(), RENDERERS, new FMLCommonSetupEvent()))
				modBus.post(event);
		}
	}

	/** Every class under the mod file's root, loaded without running its static initialiser. */
	private static List<Class<?>> scan(Path root) throws IOException {
		List<Class<?>> classes = new ArrayList<>();
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
				String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
				try {
					classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, ModLoader.class.getClassLoader()));
				} catch (ClassNotFoundException | LinkageError ignored) {
					// not a loadable class of the mod file
				}
			}
		}
		return classes;
	}

	private static void construct(Class<?> type, ModContainer container, IEventBus modBus) throws ReflectiveOperationException {
		// Only IEventBus and ModContainer parameters can be filled in here; FML also supplies
		// Dist, so a constructor taking it ends in "No usable constructor" in this stub.
		for (Constructor<?> constructor : type.getConstructors()) {
			Class<?>[] params = constructor.getParameterTypes();
			Object[] args = new Object[params.length];
			boolean ok = true;
			for (int i = 0; i < params.length; i++) {
				if (params[i] == IEventBus.class)
					args[i] = modBus;
				else if (params[i] == ModContainer.class)
					args[i] = container;
				else
					ok = false;
			}
			if (ok) {
				constructor.newInstance(args);
				return;
			}
		}
		throw new IllegalStateException("No usable constructor on " + type);
	}

	/** A subscriber goes on the mod bus when its events are mod-bus events, else on the game bus. */
	private static boolean onModBus(Class<?> type) {
		for (Method method : type.getDeclaredMethods())
			if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1)
				return IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]);
		return false;
	}

	/** Loads each mod's server config from {@code <gameDir>/serverconfig/<modid>-server.toml}, or its defaults. */
	public static void loadServerConfigs(Path gameDir) {
		for (ModContainer mod : MODS) {
			IConfigSpec spec = mod.getConfigs().get(ModConfig.Type.SERVER);
			if (spec == null)
				continue;
			Path file = gameDir.resolve("serverconfig").resolve(mod.getModId() + "-server.toml");
			Config data = Config.inMemory();
			if (Files.isRegularFile(file)) {
				try (var reader = Files.newBufferedReader(file)) {
					data = new TomlParser().parse(reader);
				} catch (IOException e) {
					throw new IllegalStateException("Couldn't read " + file, e);
				}
			}
			spec.acceptConfig(data);
		}
	}
}
