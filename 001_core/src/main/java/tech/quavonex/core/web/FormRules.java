package tech.quavonex.core.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rules for form questions: their kinds, their answer options, and the
 * conditions that show or hide a question depending on earlier answers.
 *
 * <p>A condition is checked and cleaned before it is stored: nothing may
 * depend on its own answer or on a question that is not above it, nesting
 * and the number of terms are limited, and every value it compares against
 * must be one the target question can actually be answered with.
 */
final class FormRules {

    static final String ROLE = "role";

    /**
     * An unknown or missing kind is read by kind() as "short", so a stored kind is always one of
     * these.
     */
    static final List<String> KINDS = List.of("short", "long", "choice", "multi", "yesno");
    static final List<String> OPS = List.of("eq", "neq", "in", "nin", "contains", "is_null", "not_null");

    static final int MAX_OPTIONS = 12;
    static final int OPTION_MAX = 60;
    /**
     * Counts leaf comparisons across the whole condition, not per group: three under "all" plus
     * two under "any" make five.
     */
    static final int MAX_TERMS = 10;
    /**
     * Depth starts at 0 on the outermost object, so five levels fit, as in all > any > not > all >
     * term.
     */
    static final int MAX_DEPTH = 4;
    static final int VALUE_MAX = 300;

    /**
     * A question a condition can point at: its kind, its options, and how to
     * name it in error messages.
     */
    record Target(String kind, List<String> options, String label) {

        /** Whether its answer is picked from a fixed set. */
        boolean set() {
            return kind.equals("choice") || kind.equals("multi") || kind.equals("yesno");
        }

        /**
         * A yes/no question answers with "yes" or "no" whatever its options hold.
         */
        List<String> answers() {
            return kind.equals("yesno") ? List.of("yes", "no") : options;
        }
    }

    private FormRules() {
    }

