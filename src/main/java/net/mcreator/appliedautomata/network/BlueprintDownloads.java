package net.mcreator.appliedautomata.network;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.security.DroneSecurity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Client-side reassembly and cache of downloaded schematics. */
public final class BlueprintDownloads {

    /** Upper bound on finished downloads parked while no station is there to take them. */
    private static final int MAX_FINISHED = 32;
    /** How long a finished download keeps its bytes around for a station to come into view. */
    private static final long FINISHED_KEEP_MILLIS = 60_000L;

    private BlueprintDownloads() {}

    /** Identifies a station by dimension and position. */
    private record Key(ResourceKey<Level> dimension, BlockPos pos) {}

    private static final class Download {
        final int transferId;
        final int chunkCount;
        final byte[] buffer;
        int nextIndex = 0;
        int received = 0;

        Download(int transferId, int chunkCount, int totalBytes) {
            this.transferId = transferId;
            this.chunkCount = chunkCount;
            this.buffer = new byte[totalBytes];
        }
    }

    private record Finished(byte[] data, long receivedAtMillis) {}

    /**
     * Keyed by station, so each station has at most one download; a chunk 0 for that station
     * replaces the partial one.
     */
    private static final Map<Key, Download> IN_PROGRESS = new HashMap<>();
    private static final Map<Key, Finished> FINISHED = new HashMap<>();

    /** Holds blueprint bytes by content fingerprint (see {@link #fingerprint}). Entries are added
     *  when a download completes and through {@link #remember}, so a blueprint seen before
     *  travels as a hash rather than as bytes next time. Least-recently-used, bounded by
     *  {@link #CACHE_MAX_BYTES}, and kept in memory only. */
    private static final LinkedHashMap<String, byte[]> CACHE = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Running total of CACHE value lengths, adjusted by cachePut on replace and on eviction.
     */
    private static long cacheBytes = 0;

    private static final long CACHE_MAX_BYTES = 64L * 1024 * 1024;

    /**
     * Decides, from the offer alone, whether the bytes need to be fetched. A cache hit completes
     * the blueprint without a single data packet crossing the wire. A revision with no bytes at
     * all completes immediately and empty rather than being requested.
     *
     * @return true when the caller should request the data
     */
    static boolean receiveOffer(Level level, BlueprintOfferPacket offer) {
        Key key = new Key(level.dimension(), offer.stationPos());
        // An empty revision is delivered as an empty array locally instead of being requested.
        if (offer.totalBytes() <= 0) {
            IN_PROGRESS.remove(key);
            deliver(level, key, new byte[0]);
            return false;
        }
        // A peer inflating this number must not make us allocate it. The server refuses uploads above
        // the same bound, so anything larger cannot be a legitimate answer to this request.
        if (offer.totalBytes() > DroneSecurity.MAX_BLUEPRINT_BYTES) {
            return false;
        }
        String hash = HexFormat.of().formatHex(offer.hash());
        byte[] cached = CACHE.get(hash);
        // The length must match as well as the hash, so a fingerprint hit with a different
        // advertised size still fetches the bytes.
        if (cached != null && cached.length == offer.totalBytes()) {
            IN_PROGRESS.remove(key);
            deliver(level, key, cached);
            return false;
        }
        return true;
    }

    /** Caches {@code data}'s bytes under their fingerprint; data that cannot be fingerprinted is not cached. */
    public static void remember(byte[] data) {
        String hash = fingerprint(data);
        if (hash != null) {
            cachePut(hash, data);
        }
    }

    /** Stores an entry, then evicts least-recently-used ones until the cache is back within its budget. */
    private static void cachePut(String hash, byte[] data) {
        // Empty arrays are never cached. An entry larger than the whole budget is refused, so the
        // loop below can always get back under it.
        if (data.length == 0 || data.length > CACHE_MAX_BYTES) {
            return;
        }
        byte[] previous = CACHE.put(hash, data);
        if (previous != null) {
            cacheBytes -= previous.length;
        }
        cacheBytes += data.length;
        var it = CACHE.entrySet().iterator();
        while (cacheBytes > CACHE_MAX_BYTES && it.hasNext()) {
            var eldest = it.next();
            // The entry just stored is never evicted, so it survives even when older entries alone
            // cannot free enough room.
            if (eldest.getKey().equals(hash)) {
                continue;
            }
            cacheBytes -= eldest.getValue().length;
            it.remove();
        }
    }

