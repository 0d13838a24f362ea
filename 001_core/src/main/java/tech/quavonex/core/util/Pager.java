/*
 * Computes offsets and page counts for 1-based lists of SIZE rows and renders a footer whose
 * arrows rerun the list command for the neighbouring page. The arrows are inserted as parsed
 * MiniMessage markup, while page, pages and total go into the list.footer message as plain text.
 */
package tech.quavonex.core.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import tech.quavonex.core.lang.Lang;

/** Page math and [prev][next] footer clicks. */
public final class Pager {
    public static final int SIZE = 8;

    private Pager() {}

    public static int offset(int page) {
        // Pages below 1 are treated as page 1; page 3 gives offset 16.
        return (Math.max(1, page) - 1) * SIZE;
    }

    public static int pages(long total) {
        // Ceiling division with at least one page, so 0 rows gives 1 page and 17 rows gives 3.
        return (int) Math.max(1, (total + SIZE - 1) / SIZE);
    }

    /**
     * Footer with prev/next run_command clicks. {@code command} is the base without a page arg.
     */
    public static Component footer(Lang lang, String command, int page, long total) {
        int pages = pages(total);
        // The previous arrow is clickable only past page 1 and the next arrow only before the last
        // page; otherwise a grey arrow with no click is shown.
        String prev = page > 1
                ? "<click:run_command:'" + command + " " + (page - 1) + "'><hover:show_text:'Previous page'><yellow>«</yellow></hover></click>"
                : "<dark_gray>«</dark_gray>";
        String next = page < pages
                ? "<click:run_command:'" + command + " " + (page + 1) + "'><hover:show_text:'Next page'><yellow>»</yellow></hover></click>"
                : "<dark_gray>»</dark_gray>";
        return lang.get("list.footer",
                Placeholder.parsed("prev", prev),
                Placeholder.parsed("next", next),
                Placeholder.unparsed("page", String.valueOf(page)),
                Placeholder.unparsed("pages", String.valueOf(pages)),
                Placeholder.unparsed("total", String.valueOf(total)));
    }
}
