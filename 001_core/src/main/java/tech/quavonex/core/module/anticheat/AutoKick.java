package tech.quavonex.core.module.anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Decides when repeated anticheat alerts are enough to kick a player.
 *
 * <p>A rule counts a player's alerts inside a window. With the lag guard on, an alert that another
 * player drew under the same rule on the same server within a few seconds is not counted, since
 * the server lagging reads the same way for everyone on it.
 */
final class AutoKick {

    private AutoKick() {
    }

    /** The permission that keeps a player off the auto-kick. */
    static final String EXEMPT = "shottycore.anticheat.exempt";

    /** How close in time another player's alert has to sit to read as the lag hitting them too. */
    static final long LAG_MS = 10_000;

    /**
     * Checks and servers are held lower-cased by rules(), which is why covers lower-cases its
     * inputs.
     */
    record Rule(String name, List<String> include, List<String> exclude, int alerts, long withinMs,
                long minSpanMs, boolean lagGuard, Set<String> servers, Set<String> except) {

        /**
         * Whether this rule covers the check and the server named. Servers and checks are compared
         * case-blind; an empty include list matches nothing.
         */
        boolean covers(String check, String server) {
            // An empty servers set means every server. except and exclude both win over a match.
            // Checks match by substring: "speed" covers "SpeedA", and "!speedb" then keeps
            // "SpeedB" out.
            String on = server.toLowerCase(Locale.ROOT);
            if (!servers.isEmpty() && !servers.contains(on)) {
                return false;
            }
            if (except.contains(on)) {
                return false;
            }
            String c = check.toLowerCase(Locale.ROOT);
            for (String x : exclude) {
                if (c.contains(x)) {
                    return false;
                }
            }
            for (String i : include) {
                if (c.contains(i)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The rules from config, keyed by name, each enabled on its own. Checks starting with "!" are
     * excluded; a rule with no included checks is skipped.
     */
    static List<Rule> rules(Object raw) {
        List<Rule> out = new ArrayList<>();
        // Anything that is not a map yields no rules, which turns auto-kick off.
        if (!(raw instanceof Map<?, ?> map)) {
            return out;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (!(e.getValue() instanceof Map<?, ?> m)) {
                continue;
            }
            // A missing "enabled" means enabled. Any value other than "true" in any case disables
            // the rule.
            if (m.get("enabled") != null && !Boolean.parseBoolean(String.valueOf(m.get("enabled")))) {
                continue;
            }
            List<String> include = new ArrayList<>();
            List<String> exclude = new ArrayList<>();
            if (m.get("checks") instanceof List<?> checks) {
                for (Object o : checks) {
                    String s = String.valueOf(o).strip().toLowerCase(Locale.ROOT);
                    if (s.startsWith("!")) {
                        if (s.length() > 1) {
                            exclude.add(s.substring(1));
                        }
                    } else if (!s.isEmpty()) {
                        include.add(s);
                    }
                }
            }
            if (include.isEmpty()) {
                continue;
            }
            Set<String> servers = new LinkedHashSet<>();
            Set<String> except = new LinkedHashSet<>();
            if (m.get("servers") instanceof List<?> list) {
                for (Object o : list) {
                    servers.add(String.valueOf(o).strip().toLowerCase(Locale.ROOT));
                }
            }
            if (m.get("except-servers") instanceof List<?> exceptList) {
                for (Object o : exceptList) {
                    except.add(String.valueOf(o).strip().toLowerCase(Locale.ROOT));
                }
            }
            // Alerts are at least 1 (default 5), and the window is at least 1 s (default 120).
            // lag-guard is off unless it is set to "true".
            out.add(new Rule(String.valueOf(e.getKey()),
                    include, exclude,
                    Math.max(1, number(m.get("alerts"), 5)),
                    1000L * Math.max(1, number(m.get("within-seconds"), 120)),
                    1000L * Math.max(0, number(m.get("min-span-seconds"), 0)),
                    Boolean.parseBoolean(String.valueOf(m.get("lag-guard"))),
                    servers, except));
        }
        return out;
    }

    private static int number(Object v, int def) {
        // Numbers are truncated, so 2.9 reads as 2. Text that does not parse falls back to the
        // default.
        if (v instanceof Number n) {
            return n.intValue();
        }
        try {
            return v == null ? def : Integer.parseInt(String.valueOf(v).strip());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The first rule the alert sits under, or nothing. Rules are tried in order, so a narrower
     * rule has to stand above the broader one it is meant to take precedence over.
     */
    static Optional<Rule> ruleFor(List<Rule> rules, String check, String server) {
        // Precedence follows the iteration order of the rules map.
        for (Rule r : rules) {
            if (r.covers(check, server)) {
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    /** What qualified this alert, returned so the kick can say rather than merely assert. */
    record Verdict(int alerts, long spanMs) {
    }

    /** The alert memory the rules read. Everything here is in process and answers for one proxy. */
    static final class Tracker {

        private record Hit(UUID who, String server, long at) {
        }

        /**
         * mine is keyed who|rule and crowd is keyed rule|server. The same Hit goes into both.
         */
        private final Map<String, Deque<Hit>> mine = new HashMap<>();
        private final Map<String, Deque<Hit>> crowd = new HashMap<>();
        private final Map<UUID, Long> quietUntil = new HashMap<>();

        /**
         * Records an alert and decides whether it tips the player over.
         *
         * @return what qualified when it did, nothing when the player stays in good standing
         */
        synchronized Optional<Verdict> alert(UUID who, Rule rule, String server, long now) {
            Long quiet = quietUntil.get(who);
            // Alerts during the quiet time are not recorded at all. An expired quiet entry is
            // removed once it is reached.
            if (quiet != null) {
                if (now < quiet) {
                    return Optional.empty();
                }
                quietUntil.remove(who);
            }
            Hit hit = new Hit(who, server, now);
            Deque<Hit> list = mine.computeIfAbsent(who + "|" + rule.name(), k -> new ArrayDeque<>());
            list.addLast(hit);
            prune(list, now - rule.withinMs());
            Deque<Hit> there = crowd.computeIfAbsent(rule.name() + "|" + server, k -> new ArrayDeque<>());
            there.addLast(hit);
            // crowd is kept LAG_MS longer than the window, so the oldest hit still in the window
            // can be matched against another player up to 10 s before it.
            prune(there, now - rule.withinMs() - LAG_MS);

            List<Long> counted = new ArrayList<>();
            for (Hit h : list) {
                // The guard is re-run over every kept hit on each alert. A hit that counted
                // earlier stops counting once another player's alert lands within 10 s of it.
                if (rule.lagGuard() && crowded(rule, h)) {
                    continue;
                }
                counted.add(h.at());
            }
            // This sums key counts, not hits.
            if (mine.size() + crowd.size() > 5000) {
                tidy(now);
            }
            if (counted.size() < rule.alerts()) {
                return Optional.empty();
            }
            // The span runs from the first counted hit to the last. With alerts 5 and min-span 20
            // s, five alerts within 3 s give 3000 < 20000 and no kick.
            long span = counted.get(counted.size() - 1) - counted.get(0);
            if (span < rule.minSpanMs()) {
                return Optional.empty();
            }
            return Optional.of(new Verdict(counted.size(), span));
        }

        /** Silences the player for a while and forgets the alerts counted against them. */
        synchronized void kicked(UUID who, long now, long quietMs) {
            quietUntil.put(who, now + quietMs);
            // Only the player's own hits are dropped. Their crowd hits stay, so they still guard
            // other players.
            mine.keySet().removeIf(k -> k.startsWith(who + "|"));
        }

        /** Whether anyone other than the player drew the same rule on the same server close to the same moment. */
        private boolean crowded(Rule rule, Hit h) {
            Deque<Hit> there = crowd.get(rule.name() + "|" + h.server());
            if (there == null) {
                return false;
            }
            for (Hit o : there) {
                // crowd also holds the player's own hits, which is why those are skipped.
                if (!o.who().equals(h.who()) && Math.abs(o.at() - h.at()) <= LAG_MS) {
                    return true;
                }
            }
            return false;
        }

        private static void prune(Deque<Hit> list, long before) {
            // The deques are oldest first, so pruning stops at the first hit still inside the
            // cutoff.
            while (!list.isEmpty() && list.peekFirst().at() < before) {
                list.removeFirst();
            }
        }

        private void tidy(long now) {
            long before = now - 60 * 60_000;
            for (Map<String, Deque<Hit>> m : List.of(mine, crowd)) {
                Iterator<Deque<Hit>> it = m.values().iterator();
                while (it.hasNext()) {
                    Deque<Hit> d = it.next();
                    // A deque is dropped when it is empty or when even its newest hit is more than
                    // an hour old.
                    if (d.isEmpty() || d.peekLast().at() < before) {
                        it.remove();
                    }
                }
            }
            quietUntil.values().removeIf(t -> t < now);
        }
    }
}
