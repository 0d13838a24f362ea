package tech.quavonex.core.geo;

import com.google.common.net.InetAddresses;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

/**
 * Offline IP-to-country lookup from the DB-IP Lite country database (IP Geolocation by DB-IP).
 * Once the file is on disk, a lookup is pure arithmetic on an in-memory table and needs no
 * network access.
 *
 * <p>The monthly file is downloaded from a configurable URL pattern and cached in the given
 * directory; older monthly files are removed once a newer one has been fetched and loaded.
 */
public final class GeoIp {

    /** Attribution for the data source. */
    public static final String ATTRIBUTION = "IP Geolocation by DB-IP";
    public static final String ATTRIBUTION_URL = "https://db-ip.com";

    /** Returned for an address that has no entry (and for an unparseable one). */
    public static final String UNKNOWN = "ZZ";

    private static final Pattern FILE = Pattern.compile("dbip-country-lite-(\\d{4}-\\d{2})\\.csv\\.gz");
    /** Downloads are attempted at most once every six hours. */
    private static final long RETRY_MILLIS = Duration.ofHours(6).toMillis();

    /** A country file with fewer ranges than this is treated as broken. */
    private static final int MIN_RANGES = 50_000;

    /**
     * The whole table: every range's lower bound and its country, for each address family, in
     * address order so that lookup is a binary search over unsigned values.
     */
    public static final class Table {
        private final int[] v4;          // unsigned 32-bit, ascending
        private final short[] v4Country; // packed ISO code
        private final long[] v6Hi;       // the 128-bit address as two unsigned 64-bit halves,
        private final long[] v6Lo;       // ascending by value
        private final short[] v6Country;

        private Table(int[] v4, short[] v4Country, long[] v6Hi, long[] v6Lo, short[] v6Country) {
            this.v4 = v4; this.v4Country = v4Country;
            this.v6Hi = v6Hi; this.v6Lo = v6Lo; this.v6Country = v6Country;
        }

        public int ranges() {
            return v4.length + v6Hi.length;
        }

        /** The country an address is in, or {@link #UNKNOWN}. Addresses are parsed with Guava. */
        public String country(String ip) {
            if (ip == null || ip.isBlank()) return UNKNOWN;
            // Strip an ipv6 zone id (%eth0) before parsing - it is not part of the address.
            InetAddress addr;
            try {
                int scope = ip.indexOf('%');
                // Surrounding whitespace is stripped too. Anything Guava rejects counts as
                // unknown.
                addr = InetAddresses.forString(scope < 0 ? ip.strip() : ip.substring(0, scope).strip());
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
            byte[] b = addr.getAddress();

            if (addr instanceof Inet4Address) {
                long value = ByteBuffer.wrap(b).getInt() & 0xffff_ffffL;
                int i = lastNotAfter(v4, value);
                return i < 0 ? UNKNOWN : code(v4Country[i]);
            }
            ByteBuffer buf = ByteBuffer.wrap(b);
            long hi = buf.getLong();
            long lo = buf.getLong();
            int i = lastNotAfterV6(hi, lo);
            return i < 0 ? UNKNOWN : code(v6Country[i]);
        }

        /** Index of the last range starting at or before value, or -1 - unsigned, so >2^31 works. */
        private static int lastNotAfter(int[] starts, long value) {
            int lo = 0, hi = starts.length - 1, found = -1;
            while (lo <= hi) {
                // The unsigned shift keeps the midpoint correct even if lo + hi overflows.
                int mid = (lo + hi) >>> 1;
                if (Integer.compareUnsigned(starts[mid], (int) value) <= 0) {
                    found = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            return found;
        }

        private int lastNotAfterV6(long hi, long lo) {
            int low = 0, high = v6Hi.length - 1, found = -1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int cmp = Long.compareUnsigned(v6Hi[mid], hi);
                // The low halves only decide when the high halves are equal.
                if (cmp == 0) cmp = Long.compareUnsigned(v6Lo[mid], lo);
                if (cmp <= 0) { found = mid; low = mid + 1; } else high = mid - 1;
            }
            return found;
        }

        private static String code(short packed) {
            return new String(new char[] {(char) ((packed >> 8) & 0xff), (char) (packed & 0xff)});
        }
    }

    /**
     * Reads {@code start,end,country} rows from the CSV. Kept to primitive arrays so that no boxed
     * object is created per range.
     */
    public static Table parse(InputStream csv) throws IOException {
        IntList v4 = new IntList();
        ShortList v4c = new ShortList();
        LongList hi = new LongList(), lo = new LongList();
        ShortList v6c = new ShortList();

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(csv, StandardCharsets.US_ASCII), 1 << 16)) {
            String line;
            while ((line = in.readLine()) != null) {
                int a = line.indexOf(','), b = line.lastIndexOf(',');
                // A row needs a non-empty start, a second comma after the first, and at least two
                // characters after the last comma. Anything else is skipped.
                if (a <= 0 || b <= a || line.length() < b + 3) continue;
                // Two uppercased characters are packed one per byte: "US" becomes (0x55 << 8) |
                // 0x53.
                short cc = (short) ((Character.toUpperCase(line.charAt(b + 1)) << 8)
                        | Character.toUpperCase(line.charAt(b + 2)));
                String start = line.substring(0, a);

                try {
                    if (start.indexOf(':') < 0) {
                        v4.add(ipv4(start));
                        v4c.add(cc);
                    } else {
                        ByteBuffer buf = ByteBuffer.wrap(InetAddresses.forString(start).getAddress());
                        // Guava returns a 4-byte Inet4Address for an IPv4-mapped address, so the
                        // buffer holds fewer than 16 bytes.
                        if (buf.remaining() != 16) continue; // an IPv4-mapped address, skipped
                        hi.add(buf.getLong());
                        lo.add(buf.getLong());
                        v6c.add(cc);
                    }
                } catch (IllegalArgumentException skipped) {
                    // one bad row never spoils the rest
                }
            }
        }
        Table t = new Table(v4.toArray(), v4c.toArray(), hi.toArray(), lo.toArray(), v6c.toArray());
        // Lookup is a binary search, so rows must be strictly ascending. A repeated start also
        // fails here.
        if (!sorted(t)) throw new IOException("The IP-to-country file is not in address order");
        return t;
    }

