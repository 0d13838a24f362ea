package tech.quavonex.core.module.monitor;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches flagged words, phrases and patterns against chat messages.
 */
public final class WordMatcher {

    /** One flagged thing: a plain phrase, or a regex when {@code regex} is set. */
    public record Word(long id, String category, String text, boolean regex) {}
    /** Where a word was found (-1 when it cannot be located). */
    public record Hit(Word word, int start, int end) {}

    /**
     * Pairs each usable word with its pattern, compiled once here so that find() never compiles a
     * pattern.
     */
    private record Compiled(Word word, Pattern pattern) {
    }

    /** Combining marks and zero-width or direction characters that fool a human reader and a regex alike. */
    private static final Pattern MARKS = Pattern.compile("[\\p{M}\\u200B-\\u200F\\u2060\\uFEFF]");

    /** Runs of single characters a player wrote with separators between them: "f u c k". */
    private static final Pattern SPELLED = Pattern.compile(
            "(?<![\\p{L}\\p{N}])\\p{L}(?:[ ._*\\-]\\p{L}){2,}(?![\\p{L}\\p{N}])");

    private final List<Compiled> words = new ArrayList<>();

    /**
     * @param problem called once for each pattern that cannot be used, so the caller can report it
     *        instead of the word silently never matching
     */
    public WordMatcher(List<Word> all, BiConsumer<Word, String> problem) {
        for (Word w : all) {
            try {
                Pattern p = w.regex()
                        ? Pattern.compile(w.text(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                        : phrase(w.text());
                // phrase() returns null when the text has no letters or digits, so there would be
                // nothing to match.
                if (p == null) {
                    problem.accept(w, "it has no letters or digits");
                } else if (p.matcher("").find()) {
                    problem.accept(w, "it matches empty text, so it would flag everything");
                } else {
                    words.add(new Compiled(w, p));
                }
            } catch (PatternSyntaxException e) {
                // A bad regex drops only this word. The rest of the list still compiles.
                problem.accept(w, e.getDescription());
            }
        }
    }

    public int size() {
        return words.size();
    }

    /** Words found in {@code message}; the list is empty when none are. */
    public List<Hit> find(String message) {
        List<Hit> hits = new ArrayList<>();
        // Null, blank or no words gives an empty list. It is a new list the caller may change.
        if (message == null || message.isBlank() || words.isEmpty()) {
            return hits;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        // Lowercasing can change the length (for example "İ" becomes two chars). Offsets into
        // lower then no longer point into message, so hits carry -1.
        boolean aligned = lower.length() == message.length();
        String clean = letters(lower);
        String joined = joinSpelled(clean);
        for (Compiled c : words) {
            // Each word gives at most one hit: its first match in the message as written.
            Matcher m = c.pattern().matcher(lower);
            if (m.find()) {
                hits.add(new Hit(c.word(), aligned ? m.start() : -1, aligned ? m.end() : -1));
                continue;
            }
            // Regex words match the message only as written.
            if (c.word().regex()) {
                continue;
            }
            // Each reading is tried only when it differs from the one before it. A hit found only
            // in clean or joined has no position in message, so it is -1.
            if ((clean.equals(lower) || !c.pattern().matcher(clean).find())
                    && (joined.equals(clean) || !c.pattern().matcher(joined).find())) {
                continue;
            }
            hits.add(new Hit(c.word(), -1, -1));
        }
        return hits;
    }

    /**
     * A plain phrase as a regex: case-insensitive, spanning whatever separators players hide words
     * behind, and never matching inside a longer word. Null when the phrase holds no letters or digits.
     */
    public static Pattern phrase(String text) {
        // The lookbehind stops a phrase matching inside a longer word.
        StringBuilder out = new StringBuilder("(?<![\\p{L}\\p{N}])");
        boolean any = false;
        boolean gap = false;
        for (int i = 0; i < text.length();) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetterOrDigit(cp)) {
                if (gap && any) {
                    // Letters separated in the phrase may be separated by any run of non-letters,
                    // or by none. So "bad word" catches "badword" and "bad--word". Leading
                    // separators add nothing because any is still false.
                    out.append("[^\\p{L}\\p{N}]*");
                }
                gap = false;
                any = true;
                // Each letter may repeat, so "cat" catches "caaat". The letter is lowercased
                // because the pattern has no case flag and find() matches lowercased text.
                out.append(Pattern.quote(new String(Character.toChars(Character.toLowerCase(cp)))))
                        .append('+');
            } else {
                gap = true;
            }
        }
        if (!any) {
            return null;
        }
        // A trailing run of "s" or "z" is allowed, so a word typed in its plural is caught too;
        // the lookahead stops it running into the next word.
        return Pattern.compile(out.append("[sz]*(?![\\p{L}\\p{N}])").toString());
    }

    /** Every normalised reading of a message, each checked against the list. */
    public static List<String> readings(String message) {
        // This uses the same order and skip rules as find(). lower always comes first, and clean
        // and joined appear only when they differ from the reading before them.
        String lower = message.toLowerCase(Locale.ROOT);
        String clean = letters(lower);
        String joined = joinSpelled(clean);
        List<String> out = new ArrayList<>(3);
        out.add(lower);
        if (!clean.equals(lower)) {
            out.add(clean);
        }
        if (!joined.equals(clean)) {
            out.add(joined);
        }
        return out;
    }

    /**
     * Reduces a message to its letters so decoration cannot hide a word: accents and combining marks
     * fall away, common symbol swaps come back to letters, and characters drawn from another script
     * that mean the same thing ("а" is Cyrillic, but looks like Latin "a") are read as the letter
     * they imitate.
     */
    static String letters(String lower) {
        // NFKD splits an accented letter into its base letter plus a mark, and MARKS then drops
        // the mark. Zero-width characters are dropped too, so flat may be shorter than lower.
        String flat = MARKS.matcher(Normalizer.normalize(lower, Normalizer.Form.NFKD)).replaceAll("");
        StringBuilder out = new StringBuilder(flat.length());
        for (int i = 0; i < flat.length(); i++) {
            char ch = flat.charAt(i);
            // Neighbours are read from flat before any swaps are made. Symbols that also stand
            // alone ("|", "+", "8") become letters only next to a letter or digit, so "a|b"
            // becomes "aib" but a lone "|" stays.
            boolean before = i > 0 && Character.isLetterOrDigit(flat.charAt(i - 1));
            boolean after = i + 1 < flat.length() && Character.isLetterOrDigit(flat.charAt(i + 1));
            out.append(switch (ch) {
                case '@' -> 'a';
                case '4' -> 'a';
                case '8' -> before || after ? 'b' : ch;
                case '3' -> 'e';
                case '!', '¡', '|' -> before && after ? 'i' : ch;
                case '1' -> 'i';
                case '0' -> 'o';
                case '$', '5' -> 's';
                case '9', '6' -> before || after ? 'g' : ch;
                case '7' -> 't';
                case '+' -> before && after ? 't' : ch;
                // Only a '(' followed by a letter or digit is read as c: "(at" becomes "cat".
                case '(' -> after ? 'c' : ch;
                // Greek and Cyrillic letters that are the same shape as Latin ones.
                case 'а' -> 'a';
                case 'е' -> 'e';
                case 'о' -> 'o';
                case 'р' -> 'p';
                case 'с' -> 'c';
                case 'х' -> 'x';
                case 'у' -> 'y';
                case 'т' -> 't';
                case 'τ' -> 't';
                case 'н' -> 'h';
                case 'κ' -> 'k';
                case 'к' -> 'k';
                case 'ι' -> 'i';
                case 'і' -> 'i';
                case 'ј' -> 'j';
                case 'ѕ' -> 's';
                case 'ν' -> 'v';
                case 'ο' -> 'o';
                case 'ρ' -> 'p';
                case 'α' -> 'a';
                case 'ε' -> 'e';
                case 'υ' -> 'u';
                case 'χ' -> 'x';
                case 'м' -> 'm';
                case 'в' -> 'b';
                case 'ԁ' -> 'd';
                case 'ɡ' -> 'g';
                default -> ch;
            });
        }
        return out.toString();
    }

    /** Joins letters a player spelled out in a spaced-apart run, where a phrase could not catch it. */
    static String joinSpelled(String text) {
        // The same string comes back when there is no run, so callers' equals checks skip this
        // reading.
        Matcher m = SPELLED.matcher(text);
        if (!m.find()) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        do {
            // SPELLED needs three or more single letters: "a.b.c" becomes "abc", while "a b" and
            // "ab c d" are left as they are.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group().replaceAll("[ ._*\\-]", "")));
        } while (m.find());
        return m.appendTail(out).toString();
    }
}
