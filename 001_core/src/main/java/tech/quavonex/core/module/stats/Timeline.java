package tech.quavonex.core.module.stats;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Bucketing and sweep math for the stats. */
final class Timeline {

	private Timeline() {}

	record Session(String uuid, long start, long end) {}

	record Concurrency(int[] peak, double[] average) {}

	/** Bucket edges for the last `count` hours, newest bucket ending at the next full hour. */
	static long[] lastHours(ZoneId zone, long now, int count) {
		// Truncating in the zone and adding an hour puts now in the newest bucket: at 14:20 with
		// count 3 the edges are 12:00, 13:00, 14:00, 15:00.
		ZonedDateTime end = Instant.ofEpochMilli(now)
			.atZone(zone)
			.truncatedTo(ChronoUnit.HOURS)
			.plusHours(1);

		long[] edges = new long[count + 1];
		for (int i = 0; i <= count; i++) {
			// Steps are fixed 3,600,000 ms, and the long literal keeps the product from
			// overflowing int.
			edges[i] = end.toInstant().toEpochMilli() - (count - i) * 3_600_000L;
		}

		return edges;
	}

	/** Bucket edges for the last `count` days, newest day being today, each starting at midnight in the zone. */
	static long[] lastDays(ZoneId zone, long now, int count) {
		LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
		long[] edges = new long[count + 1];
		for (int i = 0; i <= count; i++) {
			// At i = count this is minusDays(-1), so the last edge is tomorrow's midnight. Days
			// around a DST change last 23 or 25 hours.
			edges[i] = today.minusDays(count - 1L - i).atStartOfDay(zone).toInstant().toEpochMilli();
		}

		return edges;
	}

	/** Fixed hour buckets from `from` up to `now`. */
	static long[] hoursBetween(long from, long now) {
		// Whole elapsed hours plus one, never below one: now = from + 2.5 h gives 3 buckets ending
		// at from + 3 h.
		int count = (int) Math.max(1, (now - from) / 3_600_000 + 1);
		long[] edges = new long[count + 1];
		for (int i = 0; i <= count; i++) {
			edges[i] = from + i * 3_600_000L;
		}

		return edges;
	}

	/** Which bucket a point in time falls into, or -1 when it misses the range. */
	static int bucketOf(long[] edges, long time) {
		if (time < edges[0] || time >= edges[edges.length - 1]) {
			return -1;
		}

		int i = Arrays.binarySearch(edges, time);
		// A miss returns -(insertion point) - 1, which maps to the edge just below: edges
		// {0,10,20} and time 15 give bucket 1. An exact hit on an edge belongs to the bucket that
		// edge starts.
		return i >= 0 ? i : -i - 2;
	}

	/** Peak and time weighted average player count per bucket, clamped to the part of each bucket that already happened. */
	static Concurrency concurrency(long[] edges, List<Session> sessions, long now) {
		int n = edges.length - 1;
		long first = edges[0];
		// Clipping at now keeps the future part of a bucket out of the average.
		long last = Math.min(edges[n], now);

		// Each clipped session becomes a join (+1) and a leave (-1) event.
		long[] times = new long[sessions.size() * 2];
		int[] change = new int[sessions.size() * 2];
		int m = 0;
		for (Session s : sessions) {
			long a = Math.max(s.start(), first);
			long b = Math.min(s.end(), last);
			if (b <= a) {
				continue;
			}

			times[m] = a;
			change[m++] = 1;
			times[m] = b;
			change[m++] = -1;
		}

		Integer[] order = new Integer[m];
		for (int i = 0; i < m; i++) {
			order[i] = i;
		}

		long[] t = times;
		int[] c = change;
		// At equal times a leave sorts before a join, so a hand-off at one instant does not count
		// both players toward the peak.
		Arrays.sort(order, (x, y) -> t[x] != t[y]
			? Long.compare(t[x], t[y])
			: Integer.compare(c[x], c[y]));

		int[] peak = new int[n];
		double[] average = new double[n];
		int online = 0;
		int e = 0;
		for (int b = 0; b < n; b++) {
			long at = edges[b];
			long end = Math.min(edges[b + 1], last);

			// Apply every change at or before the bucket start.
			while (e < m && times[order[e]] <= at) {
				online += change[order[e++]];
			}
			// Players carried in from earlier buckets set the starting peak, even when nothing
			// happens inside this bucket.
			int top = online;
			double playerMillis = 0;
			while (e < m && times[order[e]] < end) {
				long when = times[order[e]];
				playerMillis += (double) online * (when - at);
				at = when;
				online += change[order[e]];
				top = Math.max(top, online);
				e++;
			}
			if (end > at) {
				playerMillis += (double) online * (end - at);
			}

			// Only the elapsed part is divided by. One player throughout, at the bucket's
			// midpoint, gives 1.0. Buckets wholly after now report 0.
			long length = end - edges[b];
			peak[b] = length > 0 ? top : 0;
			average[b] = length > 0 ? playerMillis / length : 0;
		}

		return new Concurrency(peak, average);
	}

	/** Unique players per bucket, a session belongs to every bucket it truly covers. */
	static int[] uniquePlayers(long[] edges, List<Session> sessions) {
		int n = edges.length - 1;
		List<Set<String>> seen = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			seen.add(new HashSet<>());
		}

		for (Session s : sessions) {
			if (s.end() <= edges[0] || s.start() >= edges[n]) {
				continue;
			}

			int from = Math.max(0, bucketOf(edges, Math.max(s.start(), edges[0])));
			// The end is exclusive, so a 13:00 to 14:00 session lands only in the 13:00 bucket. A
			// zero-length session still counts in its start bucket.
			long lastMoment = Math.min(Math.max(s.end() - 1, s.start()), edges[n] - 1);
			int to = bucketOf(edges, lastMoment);
			for (int b = from; b <= to; b++) {
				seen.get(b).add(s.uuid());
			}
		}

		int[] out = new int[n];
		for (int i = 0; i < n; i++) {
			out[i] = seen.get(i).size();
		}

		return out;
	}

	static int[] countPerBucket(long[] edges, List<Long> times) {
		int[] out = new int[edges.length - 1];
		for (long time : times) {
			int b = bucketOf(edges, time);
			if (b >= 0) {
				out[b]++;
			}
		}

		return out;
	}

	/** Milliseconds within [from, to), summed over every session clipped to the range. */
	static long playedMillis(List<Session> sessions, long from, long to) {
		long total = 0;
		for (Session s : sessions) {
			total += Math.max(0, Math.min(s.end(), to) - Math.max(s.start(), from));
		}
		return total;
	}

	/** Mean concurrent players per weekday (0 = Monday) and local hour, from the hourly averages. */
	static double[][] weekdayHours(long[] hourEdges, double[] hourAverage, ZoneId zone, long now) {
		double[][] sum = new double[7][24];
		int[][] count = new int[7][24];
		// Hours starting at or after now are skipped so they do not drag the mean toward zero.
		for (int i = 0; i < hourAverage.length && hourEdges[i] < now; i++) {
			ZonedDateTime z = Instant.ofEpochMilli(hourEdges[i]).atZone(zone);
			int day = z.getDayOfWeek().getValue() - 1;
			int hour = z.getHour();
			sum[day][hour] += hourAverage[i];
			count[day][hour]++;
		}

		for (int d = 0; d < 7; d++) {
			for (int h = 0; h < 24; h++) {
				// Sums become means in place. Slots without samples read 0.
				sum[d][h] = count[d][h] == 0 ? 0 : sum[d][h] / count[d][h];
			}
		}

		return sum;
	}

}