    private static boolean sorted(Table t) {
        for (int i = 1; i < t.v4.length; i++) {
            // Using >= 0 also rejects two ranges with the same start.
            if (Integer.compareUnsigned(t.v4[i - 1], t.v4[i]) >= 0) return false;
        }
        for (int i = 1; i < t.v6Hi.length; i++) {
            int cmp = Long.compareUnsigned(t.v6Hi[i - 1], t.v6Hi[i]);
            if (cmp > 0 || (cmp == 0 && Long.compareUnsigned(t.v6Lo[i - 1], t.v6Lo[i]) >= 0)) return false;
        }
        return true;
    }

    /** A dotted-quad to an unsigned 32-bit int, without String.split. */
    private static int ipv4(String s) {
        int value = 0, part = 0, parts = 0, digits = 0;
        for (int i = 0; i <= s.length(); i++) {
            // A '.' sentinel after the last character closes the fourth part with the same code as
            // the others.
            char c = i < s.length() ? s.charAt(i) : '.';
            if (c == '.') {
                // This rejects empty parts such as "1..2.3" and values above 255. The cap of 3
                // digits keeps part within 999.
                if (digits == 0 || part > 255) throw new IllegalArgumentException(s);
                // Four shifts of 8 fill 32 bits. The first octet lands in the sign bit, which is
                // harmless because values are only compared unsigned.
                value = (value << 8) | part;
                part = 0; digits = 0; parts++;
            } else if (c >= '0' && c <= '9' && digits < 3) {
                part = part * 10 + (c - '0');
                digits++;
            } else {
                throw new IllegalArgumentException(s);
            }
        }
        // Inputs like "1.2.3" and "1.2.3.4.5" are rejected here. Leading zeros such as "010" are
        // accepted.
        if (parts != 4) throw new IllegalArgumentException(s);
        return value;
    }

    private final Path dir;
    private final Logger logger;
    private final String urlPattern;

    /**
     * Written under the refresh lock and read without it by country and ready.
     */
    private volatile Table table;
    private volatile String edition; // yyyy-mm
    private long lastAttempt;

    public GeoIp(Path dir, Logger logger, String urlPattern) {
        this.dir = dir;
        this.logger = logger;
        this.urlPattern = urlPattern;
    }

    public boolean ready() {
        return table != null;
    }

    public String edition() {
        return edition;
    }

    /** The country for an address, or null if nothing has been loaded yet. */
    public String country(String ip) {
        // The table is read once, so one lookup uses a single table even if load swaps it
        // meanwhile.
        Table t = table;
        return t == null ? null : t.country(ip);
    }

