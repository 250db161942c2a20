/*
 * Splits an encoded ClaimSnapshotPayload into numbered fragments of up to 256 KiB on the server
 * and reassembles them on the client. send passes a snapshot through unchanged if it has 256
 * claims or fewer, or if its encoding fits in one part. Otherwise it sends fragments to clients
 * that can receive Fragment.TYPE and a snapshot cut to 256 claims to the rest. receive keeps
 * fragments for the newest id per connection in static fields and hands the joined payload to
 * TelreRenClient once every index has arrived. Both ends cap the encoding at 4 MiB, which equals
 * MAX_PARTS times PART_BYTES.
 */
package dev.telreren.network;

import dev.telreren.client.TelreRenClient;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClaimSnapshotFragments {
	private static final int PART_BYTES = 256 * 1024;
	private static final int MAX_PARTS = 16;
	/**
	 * Shared across all splits so that ids keep increasing from 1; receive relies on this order to
	 * drop older snapshots.
	 */
	private static final AtomicLong NEXT = new AtomicLong();
	/**
	 * The last client connection seen by receive; when it changes, the reassembly state is reset.
	 */
	private static Object connection;

	private ClaimSnapshotFragments() {
	}

	public record Fragment(long id, int index, int count, byte[] bytes) implements class_8710 {
		public static final class_8710.class_9154<Fragment> TYPE =
				new class_8710.class_9154(class_2960.method_60655("better_claim", "snapshot_fragment"));
		public static final class_9139<class_9129, Fragment> STREAM_CODEC =
				class_8710.method_56484(Fragment::write, Fragment::new);

		/**
		 * Range checks also run on decoded packets, so a malformed fragment fails to decode
		 * instead of reaching receive's array indexing.
		 */
		public Fragment {
			if (id < 0L
					|| count < 1
					|| count > MAX_PARTS
					|| index < 0
					|| index >= count
					|| bytes.length < 1
					|| bytes.length > PART_BYTES)
				throw new IllegalArgumentException("Invalid map fragment");
		}

		private Fragment(class_9129 buf) {
			// Field order must match write: id, index, count, then a byte array read with a
			// PART_BYTES cap.
			this(buf.method_10792(), buf.method_10816(), buf.method_10816(), buf.method_10803(PART_BYTES));
		}

		private void write(class_9129 buf) {
			buf.method_10791(this.id);
			buf.method_10804(this.index);
			buf.method_10804(this.count);
			buf.method_10813(this.bytes);
		}

		@Override
		public class_8710.class_9154<Fragment> method_56479() {
			return TYPE;
		}
	}

	public static List<Fragment> split(ClaimSnapshotPayload snapshot, class_5455 registries) {
		class_9129 buffer = new class_9129(Unpooled.buffer(), registries);
		try {
			ClaimSnapshotPayload.STREAM_CODEC.encode(buffer, snapshot);
			int size = buffer.readableBytes();
			if (size > 4 * 1024 * 1024)
				throw new IllegalArgumentException("Map exceeds bounded snapshot size");
			// Ceiling division: a 600,000-byte encoding gives (600,000 + 262,143) / 262,144 = 3
			// parts, and the last part holds 75,712 bytes.
			int count = (size + PART_BYTES - 1) / PART_BYTES;
			long id = NEXT.incrementAndGet();
			ArrayList<Fragment> fragments = new ArrayList<>(count);
			for (int index = 0; index < count; index++) {
				byte[] bytes = new byte[Math.min(PART_BYTES, buffer.readableBytes())];
				buffer.method_52979(bytes);
				fragments.add(new Fragment(id, index, count, bytes));
			}
			return List.copyOf(fragments);
		} finally {
			// The buffer is released on every path, including the size rejection.
			buffer.release();
		}
	}

	public static boolean send(class_3222 player, class_8710 packet, Consumer<class_8710> direct) {
		if (packet instanceof ClaimSnapshotPayload snapshot) {
			// Returning false leaves the packet to the caller's normal send path.
			if (snapshot.claims().size() <= 256)
				return false;
			List<Fragment> fragments = split(snapshot, player.method_56673());
			// A single part means the encoding already fits, so no split is needed.
			if (fragments.size() == 1)
				return false;
			if (ServerPlayNetworking.canSend(player, Fragment.TYPE))
				fragments.forEach(direct);
			else {
				// Clients without the fragment channel get a truncated snapshot instead
				ClaimSnapshotPayload limited = new ClaimSnapshotPayload(snapshot.centerX(), snapshot.centerZ(),
						snapshot.playerX(), snapshot.playerZ(), snapshot.dimension(),
						snapshot.owned(), snapshot.limit(), snapshot.xpCost(),
						snapshot.adminBypass(), snapshot.admin(),
						snapshot.serverOwned(), snapshot.serverLoaders(),
						snapshot.claims().stream().limit(256).toList());
				direct.accept(limited);
			}
			// Returning true tells the caller the packet was handled here and must not be sent
			// again.
			return true;
		}
		return false;
	}

	public static ClaimSnapshotPayload join(List<Fragment> fragments, class_5455 registries) {
		// The list size must equal the declared count; ids and indices are checked after sorting.
		if (fragments.isEmpty() || fragments.size() != fragments.getFirst().count())
			throw new IllegalArgumentException("Incomplete map");
		ArrayList<Fragment> sorted = new ArrayList<>(fragments);
		sorted.sort(Comparator.comparingInt(Fragment::index));
		class_9129 buffer = new class_9129(Unpooled.buffer(), registries);
		try {
			long id = sorted.getFirst().id();
			for (int i = 0; i < sorted.size(); i++) {
				Fragment part = sorted.get(i);
				// After sorting, index i must sit at position i, which rejects both duplicates and
				// gaps; for example, indices 0, 0, 2 fail at position 1.
				if (part.id() != id || part.index() != i || part.count() != sorted.size())
					throw new IllegalArgumentException("Mismatched map fragments");
				buffer.method_52983(part.bytes());
			}
			if (buffer.readableBytes() > 4 * 1024 * 1024)
				throw new IllegalArgumentException("Oversized map");
			ClaimSnapshotPayload result = ClaimSnapshotPayload.STREAM_CODEC.decode(buffer);
			// Bytes left over after decoding mean the fragments did not form exactly one payload.
			if (buffer.isReadable())
				throw new IllegalArgumentException("Trailing map bytes");
			return result;
		} finally {
			buffer.release();
		}
	}

	/**
	 * Client-side reassembly state: the id in progress, slots indexed by fragment index, and how
	 * many slots are filled.
	 */
	private static long active = -1L;
	private static Fragment[] pending;
	private static int received;

	public static void receive(class_310 client, Fragment fragment) {
		if (client.field_1687 == null || client.method_1562() == null)
			return;
		// A new connection discards any partially received snapshot
		if (connection != client.method_1562()) {
			connection = client.method_1562();
			active = -1L;
			pending = null;
			received = 0;
		}
		// Fragments from a snapshot older than the one in progress are ignored.
		if (fragment.id() < active)
			return;
		if (fragment.id() != active) {
			active = fragment.id();
			pending = new Fragment[fragment.count()];
			received = 0;
		}
		// A fragment whose count disagrees with the current array is dropped. Because pending is
		// null after a snapshot completes, late repeats of that same id are dropped too.
		if (pending == null || pending.length != fragment.count())
			return;
		// A duplicate of an index that is already filled does not count twice.
		if (pending[fragment.index()] == null) {
			pending[fragment.index()] = fragment;
			received++;
		}
		if (received == pending.length) {
			List<Fragment> complete = List.of(pending);
			// State is cleared before join, so a join that throws leaves no half-filled array
			// behind.
			pending = null;
			received = 0;
			TelreRenClient.receive(join(complete, client.field_1687.method_30349()));
		}
	}
}
