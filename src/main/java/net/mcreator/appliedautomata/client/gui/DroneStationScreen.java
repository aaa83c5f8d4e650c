/*
 * Client screen for the drone station at one block position; it never keeps the block entity and
 * looks it up from the client level on each use through getStation. init builds every widget from
 * scratch for the open tab and for whether the player gets the override row, and switchTab and
 * tick call rebuildWidgets to run it again. Buttons send packets to the server and often mirror
 * the change locally or close the screen. The Materials tab asks the server for data every 20
 * ticks and reads the answer from MaterialsPacket.CLIENT_CACHE, replacing rows only when a new
 * list object appears there. The static lastTab and obstacleChoice carry over to the next screen
 * that opens.
 */
package net.mcreator.appliedautomata.client.gui;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AmountFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.mcreator.appliedautomata.ae2.StationStatus;
import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.build.ObstacleMode;
import net.mcreator.appliedautomata.client.BlueprintUploader;
import net.mcreator.appliedautomata.client.StationStatusText;
import net.mcreator.appliedautomata.network.MaterialsPacket;
import net.mcreator.appliedautomata.network.SetPreviewPacket;
import net.mcreator.appliedautomata.network.SkipMaterialPacket;
import net.mcreator.appliedautomata.network.StartBuildPacket;
import net.mcreator.appliedautomata.network.StationActionPacket;
import net.mcreator.appliedautomata.security.DroneSecurity;
import net.mcreator.appliedautomata.security.StationAccess;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The drone station UI. It reads the station and sends edits as packets
 * ({@link StationActionPacket}, {@link StartBuildPacket}, {@link MaterialsPacket} requests).
 * Two tabs: Schematics (pick a local .litematic) and Materials (needs / stored / missing for the
 * loaded blueprint).
 */
public class DroneStationScreen extends Screen {
    /**
     * Everything is centred on a panel this wide: left() is (width - 280) / 2, so a 480-pixel
     * window puts the panel's left edge at 100.
     */
    private static final int PANEL_WIDTH = 280;

    /**
     * Row height shared by both lists.
     */
    private static final int ENTRY_HEIGHT = 20;
    /**
     * Top of either list, below the title at y 4, the owner line at y 20, the access button at y
     * 16 to 32 and the tabs at y 34 to 52.
     */
    private static final int LIST_TOP = 56;
    /**
     * From the list's bottom, init uses 18 for the status gap, then 20 + 4 + 20 + 4 + 20 for the
     * obstacle, preview/build and Close rows, which is 86 of these 104 pixels.
     */
    private static final int FOOTER_HEIGHT = 104;   // status line plus the button rows
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Value requestMaterials puts into ticksUntilRefresh, which tick counts down.
     */
    private static final int MATERIALS_REFRESH_TICKS = 20;   // once a second
    /**
     * One extra 20-pixel button plus the 4-pixel gap init adds when the override row is shown.
     */
    private static final int OVERRIDE_ROW_HEIGHT = 24;
    /**
     * Colour for the override build's status line and its "OP override" label in material rows.
     */
    private static final int COLOR_OVERRIDE = 0xFFFF55FF;

    /**
     * Colours are ARGB with full alpha.
     */
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_DIM = 0xFFA0A0A0;

    /**
     * Used for the loaded schematic's name, the survey status line and the "crafting" label.
     */
    private static final int COLOR_LOADED = 0xFF40E0FF;

    private enum Tab { SCHEMATICS, MATERIALS }

    /** Which tab was open last, so the screen reopens where the player left off. */
    private static Tab lastTab = Tab.SCHEMATICS;

    /**
     * The only link to the station; the block entity is looked up again each time it is needed.
     */
    private final BlockPos stationPos;
    /**
     * Refilled by loadSchematicFiles each time the Schematics tab is built; when empty, the "No
     * schematics found" hint is drawn.
     */
    private final List<File> schematicFiles = new ArrayList<>();
    private Tab tab = lastTab;

    @Nullable private SchematicList schematicList;
    @Nullable private MaterialList materialList;

    /** Last entries applied to the list, matched by identity to detect a fresh response. */
    @Nullable private List<MaterialsPacket.Entry> shownMaterials;
    /**
     * Starts at 0; requestMaterials sets it to MATERIALS_REFRESH_TICKS and tick decrements it only
     * while the Materials tab is open.
     */
    private int ticksUntilRefresh = 0;

    /**
     * Assigned on every init before updateButtons reads it.
     */
    private Button previewButton;
    private Button buildButton;
    @Nullable private Button accessButton;
    /** OP/creative override, or null when {@link #showOverride} is false. */
    @Nullable private Button overrideButton;
    /**
     * Whether this client may use the override button, read when the widgets are built;
     * {@link #tick()} rebuilds them if it changes.
     */
    private boolean showOverride = false;
    // Obstacle handling for the next build, kept across screens.
    private static ObstacleMode obstacleChoice = ObstacleMode.BUILD_AROUND;
    private Button obstacleButton;

    /**
     * Only the position is stored; the widgets are made in init.
     */
    public DroneStationScreen(BlockPos stationPos) {
        super(Component.literal("Drone Station"));
        this.stationPos = stationPos;
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so a single-player world keeps ticking and build progress keeps
        // moving while the screen is open.
        return false;
    }