    /**
     * Loads whatever is on disk, then fetches this month's file if it is not already there.
     * Blocks while downloading and parsing.
     */
    public synchronized void refresh() {
        try {
            Files.createDirectories(dir);
            String onDisk = newestOnDisk();
            // This picks up a file left by an earlier run. If it fails to load, it is deleted and
            // edition stays as it was.
            if (onDisk != null && !onDisk.equals(edition)) load(onDisk);

            YearMonth now = YearMonth.now(ZoneOffset.UTC);
            // Editions are zero-padded yyyy-mm strings, so string order equals month order.
            if (edition != null && edition.compareTo(now.toString()) >= 0) return; // up to date
            // lastAttempt starts at 0, so the first refresh always tries. It is set before
            // downloading, so a failed attempt also waits six hours.
            if (System.currentTimeMillis() - lastAttempt < RETRY_MILLIS) return;
            lastAttempt = System.currentTimeMillis();

            // Fall back to last month's file rather than to nothing.
            for (YearMonth month : List.of(now, now.minusMonths(1))) {
                // This stops as soon as the loaded edition is at least this month. For example,
                // when this month's download fails and last month's file is already loaded, no
                // second download is tried.
                if (edition != null && edition.compareTo(month.toString()) >= 0) return;
                if (download(month)) {
                    load(month.toString());
                    if (month.toString().equals(edition)) removeOlderThan(month.toString());
                    return;
                }
            }
            if (edition == null) {
                logger.warn("No IP-to-country file could be downloaded - the Statistics page will "
                        + "show no countries until one can.");
            }
        } catch (Exception e) {
            logger.warn("Could not refresh the IP-to-country file: {}", e.toString());
        }
    }

    private Path fileOf(String month) {
        return dir.resolve("dbip-country-lite-" + month + ".csv.gz");
    }

    private String newestOnDisk() throws IOException {
        String newest = null;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Matcher m = FILE.matcher(p.getFileName().toString());
                if (m.matches() && (newest == null || m.group(1).compareTo(newest) > 0)) {
                    newest = m.group(1);
                }
            }
        }
        return newest;
    }

    private void load(String month) {
        Path file = fileOf(month);
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file), 1 << 16)) {
            Table t = parse(in);
            // A truncated or wrong file would leave most addresses unknown, so it is deleted
            // instead and fetched again on a later refresh.
            if (t.ranges() < MIN_RANGES) {
                throw new IOException("only " + t.ranges() + " ranges in it");
            }
            table = t;
            edition = month;
            logger.info("IP-to-country file {} loaded ({} ranges). {}.",
                    month, t.ranges(), ATTRIBUTION);
        } catch (IOException e) {
            logger.warn("The IP-to-country file {} can't be read ({}), so it was removed and will " +
                    "be downloaded again.", file.getFileName(), e.getMessage());
            try { Files.deleteIfExists(file); } catch (IOException ignored) { }
        }
    }

    /** Streams the file to disk first, so a partial download is never loaded. */
    private boolean download(YearMonth month) throws IOException, InterruptedException {
        String url = urlPattern
                .replace("{year}", String.format("%04d", month.getYear()))
                .replace("{month}", String.format("%02d", month.getMonthValue()));
        // refresh is synchronized, so one fixed part-file name is enough within this instance.
        Path part = dir.resolve("download.part");
        try {
            try (HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(20))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build()) {
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofMinutes(5))
                        .header("User-Agent", "QuavonexCore")
                        .GET().build();
                HttpResponse<Path> res = http.send(req, HttpResponse.BodyHandlers.ofFile(part));
                if (res.statusCode() != 200) {
                    logger.info("IP-to-country file for {} is not available ({} from {}).",
                            month, res.statusCode(), URI.create(url).getHost());
                    return false;
                }
                // This is only reached on status 200, so an error response never takes the monthly
                // name. An existing file for the same month is overwritten.
                Files.move(part, fileOf(month.toString()), StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
        } catch (IllegalArgumentException badUrl) {
            // URI.create and HttpRequest.newBuilder reject a malformed or non-http address with
            // IllegalArgumentException.
            throw new IOException("statistics.geoip-url is not a web address: " + url);
        } finally {
            // This runs on every path. After a successful move there is nothing left to delete.
            Files.deleteIfExists(part);
        }
    }

    private void removeOlderThan(String month) throws IOException {
        List<Path> old = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Matcher m = FILE.matcher(p.getFileName().toString());
                if (m.matches() && m.group(1).compareTo(month) < 0) old.add(p);
            }
        }
        for (Path p : old) Files.deleteIfExists(p);
    }

    /** Growable primitive arrays, so the loader never holds a boxed copy of the ranges. */
    private static final class IntList {
        private int[] a = new int[1 << 16];
        private int n;

        void add(int v) {
            // The array starts at 65536 entries and doubles, so even several hundred thousand rows
            // need only a few copies.
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }

        int[] toArray() {
            return Arrays.copyOf(a, n);
        }
    }

    private static final class LongList {
        private long[] a = new long[1 << 16];
        private int n;

        void add(long v) {
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }

        long[] toArray() {
            return Arrays.copyOf(a, n);
        }
    }

    private static final class ShortList {
        private short[] a = new short[1 << 16];
        private int n;

        void add(short v) {
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }

        short[] toArray() {
            return Arrays.copyOf(a, n);
        }
    }
}