    /** @return a known kind, or "short" when it is not one */
    static String kind(String raw) {
        var k = raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT);
        return KINDS.contains(k) ? k : "short";
    }

    /** @return whether a kind is a box the player types words into */
    static boolean text(String kind) {
        return kind.equals("short") || kind.equals("long");
    }

    /**
     * @return whether an answer is missing: null, a blank string, or an
     *         empty list
     */
    static boolean blank(Object answer) {
        return answer == null
                || (answer instanceof String s && s.isBlank())
                || (answer instanceof List<?> l && l.isEmpty());
    }

    /** What two answers read the same as, whatever the case and the spaces. */
    static String norm(String value) {
        // Strips, collapses runs of spaces and lowercases: "  Red   Car " reads as "red car".
        return value.strip().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static boolean same(Object answer, String value) {
        // Only string answers can match, so a list, a number or null never equals a value here.
        return answer instanceof String s && norm(s).equals(norm(value));
    }

    /**
     * Whether a question is showing, given what has been answered so far.
     *
     * <p>No condition, a condition that is not an object, or one in an
     * unknown shape or with an unknown operator means the question shows.
     */
    static boolean shows(JsonElement expr, Map<String, Object> answers) {
        if (expr == null || expr.isJsonNull() || !expr.isJsonObject()) {
            return true;
        }
        var o = expr.getAsJsonObject();
        // Keys are tried in the order all, any, not, field, and an object holding several is read
        // by the first alone, the same order clean() keeps. An empty "all" shows the question and
        // an empty "any" hides it.
        if (o.has("all")) {
            for (var e : o.getAsJsonArray("all")) {
                if (!shows(e, answers)) {
                    return false;
                }
            }
            return true;
        }
        if (o.has("any")) {
            for (var e : o.getAsJsonArray("any")) {
                if (shows(e, answers)) {
                    return true;
                }
            }
            return false;
        }
        if (o.has("not")) {
            return !shows(o.get("not"), answers);
        }
        if (!o.has("field") || !o.has("op")) {
            return true;
        }

        // A question with no answer yet reads as null, which is_null counts as blank.
        var v = answers.get(o.get("field").getAsString());
        var op = o.get("op").getAsString();
        var value = o.get("value");

        return switch (op) {
            case "is_null" -> blank(v);
            case "not_null" -> !blank(v);
            case "eq" -> equal(v, value);
            case "neq" -> !equal(v, value);
            case "in" -> among(v, value);
            case "nin" -> !among(v, value);
            case "contains" -> contains(v, value);
            default -> true;
        };
    }

    private static boolean equal(Object v, JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            // A missing or non-scalar value equals nothing, so "neq" against it always shows.
            return false;
        }
        var want = value.getAsString();
        if (v instanceof List<?> l) {
            // A list answer equals a value only when exactly that one option is picked: ["red"]
            // equals "red", ["red", "blue"] does not.
            return l.size() == 1 && same(l.get(0), want);
        }
        return same(v, want);
    }

    private static boolean among(Object v, JsonElement value) {
        if (value == null || !value.isJsonArray()) {
            return false;
        }
        List<String> wants = new ArrayList<>();
        for (var el : value.getAsJsonArray()) {
            // Non-scalar entries are skipped and never match.
            if (el.isJsonPrimitive()) {
                wants.add(el.getAsString());
            }
        }
        if (v instanceof List<?> l) {
            // A list answer matches when any picked option is in the set.
            return l.stream().anyMatch(x -> wants.stream().anyMatch(w -> same(x, w)));
        }
        return wants.stream().anyMatch(w -> same(v, w));
    }

    private static boolean contains(Object v, JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            return false;
        }
        var want = value.getAsString();
        if (v instanceof List<?> l) {
            // For a list, one picked option must equal the value whole, so a substring does not
            // count.
            return l.stream().anyMatch(x -> same(x, want));
        }
        // For text it is a substring test after normalising: "Big Red Car" contains "red  car". A
        // value that normalises to nothing never matches.
        return v instanceof String s && !norm(want).isEmpty() && norm(s).contains(norm(want));
    }

    /** The fields a condition reads, however deeply they are nested. */
    static List<String> dependsOn(JsonElement expr) {
        // Fields come out in walk order, with repeats kept.
        List<String> out = new ArrayList<>();
        walk(expr, out);
        return out;
    }

    private static void walk(JsonElement expr, List<String> out) {
        if (expr == null || !expr.isJsonObject()) {
            return;
        }
        var o = expr.getAsJsonObject();
        // Unlike shows(), every key is followed, so a field is listed even from a branch shows()
        // would not read.
        for (var join : List.of("all", "any")) {
            if (o.has(join) && o.get(join).isJsonArray()) {
                for (var e : o.getAsJsonArray(join)) {
                    walk(e, out);
                }
            }
        }
        if (o.has("not")) {
            walk(o.get("not"), out);
        }
        if (o.has("field") && o.get("field").isJsonPrimitive()) {
            out.add(o.get("field").getAsString());
        }
    }

    /**
     * Cleans a question's answer options, given as an array or as text with
     * one per line: spaces are collapsed and blank lines dropped. Kinds other
     * than "choice" and "multi" get no options.
     *
     * @throws IllegalArgumentException when an option is too long or listed
     *                                  twice, or there are too few or too many
     */
    static List<String> options(JsonElement given, String kind) {
        List<String> out = new ArrayList<>();
        if (!kind.equals("choice") && !kind.equals("multi")) {
            return out;
        }

        List<String> raw = new ArrayList<>();
        if (given != null && given.isJsonArray()) {
            for (var el : given.getAsJsonArray()) {
                if (el.isJsonPrimitive()) {
                    raw.add(el.getAsString());
                }
            }
        } else if (given != null && given.isJsonPrimitive()) {
            // \R splits on any line break, \r\n included.
            raw.addAll(List.of(given.getAsString().split("\\R")));
        }

        for (var r : raw) {
            var o = r.strip().replaceAll("\\s+", " ");
            if (o.isEmpty()) {
                continue;
            }
            // The length is counted after spaces are collapsed.
            if (o.length() > OPTION_MAX) {
                throw new IllegalArgumentException(
                        "The answer \"" + o + "\" is longer than " + OPTION_MAX
                                + " characters.");
            }
            // "Red" and "red" count as the same answer.
            if (out.stream().anyMatch(o::equalsIgnoreCase)) {
                throw new IllegalArgumentException("The answer \"" + o + "\" is listed twice.");
            }
            out.add(o);
        }

        // Counted after blank lines are dropped, so two real lines are needed.
        if (out.size() < 2) {
            throw new IllegalArgumentException(
                    "A question to pick from needs at least 2 answers, one per line.");
        }
        if (out.size() > MAX_OPTIONS) {
            throw new IllegalArgumentException(
                    "A question to pick from can have at most " + MAX_OPTIONS + " answers.");
        }
        return out;
    }

    /**
     * Cleans one question's condition, or null if it shows every time.
     *
     * @param above the questions before it on the form, by their key
     * @throws IllegalArgumentException when the condition cannot be kept, with
     *                                  what is wrong with it
     */
    static JsonElement clean(JsonElement expr, String self, Map<String, Target> above) {
        if (expr == null || expr.isJsonNull()) {
            return null;
        }
        // One counter is shared by the whole tree, so MAX_TERMS limits leaves in total.
        return clean(expr, self, above, 0, new int[1]);
    }

    private static JsonElement clean(JsonElement expr,
                                     String self,
                                     Map<String, Target> above,
                                     int depth,
                                     int[] terms) {
        if (!expr.isJsonObject()) {
            throw new IllegalArgumentException("Its condition is not in the right shape.");
        }
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Its conditions are nested too deeply.");
        }
        var o = expr.getAsJsonObject();

        // Only the first group found is kept, "all" before "any" as shows() reads them, and any
        // other keys beside it are dropped.
        for (var join : List.of("all", "any")) {
            if (o.has(join)) {
                // An empty "any" would always hide the question, so an empty group is refused.
                if (!o.get(join).isJsonArray() || o.getAsJsonArray(join).isEmpty()) {
                    throw new IllegalArgumentException(
                            "An \"" + join + "\" needs at least one condition in it.");
                }
                var out = new JsonArray();
                for (var e : o.getAsJsonArray(join)) {
                    out.add(clean(e, self, above, depth + 1, terms));
                }
                var r = new JsonObject();
                r.add(join, out);
                return r;
            }
        }
        if (o.has("not")) {
            var r = new JsonObject();
            r.add("not", clean(o.get("not"), self, above, depth + 1, terms));
            return r;
        }

        // Each leaf counts once, wherever it sits in the tree.
        if (++terms[0] > MAX_TERMS) {
            throw new IllegalArgumentException(
                    "It has more than " + MAX_TERMS + " conditions.");
        }

        var field = string(o, "field");
        // Checked before the lookup in above, so a question pointing at itself gets this message
        // rather than the one for a question below.
        if (field.equals(self)) {
            throw new IllegalArgumentException("It cannot depend on its own answer.");
        }

        var t = above.get(field);
        if (t == null) {
            throw new IllegalArgumentException(
                    "It depends on \"" + field
                            + "\", which is below it or not on the form. Move it below that"
                            + " question, or change its condition.");
        }

        // Lowercased, so "EQ" is stored as "eq", the only spelling shows() knows.
        var op = string(o, "op").toLowerCase(Locale.ROOT);
        if (!OPS.contains(op)) {
            throw new IllegalArgumentException("\"" + op + "\" is not a condition.");
        }

        var r = new JsonObject();
        r.addProperty("field", field);
        r.addProperty("op", op);

        switch (op) {
            // No value is kept for these, even when one is given.
            case "is_null", "not_null" -> { }
            case "in", "nin" -> {
                var v = o.get("value");
                if (v == null || !v.isJsonArray() || v.getAsJsonArray().isEmpty()) {
                    throw new IllegalArgumentException(
                            "Its condition on \"" + t.label() + "\" needs at least one answer ticked.");
                }
                var vs = new JsonArray();
                List<String> seen = new ArrayList<>();
                for (var e : v.getAsJsonArray()) {
                    var one = value(e, t);
                    // Repeats that differ only by case are dropped and the first is kept. For a
                    // set target value() returns the option's own spelling, so "red" and "RED"
                    // become one entry.
                    if (seen.stream().noneMatch(one::equalsIgnoreCase)) {
                        seen.add(one);
                        vs.add(one);
                    }
                }
                r.add("value", vs);
            }
            // eq, neq and contains each need exactly one value.
            default -> r.addProperty("value", value(o.get("value"), t));
        }
        return r;
    }

    private static String string(JsonObject o, String key) {
        var e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            throw new IllegalArgumentException("Its condition has no \"" + key + "\".");
        }
        // Stripped, so a field " q1 " finds the key "q1".
        return e.getAsString().strip();
    }

    private static String value(JsonElement e, Target t) {
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            throw new IllegalArgumentException(
                    "Its condition on \"" + t.label() + "\" has no answer to compare with.");
        }
        // A JSON true is stored as "yes" and false as "no", matching a yes/no question's answers.
        var s = e.getAsJsonPrimitive().isBoolean()
                ? (e.getAsBoolean() ? "yes" : "no")
                : e.getAsString();
        s = s.strip().replaceAll("\\s+", " ");
        if (s.isEmpty()) {
            throw new IllegalArgumentException(
                    "Its condition on \"" + t.label() + "\" has no answer to compare with.");
        }
        // Applies to text targets as well, and is measured after spaces are collapsed.
        if (s.length() > VALUE_MAX) {
            throw new IllegalArgumentException(
                    "An answer in its condition is longer than " + VALUE_MAX + " characters.");
        }
        // A text question can be compared with any words.
        if (!t.set()) {
            return s;
        }
        for (var a : t.answers()) {
            if (norm(a).equals(norm(s))) {
                // Stores the option's own spelling: " RED " against the option "Red" is kept as
                // "Red".
                return a;
            }
        }
        throw new IllegalArgumentException(
                "\"" + s + "\" is not one of the answers to \"" + t.label() + "\".");
    }
}