    private int left() {
        return (this.width - PANEL_WIDTH) / 2;
    }

    /** Pixel height of the list area for the current window height. */
    private int listHeight() {
        // The footer grows by one override row when it is shown, and the list never gets shorter
        // than 40 pixels. With a 240-pixel window and no override row: 240 - 56 - 104 = 80; with
        // the row, 56.
        int footer = FOOTER_HEIGHT + (showOverride ? OVERRIDE_ROW_HEIGHT : 0);
        return Math.max(40, this.height - LIST_TOP - footer);
    }

    /**
     * Whether the local player is in creative or has gamemaster permissions. This only decides
     * which controls to draw.
     */
    private boolean clientMayOverride() {
        // A missing Minecraft instance or player counts as not allowed.
        LocalPlayer player =
                this.minecraft == null ? null : this.minecraft.player;
        return player != null && (player.isCreative()
                || player.permissions().hasPermission(
                Permissions.COMMANDS_GAMEMASTER));
    }

    @Override
    protected void init() {
        // Runs when the screen opens and again on each rebuildWidgets, so every widget field below
        // is reassigned here.
        super.init();
        // Set before anything calls listHeight, whose result depends on it.
        this.showOverride = clientMayOverride();
        int left = left();

        // Owner-only access-mode button.
        DroneStationBlockEntity access = getStation();
        // Cleared first so a button from a previous init isn't relabelled once the player stops
        // being the owner.
        this.accessButton = null;
        if (access != null && this.minecraft != null && this.minecraft.player != null
                && StationAccess.clientIsOwner(this.minecraft.player, access)) {
            // The button only sends CYCLE_ACCESS; its label follows the station's access mode
            // through updateButtons on later ticks.
            this.accessButton = this.addRenderableWidget(Button.builder(
                            accessLabel(access),
                            b -> ClientPacketDistributor.sendToServer(
                                    new StationActionPacket(this.stationPos,
                                            StationActionPacket.Action.CYCLE_ACCESS)))
                    .pos(left + PANEL_WIDTH - 100, 16).size(100, 16).build());
        }

        // Tabs.
        int tabWidth = (PANEL_WIDTH - 4) / 2;
        // Each tab is (280 - 4) / 2 = 138 wide, with 4 pixels between the two.
        Button schematicTab = this.addRenderableWidget(Button.builder(
                        Component.literal("Schematics"), b -> switchTab(Tab.SCHEMATICS))
                .pos(left, 34).size(tabWidth, 18).build());
        Button materialTab = this.addRenderableWidget(Button.builder(
                        Component.literal("Materials"), b -> switchTab(Tab.MATERIALS))
                .pos(left + PANEL_WIDTH - tabWidth, 34).size(tabWidth, 18).build());
        // The button of the open tab is disabled, so it reads as the selected tab and can't be
        // pressed again.
        schematicTab.active = tab != Tab.SCHEMATICS;
        materialTab.active = tab != Tab.MATERIALS;

        // Only the list of the open tab exists afterwards; refreshMaterials uses a null
        // materialList to tell that the Schematics tab is open.
        this.schematicList = null;
        this.materialList = null;
        if (tab == Tab.SCHEMATICS) {
            // The folder is scanned again each time this tab is built, so newly added files show
            // up after a tab switch.
            loadSchematicFiles();
            this.schematicList = new SchematicList(this.minecraft, PANEL_WIDTH, listHeight(), LIST_TOP);
            schematicList.setX(left);
            String loadedName = loadedName();
            for (File file : schematicFiles) {
                SchematicEntry entry = new SchematicEntry(file);
                schematicList.addSchematic(entry);
                // Preselects the row whose file name matches the blueprint name the station holds.
                if (file.getName().equals(loadedName)) {
                    schematicList.setSelected(entry);
                }
            }
            this.addRenderableWidget(schematicList);
        } else {
            this.materialList = new MaterialList(this.minecraft, PANEL_WIDTH, listHeight(), LIST_TOP);
            materialList.setX(left);
            // Reset so the next refreshMaterials fills the new list even when the cache still
            // holds the same list object as before.
            shownMaterials = null;
            // Shows any cached rows straight away; the request that follows brings fresh ones.
            refreshMaterials();
            this.addRenderableWidget(materialList);
            requestMaterials();
        }

        // Leaves 18 pixels under the list for the status line drawn 6 pixels below it.
        int y = LIST_TOP + listHeight() + 18;
        this.obstacleButton = this.addRenderableWidget(Button.builder(
                        obstacleLabel(obstacleChoice), b -> {
                            obstacleChoice = obstacleChoice.next();
                            b.setMessage(obstacleLabel(obstacleChoice));
                            b.setTooltip(obstacleTooltip(obstacleChoice));
                        })
                .pos(left, y).size(PANEL_WIDTH, BUTTON_HEIGHT)
                .tooltip(obstacleTooltip(obstacleChoice)).build());
        y += BUTTON_HEIGHT + 4;

        // (280 - 6) / 2 = 137 for each button, leaving a 6-pixel gap between Preview and Build.
        int half = (PANEL_WIDTH - 6) / 2;
        this.previewButton = this.addRenderableWidget(Button.builder(
                        Component.literal("Preview"), b -> togglePreview())
                .pos(left, y).size(half, BUTTON_HEIGHT).build());
        this.buildButton = this.addRenderableWidget(Button.builder(
                        Component.literal("Build with Drones"), b -> buildOrStop())
                .pos(left + PANEL_WIDTH - half, y).size(half, BUTTON_HEIGHT).build());
        // Only for OPs/creative; active is set in updateButtons().
        this.overrideButton = null;
        // The override row goes between the Preview/Build row and Close, pushing Close down by the
        // same 24 pixels listHeight set aside.
        if (showOverride) {
            y += BUTTON_HEIGHT + 4;
            this.overrideButton = this.addRenderableWidget(new OverrideButton(
                    left, y, PANEL_WIDTH, BUTTON_HEIGHT,
                    b -> buildOverride()));
        }
        y += BUTTON_HEIGHT + 4;

        // The Close button ends up as the last row.
        this.addRenderableWidget(Button.builder(Component.literal("Close"), b -> this.onClose())
                .pos(left, y).size(PANEL_WIDTH, BUTTON_HEIGHT).build());

        // Sets labels and active flags right away so the first frame already matches the station.
        updateButtons();
    }