    /** Fingerprint used as the cache key, or {@code null} when it could not be computed. */
    public static @Nullable String fingerprint(byte[] data) {
        byte[] hash = sha256(data);
        return hash.length == 0 ? null : HexFormat.of().formatHex(hash);
    }

    /** @return empty when the digest cannot be computed; callers then treat the data as uncacheable */
    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            return new byte[0];
        }
    }

    /** Called from the packet handler. Chunks are expected in order; a gap or duplicate drops the transfer. */
    static void receive(Level level, BlueprintDataPacket packet) {
        Key key = new Key(level.dimension(), packet.stationPos());
        if (packet.totalBytes() <= 0) {
            IN_PROGRESS.remove(key);
            deliver(level, key, new byte[0]);
            return;
        }

        if (packet.totalBytes() > DroneSecurity.MAX_BLUEPRINT_BYTES
                || packet.chunkCount() <= 0 || packet.chunkCount() > BlueprintDataPacket.MAX_CHUNKS) {
            IN_PROGRESS.remove(key);
            return;
        }

        // Chunk 0 always starts over and drops any partial transfer for this station.
        if (packet.chunkIndex() == 0) {
            IN_PROGRESS.put(key, new Download(packet.transferId(), packet.chunkCount(), packet.totalBytes()));
        }
        Download download = IN_PROGRESS.get(key);
        // The transfer is discarded, not resumed; only a new chunk 0 can start it again.
        if (download == null
                || download.transferId != packet.transferId()
                || download.nextIndex != packet.chunkIndex()
                || download.received + packet.data().length > download.buffer.length) {
            IN_PROGRESS.remove(key);
            return;
        }

        System.arraycopy(packet.data(), 0, download.buffer, download.received, packet.data().length);
        download.received += packet.data().length;
        download.nextIndex++;
        if (download.nextIndex == download.chunkCount) {
            IN_PROGRESS.remove(key);
            // If the final chunk leaves the buffer short, the bytes are dropped without being
            // cached or delivered.
            if (download.received == download.buffer.length) {
                remember(download.buffer);
                deliver(level, key, download.buffer);
            }
        }
    }

    private static void deliver(Level level, Key key, byte[] data) {
        // Hand the data straight to the station when its block entity is present.
        if (level.getBlockEntity(key.pos()) instanceof DroneStationBlockEntity station) {
            // Direct delivery also discards anything parked earlier for this station.
            FINISHED.remove(key);
            station.applyServerBlueprint(data);
            return;
        }
        // Park the bytes until the station can claim them. Expired entries are dropped and the
        // number of parked downloads is capped.
        long now = System.currentTimeMillis();
        FINISHED.values().removeIf(f -> now - f.receivedAtMillis() > FINISHED_KEEP_MILLIS);
        // Evicts whichever entry the iterator yields first, so after the put below there are at
        // most MAX_FINISHED.
        if (FINISHED.size() >= MAX_FINISHED) {
            var it = FINISHED.keySet().iterator();
            it.next();
            it.remove();
        }
        FINISHED.put(key, new Finished(data, now));
    }

    /** Adopts a parked download if this station has one that has not expired. */
    public static void claimPending(DroneStationBlockEntity station) {
        Level level = station.getLevel();
        if (level == null) {
            return;
        }
        Finished finished = FINISHED.remove(new Key(level.dimension(), station.getBlockPos()));
        // The entry is removed either way. Age is checked again because expired entries are pruned
        // only inside deliver.
        if (finished != null && System.currentTimeMillis() - finished.receivedAtMillis() <= FINISHED_KEEP_MILLIS) {
            station.applyServerBlueprint(finished.data());
        }
    }

    /**
     * Clears only IN_PROGRESS and FINISHED; CACHE and cacheBytes are kept.
     */
    public static void clearSession() {
        IN_PROGRESS.clear();
        FINISHED.clear();
    }
}
