/*
 * Sends a station's material list as a snapshot. Each Entry holds an AE key, four counters and
 * three flags. Both the writer and the reader cap the list at MAX_ENTRIES, and the flags are
 * packed into one byte. On receipt, the handler replaces the whole client cache with this
 * station's list.
 */
package net.mcreator.appliedautomata.network;

import appeng.api.stacks.AEKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Stationens materiallista som skickas till klienten.
public record MaterialsPacket(BlockPos stationPos, List<Entry> entries) implements CustomPacketPayload {
    public static final Type<MaterialsPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("appliedautomata", "materials"));
    // Högsta antal poster som skrivs och läses.
    public static final int MAX_ENTRIES = 512;

    public static final StreamCodec<RegistryFriendlyByteBuf, MaterialsPacket> CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.stationPos());
                // Entries after the first 512 are dropped. The count written is the capped count,
                // so the reader reads exactly as many entries as were written.
                int limit = Math.min(packet.entries().size(), MAX_ENTRIES);
                buf.writeVarInt(limit);
                for (int i = 0; i < limit; i++) {
                    Entry e = packet.entries().get(i);
                    AEKey.writeKey(buf, e.key());
                    buf.writeVarLong(e.total());
                    buf.writeVarLong(e.remaining());
                    buf.writeVarLong(e.stored());
                    buf.writeVarLong(e.skipped());
                    // Bit layout: 1 is craftable, 2 is crafting and 4 is skipping. For example, an
                    // entry that is craftable and skipping is written as 5.
                    buf.writeByte((e.craftable() ? 1 : 0) | (e.crafting() ? 2 : 0) | (e.skipping() ? 4 : 0));
                }
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                // The reader caps the count again, so a larger value cannot make it read more than
                // 512 entries. A negative count leaves the loop unrun, and Math.max keeps the
                // ArrayList capacity from being negative.
                int size = Math.min(buf.readVarInt(), MAX_ENTRIES);
                List<Entry> entries = new ArrayList<>(Math.max(0, size));
                for (int i = 0; i < size; i++) {
                    AEKey key = AEKey.readKey(buf);
                    long total = buf.readVarLong();
                    long remaining = buf.readVarLong();
                    long stored = buf.readVarLong();
                    long skipped = buf.readVarLong();
                    byte flags = buf.readByte();
                    // An entry whose key reads as null still has all its bytes consumed, so the
                    // stream stays aligned. That entry is simply not added, so the list can be
                    // shorter than size.
                    if (key != null) {
                        entries.add(new Entry(key, total, remaining, stored, (flags & 1) != 0, (flags & 2) != 0, skipped, (flags & 4) != 0));
                    }
                }
                return new MaterialsPacket(pos, entries);
            }
    );

    /**
     * Example for placed(): total 100, remaining 30 and skipped 10 gives 60. With total 5,
     * remaining 4 and skipped 3, the difference would be -2, which is clamped to 0.
     */
    public record Entry(AEKey key, long total, long remaining, long stored, boolean craftable, boolean crafting, long skipped, boolean skipping) {
        // Placerat = totalt minus återstående och överhoppade, aldrig negativt.
        public long placed() { return Math.max(0, total - remaining - skipped); }
    }

    // Klientens cache; innehåller bara den senast mottagna stationens lista.
    public static final Map<BlockPos, List<Entry>> CLIENT_CACHE = new HashMap<>();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MaterialsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Clearing first means a list from an earlier station never lingers next to the new
            // one.
            CLIENT_CACHE.clear();
            CLIENT_CACHE.put(packet.stationPos(), packet.entries());
        });
    }
}
