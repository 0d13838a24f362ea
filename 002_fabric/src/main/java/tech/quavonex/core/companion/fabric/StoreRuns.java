/*
 * Remembers the ids of store purchases that have already run, in insertion order. The id file is
 * rewritten after each addition and read back on construction, so a restart cannot rerun a
 * purchase. Pending answers live only in memory until heard removes the ones that were sent. The
 * stateful methods are synchronized on the instance, so the set, the list and the file writes stay
 * consistent across threads. signed checks a purchase's HMAC on its own and keeps no state.
 */
package tech.quavonex.core.companion.fabric;

/**
 * Store purchases that already ran here, kept on disk so none runs twice, and the answers about
 * them that the proxy has not heard yet.
 */
final class StoreRuns {

	/** How many purchase ids are remembered. */
	private static final int KEEP = 2000;

	private final java.io.File file;

	/** What came back about a purchase, told to the proxy on the next link. */
	record Answer(long id, String outcome, String said) {}

	private final java.util.LinkedHashSet<Long> ran = new java.util.LinkedHashSet<>();
	private final java.util.List<Answer> answers = new java.util.ArrayList<>();

	StoreRuns(java.io.File file) {
		this.file = file;
		load();
	}

	/** Whether the purchase carries a valid HMAC-SHA256 signature under the given key. */
	static boolean signed(String key, long id, String player, String command, String sig) {
		if (key == null || sig == null || player == null || command == null) return false;
		try {
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
			mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
			// The signed text is the id, the player and the command joined by newlines. A sig that
			// is not valid hex throws and yields false, and isEqual compares the two MACs in
			// constant time.
			byte[] want = mac.doFinal((id + "\n" + player + "\n" + command).getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return java.security.MessageDigest.isEqual(want, java.util.HexFormat.of().parseHex(sig));
		} catch (Exception e) {
			return false;
		}
	}

	synchronized boolean already(long id) {
		return ran.contains(id);
	}

	/** Remember run, and persist immediately: the worst outcome here is the purchase running twice. */
	synchronized void remember(long id) {
		ran.add(id);
		// Evicts the oldest ids first: with 2000 stored, adding one more removes the first one
		// inserted, leaving 2000. Re-adding a known id keeps its old position.
		java.util.Iterator<Long> it = ran.iterator();
		while (ran.size() > KEEP && it.hasNext()) {
			it.next();
			it.remove();
		}
		save();
	}

	synchronized void answer(long id, String outcome, String said) {
		// Only one answer is kept per id, and a newer one replaces the pending one.
		answers.removeIf(a -> a.id() == id);
		answers.add(new Answer(id, outcome, said == null ? "" : said));
	}

	/** A copy of the answers the proxy has not heard yet. */
	synchronized java.util.List<Answer> answers() {
		return java.util.List.copyOf(answers);
	}

	synchronized void heard(java.util.List<Answer> sent) {
		// Removal uses record equality, so an answer that was replaced after being sent stays
		// pending, because its fields differ.
		answers.removeAll(sent);
	}

	private void load() {
		if (!file.isFile()) return;
		try {
			for (String line : java.nio.file.Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
				line = line.strip();
				if (line.isEmpty() || line.startsWith("#")) continue;
				try {
					ran.add(Long.parseLong(line));
				} catch (NumberFormatException ignored) {
					// A line this edition did not write should not cost the rest.
				}
			}
		} catch (java.io.IOException ignored) {
		}
	}

	private void save() {
		StringBuilder b = new StringBuilder("# Store purchases that ran on this server, by the proxy's id, so none runs twice. Written by QuavonexCore.\n");
		for (long id : ran) b.append(id).append('\n');
		try {
			java.io.File dir = file.getParentFile();
			if (dir != null) dir.mkdirs();
			// The content is written to a temporary file and then moved in one step, so a crash
			// mid-write leaves the previous file whole.
			java.io.File tmp = new java.io.File(file.getPath() + ".tmp");
			java.nio.file.Files.writeString(tmp.toPath(), b.toString(), java.nio.charset.StandardCharsets.UTF_8);
			java.nio.file.Files.move(tmp.toPath(), file.toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		} catch (java.io.IOException | UnsupportedOperationException e) {
			// Without the temporary file or an atomic move, write the file in place instead.
			try {
				java.nio.file.Files.writeString(file.toPath(), b.toString(), java.nio.charset.StandardCharsets.UTF_8);
			} catch (java.io.IOException ignored) {
			}
		}
	}
}