    /**
     * The tab is kept both here and in the static lastTab; rebuildWidgets reruns init to build the
     * other tab's list.
     */
    private void switchTab(Tab newTab) {
        this.tab = newTab;
        lastTab = newTab;
        this.rebuildWidgets();
    }

    /**
     * Leaves the list empty and creates the folder when it isn't there, so the hint that names the
     * folder points at one that exists.
     */
    private void loadSchematicFiles() {
        schematicFiles.clear();
        File dir = schematicsDir();
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            return;
        }
        // The extension check ignores case, and listFiles returns null if the folder can't be
        // read, which leaves the list empty.
        File[] listed = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".litematic"));
        if (listed != null) {
            // Sorted by lowercased name, so upper and lower case letters sort together.
            schematicFiles.addAll(List.of(listed));
            schematicFiles.sort(Comparator.comparing(f -> f.getName().toLowerCase()));
        }
    }

    /**
     * The folder is "schematics" under the game directory.
     */
    private static File schematicsDir() {
        return new File(Minecraft.getInstance().gameDirectory, "schematics");
    }

    // Loading

    /** Whether the local player may use this station. */
    private boolean canUse() {
        // False when the station or player isn't on the client, as well as when StationAccess
        // denies use.
        DroneStationBlockEntity station = getStation();
        return station != null && this.minecraft != null && this.minecraft.player != null
                && StationAccess.clientCanUse(this.minecraft.player, station);
    }

    /** Check a local file and upload it to the station. Files over 2 MB are refused. */
    private void loadSchematic(File file) {
        // A missing station, a running build or no permission drop the click without a message.
        DroneStationBlockEntity station = getStation();
        if (station == null || station.isBuilding || !canUse()) return;
        if (station.isPaused()) {
            sendLocalMessage("This build is paused. Resume it or cancel it before loading another schematic.");
            return;
        }
        // Clicking the schematic that is already loaded does nothing, so the same file isn't
        // uploaded again.
        if (file.getName().equals(station.getBlueprintName()) && station.hasBlueprint()) return;
        // SchematicEntry checks the same limit to mark rows.
        if (file.length() > DroneSecurity.MAX_BLUEPRINT_BYTES) {
            // Example message: a 3 MB file with a 2 MB limit reads "x.litematic is over 2 MB and
            // can't be loaded."
            sendLocalMessage(file.getName() + " is over " + formatSize(DroneSecurity.MAX_BLUEPRINT_BYTES)
                    + " and can't be loaded.");
            return;
        }
        try {
            // The whole file is read into memory; the size check above bounds how large that can
            // be.
            byte[] data = Files.readAllBytes(file.toPath());
            // Upload the file and apply the same bytes to the local copy right away, so the client
            // doesn't wait for the server to send it back.
            BlueprintUploader.upload(this.stationPos, file.getName(), data);
            station.setBlueprintDataLocal(file.getName(), data);
        } catch (IOException e) {
            // The read error message is shown in chat and nothing is uploaded.
            sendLocalMessage("Couldn't read " + file.getName() + ": " + e.getMessage());
        }
        // Refreshes Preview and Build at once, because the local blueprint may have just changed.
        updateButtons();
    }

    // Actions

    private static Component obstacleLabel(
            ObstacleMode mode) {
        // For example "Blocks in the way: " followed by the mode's label.
        return Component.literal(
                "Blocks in the way: " + mode.label());
    }

    /**
     * The mode's description, with a second line telling the player a click changes it.
     */
    private static Tooltip obstacleTooltip(
            ObstacleMode mode) {
        return Tooltip.create(
                Component.literal(
                        mode.description() + "\nClick to change."));
    }

    private void togglePreview() {
        DroneStationBlockEntity station = getStation();
        if (station == null) return;
        // While paused this button reads "Cancel Build" and stops the build instead.
        if (station.isPaused()) {
            // Sends STOP_BUILD whether or not a blueprint is loaded.
            ClientPacketDistributor.sendToServer(new StationActionPacket(
                    this.stationPos, StationActionPacket.Action.STOP_BUILD));
            return;
        }
        // Without a parsed blueprint there is nothing to preview, so the click is dropped.
        if (station.getBlueprint() == null) return;
        // The new value is the opposite of the client's copy of the flag.
        boolean newValue = !station.isPreviewing;
        ClientPacketDistributor.sendToServer(new SetPreviewPacket(this.stationPos, newValue));
        // Mirror locally so the flip is instant, then get out of the GUI; the in-world preview needs
        // to be seen.
        station.isPreviewing = newValue;
        this.onClose();
    }

    /**
     * The same button stops a running build, and starts or resumes one; when paused it reads
     * "Resume Build" and sends the same StartBuildPacket.
     */
    private void buildOrStop() {
        DroneStationBlockEntity station = getStation();
        if (station == null) return;
        if (station.isBuilding) {
            ClientPacketDistributor.sendToServer(new StationActionPacket(
                    this.stationPos, StationActionPacket.Action.STOP_BUILD));
            return;
        }
        if (station.getBlueprint() == null) return;
        // The final false marks this as a normal build, unlike buildOverride, and sends the
        // obstacle mode chosen at this moment.
        ClientPacketDistributor.sendToServer(new StartBuildPacket(
                this.stationPos, obstacleChoice, false));
        // The screen closes once a start request is sent.
        this.onClose();
    }

    /** Starts an OP override build, which needs no ME network, power or items. */
    private void buildOverride() {
        DroneStationBlockEntity station = getStation();
        // The same conditions updateButtons uses to disable the override button, checked again at
        // click time.
        if (station == null || station.isBuilding || station.isPaused()) return;
        if (station.getBlueprint() == null) return;
        ClientPacketDistributor.sendToServer(new StartBuildPacket(
                this.stationPos, obstacleChoice, true));
        this.onClose();
    }

    /**
     * Each call also resets the countdown, so requests go out once per MATERIALS_REFRESH_TICKS
     * while the tab stays open.
     */
    private void requestMaterials() {
        ClientPacketDistributor.sendToServer(new StationActionPacket(
                this.stationPos, StationActionPacket.Action.REQUEST_MATERIALS));
        ticksUntilRefresh = MATERIALS_REFRESH_TICKS;
    }

    /**
     * Does nothing on the Schematics tab, where materialList is null.
     */
    private void refreshMaterials() {
        if (materialList == null) return;
        // The cache is keyed by station position; no entry for this position leaves the rows as
        // they are.
        List<MaterialsPacket.Entry> latest = MaterialsPacket.CLIENT_CACHE.get(this.stationPos);
        // Rows are rebuilt only when the cached list is a different object from the one shown, so
        // rows and their skip-button state are kept between responses.
        if (latest != null && latest != shownMaterials) {
            shownMaterials = latest;
            List<MaterialEntry> rows = new ArrayList<>(latest.size());
            for (MaterialsPacket.Entry entry : latest) rows.add(new MaterialEntry(entry));
            materialList.replaceEntries(rows);
        }
    }

    /**
     * Called every tick, so labels and active flags follow the station's synced state.
     */
    private void updateButtons() {
        DroneStationBlockEntity station = getStation();
        // Every action button below needs this, so a player without access sees them all disabled.
        boolean allowed = canUse();
        boolean hasSchematic = station != null && station.getBlueprint() != null;
        boolean building = station != null && station.isBuilding;

        // Preview is active while paused (to cancel) or when a blueprint is loaded and no build
        // runs. Example: paused with no blueprint gives true; building with a blueprint gives
        // false.
        boolean paused = station != null && station.isPaused();
        // While paused, the preview button becomes "Cancel Build".
        this.previewButton.active = allowed && (paused || hasSchematic && !building);
        this.previewButton.setMessage(Component.literal(
                paused ? "Cancel Build"
                        : station != null && station.isPreviewing ? "Hide Preview" : "Preview"));
        // Build is active while building (to stop) or with any loaded blueprint (to start or
        // resume).
        this.buildButton.active = allowed && (building || hasSchematic);
        this.buildButton.setMessage(Component.literal(
                building ? "Stop Build"
                        : paused ? "Resume Build" : "Build with Drones"));
        // The obstacle mode is locked during a build or a pause; it is only read when a
        // StartBuildPacket is sent.
        this.obstacleButton.active = allowed && !building && !paused;
        // Null when the override row isn't shown.
        if (this.overrideButton != null) {
            this.overrideButton.active = allowed && hasSchematic && !building && !paused;
        }
        // Keeps the owner's button label in step when the access mode changes.
        if (this.accessButton != null && station != null) {
            this.accessButton.setMessage(accessLabel(station));
        }
    }

    /**
     * For example "Access: " followed by the mode's display name.
     */
    private static Component accessLabel(DroneStationBlockEntity station) {
        return Component.literal("Access: " + station.getAccessMode().displayName());
    }

    @Override
    public void tick() {
        // Runs once per client tick while the screen is open.
        super.tick();
        // The widget list was built once; rebuild so the override button's presence always
        // matches the player.
        if (clientMayOverride() != this.showOverride) {
            // The rebuild adds or removes the override row and resizes the list; returning skips
            // the rest because init already called updateButtons and refreshed materials.
            this.rebuildWidgets();
            return;
        }
        updateButtons();
        // Checks the cache every tick, so a response shows within one tick of arriving; requests
        // go out after the countdown reaches 0, every 20 ticks.
        if (tab == Tab.MATERIALS) {
            refreshMaterials();
            if (--ticksUntilRefresh <= 0) requestMaterials();
        }
    }

    /**
     * System chat line to the local player only. Used for explanatory feedback (why an entry
     * won't load, an action that can't proceed).
     */
    private void sendLocalMessage(String message) {
        // Does nothing when there is no local player.
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.sendSystemMessage(Component.literal(message));
        }
    }

    // Rendering

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The widgets are drawn first and the text below goes on top.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int left = left();

        graphics.centeredText(this.font, this.title, this.width / 2, 4, COLOR_TEXT);
        DroneStationBlockEntity station = getStation();
        if (station != null) {
            // An empty owner name is shown as "nobody".
            String owner = station.getStationOwnerName().isEmpty() ? "nobody" : station.getStationOwnerName();
            // When the viewer isn't the owner, so no access button exists, the mode is shown in
            // brackets on this line instead.
            String note = "Owner: " + owner
                    + (this.accessButton == null ? "  (" + station.getAccessMode().displayName() + ")" : "");
            // The owner line turns red when this player may not use the station.
            graphics.text(this.font, note, left, 20,
                    canUse() ? COLOR_DIM : StationStatusText.RED);
        }

        // The placeholder hints are centred on the list area.
        int listCenterY = LIST_TOP + listHeight() / 2;
        if (tab == Tab.SCHEMATICS && schematicFiles.isEmpty()) {
            graphics.centeredText(this.font, "No schematics found", this.width / 2, listCenterY - 10, COLOR_TEXT);
            graphics.centeredText(this.font, "Put .litematic files in .minecraft/schematics",
                    this.width / 2, listCenterY + 2, COLOR_DIM);
        } else if (tab == Tab.MATERIALS && (shownMaterials == null || shownMaterials.isEmpty())) {
            // Hint order: the blueprint is still being read, then none loaded, then no server
            // answer yet ("Loading..."), then an empty answer ("Nothing to place").
            String hint;
            if (station != null && station.isBlueprintLoading()) hint = "Reading schematic...";
            else if (station == null || station.getBlueprint() == null) hint = "Select a schematic first";
            else hint = shownMaterials == null ? "Loading..." : "Nothing to place";
            graphics.centeredText(this.font, hint, this.width / 2, listCenterY - 4, COLOR_DIM);
        }

        // Drawn 6 pixels below the list, inside the 18-pixel gap init leaves before the obstacle
        // button.
        Component status = statusLine(station);
        int statusColor = station == null ? COLOR_DIM : statusColor(station);
        graphics.centeredText(this.font, status, this.width / 2, LIST_TOP + listHeight() + 6, statusColor);
    }

    /**
     * Order of checks: paused, then a status other than OK, then surveying, then building, then
     * reading the blueprint, then loaded or nothing chosen.
     */
    private Component statusLine(@Nullable DroneStationBlockEntity station) {
        if (station == null) return Component.empty();
        // Paused outranks everything below.
        if (station.isPaused()) {
            // The total is at least 1 so the division can't be by zero, and launched is capped at
            // the total so the value stays within 0 to 100. Example: 150 launched of 600 gives 25;
            // 700 of 600 gives 100.
            int total = Math.max(1, station.getBuildTotal());
            int pct = (int) (100L * Math.min(station.getBuildLaunched(), total) / total);
            return Component.literal("Paused at " + pct + "% - " + station.getPauseReason())
                    .withColor(StationStatusText.ORANGE);
        }
        // Any status other than OK outranks the build progress shown below it.
        StationStatus status = station.getStatus();
        if (status != StationStatus.OK) {
            // detail may be null, and then only the headline is shown.
            Component detail = StationStatusText.detail(status,
                    station.getStatusKey(), station.getStatusAmount());
            Component head = Component.literal(StationStatusText.headline(status));
            return detail == null ? head
                    : head.copy().append(Component.literal(" - ")).append(detail);
        }
        if (station.isBuilding
                && station.getBuildPhase() == DroneStationBlockEntity.BuildPhase.SURVEY) {
            // The survey phase shows its own percentage instead of the launched/total ratio.
            int surveyPct = station.getSurveyPercent();
            return Component.literal("Surveying the build area... " + surveyPct + "%")
                    .withColor(COLOR_LOADED);
        }
        if (station.isBuilding) {
            // The same capped ratio as in the paused case, computed in long.
            int total = Math.max(1, station.getBuildTotal());
            int pct = (int) (100L * Math.min(station.getBuildLaunched(), total) / total);
            // A negative ETA leaves out the time left, giving for example "Building... 40%".
            long eta = station.getClientEtaTicks();
            String percent = pct + "%" + (eta < 0 ? "" : "  (~" + StationStatusText.duration(eta) + " left)");
            // OP override builds get their own colour.
            if (station.isCreativeBuild()) {
                return Component.literal("OP override build... " + percent).withColor(COLOR_OVERRIDE);
            }
            return Component.literal("Building... " + percent);
        }
        // An empty name means no schematic has been chosen.
        String name = station.getBlueprintName();
        if (!name.isEmpty() && station.isBlueprintLoading()) {
            return Component.literal("Reading " + stripExtension(name) + "...");
        }
        return !name.isEmpty() && station.getBlueprint() != null
                ? Component.literal("Loaded: " + stripExtension(name))
                : Component.literal("Select a schematic");
    }

    /** Status colour when something is wrong, dim otherwise. */
    private static int statusColor(DroneStationBlockEntity station) {
        // StationStatusText picks the colour for every status except OK.
        StationStatus status = station.getStatus();
        return status == StationStatus.OK ? COLOR_DIM : StationStatusText.color(status);
    }

    /** The station's block entity on this client, or null when it isn't there (or not loaded). */
    @Nullable
    private DroneStationBlockEntity getStation() {
        // Null when there is no client level, or when the block entity at the position is missing
        // or of another type.
        return this.minecraft != null && this.minecraft.level != null
                && this.minecraft.level.getBlockEntity(this.stationPos) instanceof DroneStationBlockEntity station
                ? station : null;
    }

    /**
     * Gives an empty string when the station is missing, so no schematic row matches and none is
     * highlighted.
     */
    private String loadedName() {
        DroneStationBlockEntity station = getStation();
        return station == null ? "" : station.getBlueprintName();
    }

    // Shared helpers

    private static String stripExtension(String fileName) {
        // The suffix test ignores case, so "House.LITEMATIC" becomes "House"; other names are
        // returned unchanged.
        return fileName.toLowerCase(Locale.ROOT).endsWith(".litematic")
                ? fileName.substring(0, fileName.length() - ".litematic".length())
                : fileName;
    }

    /**
     * Whole kilobytes are rounded down and exact megabytes shown without decimals. Examples: 500
     * gives "500 B", 1536 gives "1 KB", 2097152 gives "2 MB", 1572864 gives "1.5 MB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return (bytes / 1024) + " KB";
        if (bytes % (1024L * 1024) == 0) return (bytes / (1024L * 1024)) + " MB";
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** Clip {@code text} to {@code maxWidth} pixels, ending it with {@code "..."} when clipped. */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        // Space for "..." is kept out of the cut; the max with 0 means a very small width leaves
        // just "...".
        if (font.width(text) <= maxWidth) return text;
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    /** Hand-drawn red button that starts an OP override build. */
    private static class OverrideButton extends Button {
        /**
         * The label is built once and shared by every instance.
         */
        private static final Component LABEL = Component.literal("OP OVERRIDE, BUILD ANYWAY")
                .withStyle(ChatFormatting.BOLD);

        OverrideButton(int x, int y, int width, int height, OnPress onPress) {
            // Uses the standard narration for the button's message.
            super(x, y, width, height, LABEL, onPress, DEFAULT_NARRATION);
            this.setTooltip(Tooltip.create(Component.literal("Creative / operators only. Builds the"
                    + " whole schematic from nothing: no ME network, power or items needed. Cleared"
                    + " blocks are deleted without drops. Claims and the \"Blocks in the way\" setting"
                    + " still apply.")));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Draws the whole button itself in place of the normal button sprite.
            int x0 = this.getX(), y0 = this.getY();
            int x1 = x0 + this.getWidth(), y1 = y0 + this.getHeight();
            int fill;
            int edge;
            int textColor;
            // Three looks: muted when disabled, bright with a light border when hovered or
            // focused, and a dark red fill otherwise.
            if (!this.active) {
                fill = 0xFF3A2020;
                edge = 0xFF5A3030;
                textColor = 0xFF8A6A6A;
            } else if (this.isHoveredOrFocused()) {
                fill = 0xFFE02020;
                edge = 0xFFFFD0D0;
                textColor = COLOR_TEXT;
            } else {
                fill = 0xFFB01010;
                edge = 0xFF600000;
                textColor = COLOR_TEXT;
            }
            // The fill is drawn first and the border on top of it.
            graphics.fill(x0, y0, x1, y1, fill);
            graphics.outline(x0, y0, this.getWidth(), this.getHeight(), edge);

            Font font = Minecraft.getInstance().font;
            Component message = this.getMessage();
            int labelX = x0 + this.getWidth() / 2;
            // Centres the 9-pixel text line vertically, one pixel lower; for a 20-pixel button
            // that is 6 pixels below the top.
            int labelY = y0 + (this.getHeight() - 9) / 2 + 1;
            graphics.centeredText(font, message, labelX, labelY, textColor);
        }
    }

    /** The schematic list. Row content drawn by {@link SchematicEntry#extractContent}. */
    private class SchematicList extends ObjectSelectionList<SchematicEntry> {
        /**
         * Rows are ENTRY_HEIGHT tall and the list begins at the given top.
         */
        SchematicList(Minecraft minecraft, int width, int height, int top) {
            super(minecraft, width, height, top, ENTRY_HEIGHT);
        }

        void addSchematic(SchematicEntry entry) {
            this.addEntry(entry);
        }

        @Override
        public int getRowWidth() {
            // 16 pixels narrower than the list, which leaves room for the scrollbar; 264 with the
            // 280-pixel panel.
            return this.width - 16;
        }
    }

    /** A single .litematic in the list. Clicking loads it. */
    private class SchematicEntry extends ObjectSelectionList.Entry<SchematicEntry> {
        /**
         * The label text and the too-large flag are worked out once, when the row is made.
         */
        private final File file;
        private final String displayName;
        private final String size;
        private final boolean tooLarge;

        SchematicEntry(File file) {
            this.file = file;
            this.displayName = stripExtension(file.getName());
            long bytes = file.length();
            // The same limit as in loadSchematic, so a row never looks loadable and is then
            // refused, or the other way round.
            this.tooLarge = bytes > DroneSecurity.MAX_BLUEPRINT_BYTES;
            // For example "3 MB - over 2 MB, can't load" when the file is over the limit,
            // otherwise just the size.
            this.size = tooLarge
                    ? formatSize(bytes) + " - over " + formatSize(DroneSecurity.MAX_BLUEPRINT_BYTES) + ", can't load"
                    : formatSize(bytes);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = DroneStationScreen.this.font;
            // Checked each frame against the station, so the highlight moves to a newly loaded
            // file without rebuilding the list.
            boolean loaded = file.getName().equals(loadedName());

            int sizeWidth = font.width(size);
            int textY = this.getContentYMiddle() - font.lineHeight / 2;
            // The name gets the row width left over after the size and a 12-pixel gap.
            int nameWidth = this.getContentWidth() - sizeWidth - 12;
            String name = trimToWidth(font, displayName, nameWidth);

            // Colour order: a too-large file is dim, then the loaded one is highlighted, then a
            // hovered row is white.
            int nameColor = tooLarge ? COLOR_DIM : loaded ? COLOR_LOADED : hovered ? COLOR_TEXT : 0xFFE0E0E0;
            graphics.text(font, name, this.getContentX() + 2, textY, nameColor);
            graphics.text(font, size, this.getContentRight() - sizeWidth - 2, textY,
                    tooLarge ? StationStatusText.RED : COLOR_DIM);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Every click is passed to loadSchematic, which does all the checks, and the click is
            // always marked as handled.
            loadSchematic(file);
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(displayName);
        }
    }

    /** The material list. Rows arrive from the server. */
    private class MaterialList extends ObjectSelectionList<MaterialEntry> {
        MaterialList(Minecraft minecraft, int width, int height, int top) {
            super(minecraft, width, height, top, ENTRY_HEIGHT);
        }

        /** Keep the scroll position across the periodic refreshes. */
        @Override
        public void replaceEntries(Collection<MaterialEntry> entries) {
            // The scroll position is read before the rows are swapped and set back afterwards.
            double scroll = this.scrollAmount();
            super.replaceEntries(entries);
            this.setScrollAmount(scroll);
        }

        @Override
        public int getRowWidth() {
            // The same scrollbar allowance as the schematic list.
            return this.width - 16;
        }
    }

    /** One material row: item icon, name, and needed / stored / missing. */
    private class MaterialEntry extends ObjectSelectionList.Entry<MaterialEntry> {
        /**
         * The server's values for one material; the row is rebuilt, not changed, when a new list
         * arrives.
         */
        private final MaterialsPacket.Entry data;
        private final ItemStack icon;
        private final String name;

        /** Whether the skip button is drawn on the last frame, which is what it's clicked against. */
        private boolean skipButtonVisible = false;
        /**
         * Screen-space corners of the skip button, written while drawing and read by mouseClicked;
         * x2 and y2 are exclusive.
         */
        private int skipX1;
        private int skipY1;
        private int skipX2;
        private int skipY2;

        private static final String SKIP_LABEL = "Skip";

        MaterialEntry(MaterialsPacket.Entry data) {
            this.data = data;
            // The icon and display name are computed once when the row is made, not every frame.
            this.icon = data.key().wrapForDisplayOrFilter();
            this.name = data.key().getDisplayName().getString();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = DroneStationScreen.this.font;
            // building here means a build past the survey phase; only then are placed counts and
            // the skip button shown.
            DroneStationBlockEntity station = getStation();
            // Past the survey phase it shows placed/total progress; otherwise the needed count.
            boolean building = station != null && station.isBuilding
                    && station.getBuildPhase() != DroneStationBlockEntity.BuildPhase.SURVEY;
            AEKey key = data.key();

            // The 16-pixel item icon is drawn at the left, centred on the row.
            int x = this.getContentX();
            int textY = this.getContentYMiddle() - font.lineHeight / 2;
            graphics.item(icon, x, this.getContentYMiddle() - 8);

            // Everything right-aligned, growing left from the scrollbar; the name gets whatever width
            // is left.
            boolean done = data.remaining() <= 0;
            // Building shows placed/total, such as "120/300"; otherwise only the total, such as
            // "x300".
            String amount;
            if (building) {
                amount = key.formatAmount(data.placed(), AmountFormat.SLOT)
                        + "/" + key.formatAmount(data.total(), AmountFormat.SLOT);
            } else {
                amount = "x" + key.formatAmount(data.total(), AmountFormat.SLOT);
            }
            int amountWidth = font.width(amount);
            // Finished rows with skipped blocks are shown dim.
            boolean anySkipped = data.skipped() > 0;
            // A finished row is green, or dim when some of it was skipped; an unfinished row is
            // white.
            int amountColor = done ? (anySkipped ? COLOR_DIM : StationStatusText.GREEN) : COLOR_TEXT;
            graphics.text(font, amount, this.getContentRight() - amountWidth - 2, textY, amountColor);
            // The next item to the left keeps a 12-pixel gap from the amount.
            int rightEdge = this.getContentRight() - amountWidth - 12;

            // Skip button: only past the survey phase, not for an OP override build, and only while
            // the network holds less than is still needed.
            boolean creative = building && station.isCreativeBuild();
            // creative depends on building, which is only true with a station, so it never reads a
            // null station. The skip button also needs use rights, an unfinished row not already
            // being skipped, and less stored than still remains.
            skipButtonVisible = building && !creative && DroneStationScreen.this.canUse()
                    && !done && !data.skipping() && data.stored() < data.remaining();
            if (skipButtonVisible) {
                // The label has 4 pixels of padding on each side, and the box is 14 pixels tall
                // around the row's middle.
                int w = font.width(SKIP_LABEL) + 8;
                skipX1 = rightEdge - w;
                skipY1 = this.getContentYMiddle() - 7;
                skipX2 = rightEdge;
                skipY2 = this.getContentYMiddle() + 7;
                // Uses the same half-open bounds as the click test in mouseClicked.
                boolean over = mouseX >= skipX1 && mouseX < skipX2
                        && mouseY >= skipY1 && mouseY < skipY2;
                graphics.fill(skipX1, skipY1, skipX2, skipY2,
                        over ? 0xC0603030 : 0xC0301818);
                graphics.outline(skipX1, skipY1, w, skipY2 - skipY1,
                        over ? StationStatusText.RED : 0xFF905050);
                graphics.text(font, SKIP_LABEL, skipX1 + 4, textY,
                        over ? COLOR_TEXT : 0xFFE0C0C0);
                // The tooltip is shown only while the mouse is over the skip button.
                if (over) {
                graphics.setTooltipForNextFrame(font, Component.literal(
                                    "Build without waiting for this. What the network has is still used;"
                                            + " blocks that need more are left out."),
                            mouseX, mouseY);
                }
                // The availability text then goes 6 pixels left of the button.
                rightEdge = skipX1 - 6;
            }

            String availability;
            int availabilityColor;
            // The label is chosen by the first match: skipped, done, override, skipping, enough in
            // ME storage, crafting, craftable, missing.
            if (done && anySkipped) {
                availability = "skipped " + key.formatAmount(data.skipped(), AmountFormat.SLOT);
                availabilityColor = COLOR_DIM;
            } else if (done) {
                availability = "done";
                availabilityColor = StationStatusText.GREEN;
            } else if (creative) {
                availability = "OP override";
                availabilityColor = COLOR_OVERRIDE;
            } else if (data.skipping() && data.stored() < data.remaining()) {
                availability = "skipping";
                availabilityColor = COLOR_DIM;
            } else if (data.stored() >= data.remaining()) {
                availability = "ME " + key.formatAmount(data.stored(), AmountFormat.SLOT);
                availabilityColor = StationStatusText.GREEN;
            } else if (data.crafting()) {
                availability = "crafting";
                availabilityColor = COLOR_LOADED;
            } else if (data.craftable()) {
                availability = "craftable";
                availabilityColor = StationStatusText.YELLOW;
            } else {
                // Shows the shortfall; with 64 remaining and 40 stored it reads "missing 24".
                availability = "missing " + key.formatAmount(data.remaining() - data.stored(), AmountFormat.SLOT);
                availabilityColor = StationStatusText.RED;
            }
            // The availability text is right-aligned against whatever is left of the amount and
            // the skip button.
            int availabilityWidth = font.width(availability);
            int availabilityRight = rightEdge - availabilityWidth;
            graphics.text(font, availability, availabilityRight, textY, availabilityColor);

            // The name starts 20 pixels in, past the 16-pixel icon.
            int nameX = x + 20;
            // The name is cut so it stays 6 pixels clear of the availability text.
            graphics.text(font, trimToWidth(font, name, availabilityRight - nameX - 6), nameX, textY,
                    hovered ? COLOR_TEXT : 0xFFE0E0E0);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Only a button-0 click inside the bounds from the last drawn frame counts.
            if (skipButtonVisible && event.button() == 0
                    && event.x() >= skipX1 && event.x() < skipX2
                    && event.y() >= skipY1 && event.y() < skipY2) {
                ClientPacketDistributor.sendToServer(
                        new SkipMaterialPacket(stationPos, data.key()));
                // Cleared so another click before the next frame sends nothing; the next draw
                // works out visibility again from the row data.
                skipButtonVisible = false;
                // Play the UI click sound.
                if (DroneStationScreen.this.minecraft != null) {
                    DroneStationScreen.this.minecraft.getSoundManager()
                            .play(SimpleSoundInstance.forUI(
                                    SoundEvents.UI_BUTTON_CLICK, 1.0f));
                }
                return true;
            }
            // Other clicks get the list entry's normal handling.
            return super.mouseClicked(event, doubleClick);
        }

        @Override
        public Component getNarration() {
            // Narrates the material's display name.
            return Component.literal(name);
        }
    }
}
