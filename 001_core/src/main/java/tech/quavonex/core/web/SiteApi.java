/*
 * Serves news posts and site rules over HTTP. Permission-guarded routes let panel users list,
 * create, edit, publish, unpublish and delete rows of news_posts, and read or replace the rules.
 * Open routes return published posts and the current rules through publicApi.serve under the keys
 * "news", "news:" plus slug, and "rules". Every database step goes through db on a connection
 * borrowed from the core's Database. Every post write ends in changed, which audits it, calls
 * publicApi.forget("news") and announces news.update; saving rules does the same with its own key
 * and event.
 */
package tech.quavonex.core.web;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.audit.AuditLog;
import tech.quavonex.core.content.SiteRules;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Sql;

final class SiteApi {

	/**
	 * Permission passed to http.route for all six news routes; the two rules routes use their own
	 * permission string.
	 */
	static final String NEWS = "shottycore.news";

	/**
	 * Length limits enforced in fields; TITLE_MAX and BODY_MAX are also sent to the panel under
	 * "limits" so the editor can show them.
	 */
	static final int TITLE_MAX = 120;
	static final int BODY_MAX = 12_000;
	static final int IMAGE_MAX = 300;

	/**
	 * PAGE is rows per panel list page; PUBLIC_MAX caps how many published posts the open list
	 * returns.
	 */
	private static final int PAGE = 25;
	private static final int PUBLIC_MAX = 100;
	/**
	 * A public slug must match this before any lookup, so anything else is a 404 without a query;
	 * slugOf's 60-character slugs plus a "-n" suffix fit inside it.
	 */
	private static final Pattern SLUG = Pattern.compile("[a-z0-9-]{1,80}");
	/**
	 * An https address with no whitespace, quotes, angle brackets, parentheses or backslashes
	 * anywhere after the scheme.
	 */
	private static final Pattern IMAGE_URL = Pattern.compile("https://[^\\s\"'<>()\\\\]+");

	/**
	 * Shared column list for every SELECT, so map can read each row by column name.
	 */
	private static final String COLUMNS = "id, slug, title, kind, body, image, author_uuid, author_name,"
			+ " published_at, created_at, updated_at, updated_by";

	private final QuavonexCore core;
	private final Http http;
	private final PublicApi publicApi;

	SiteApi(QuavonexCore core, Http http, PublicApi publicApi) {
		this.core = core;
		this.http = http;
		this.publicApi = publicApi;
	}

	void register() {
		http.route("GET", "/api/news", NEWS, this::list);
		http.route("POST", "/api/news", NEWS, this::create);
		http.route("GET", "/api/news/{id}", NEWS, this::one);
		http.route("POST", "/api/news/{id}", NEWS, this::edit);
		http.route("POST", "/api/news/{id}/publish", NEWS, this::publish);
		http.route("DELETE", "/api/news/{id}", NEWS, this::delete);

		http.route("GET", "/api/rules", "shottycore.rules", this::rules);
		http.route("POST", "/api/rules", "shottycore.rules", this::saveRules);

		http.open("GET", "/api/public/news", r -> publicApi.serve(r, "news", this::publicNews));
		// The slug is checked before serve is called, so a malformed slug never becomes part of a
		// cache key or reaches the query.
		http.open("GET", "/api/public/news/{slug}", r -> {
			String slug = r.param("slug");
			if (slug == null || !SLUG.matcher(slug).matches()) {
				throw new Http.ApiError(404, "No such post");
			}
			return publicApi.serve(r, "news:" + slug, () -> publicPost(slug));
		});
		http.open("GET", "/api/public/rules",
				r -> publicApi.serve(r, "rules", () -> SiteRules.toJson(core.siteRules().current())));
	}

	/**
	 * Runs one unit of SQL work on its own connection, closed by try-with-resources; no database
	 * gives 503, and an SQLException is rethrown unchecked.
	 */
	private <T> T db(Database.SqlWork<T> work) {
		Database d = core.database();
		if (d == null) {
			throw new Http.ApiError(503, "The database is not connected");
		}
		try (Connection c = d.connection()) {
			return work.run(c);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private record Post(long id, String slug, String title, String kind, String body, String image,
			String authorUuid, String authorName, Long publishedAt, long createdAt, long updatedAt,
			String updatedBy) {
	}

	/**
	 * getLong returns 0 for SQL NULL, so wasNull is checked right after it to keep drafts'
	 * published_at as null.
	 */
	private static Post map(ResultSet rs) throws SQLException {
		long at = rs.getLong("published_at");
		Long published = rs.wasNull() ? null : at;
		return new Post(rs.getLong("id"), rs.getString("slug"), rs.getString("title"),
				rs.getString("kind"), rs.getString("body"), rs.getString("image"),
				rs.getString("author_uuid"), rs.getString("author_name"), published,
				rs.getLong("created_at"), rs.getLong("updated_at"), rs.getString("updated_by"));
	}

	/**
	 * withBody false swaps the full body for a short summary, which is what list sends; "page" is
	 * a link only for a published post when a site URL is configured.
	 */
	private Map<String, Object> json(Post p, boolean withBody) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", p.id());
		m.put("slug", p.slug());
		m.put("title", p.title());
		m.put("kind", p.kind());
		if (withBody) {
			m.put("body", p.body());
		} else {
			m.put("summary", summary(p.body()));
		}
		m.put("image", p.image());
		m.put("author_uuid", p.authorUuid());
		m.put("author_name", p.authorName());
		m.put("published_at", p.publishedAt());
		m.put("created_at", p.createdAt());
		m.put("updated_at", p.updatedAt());
		m.put("updated_by", p.updatedBy());
		m.put("page", p.publishedAt() == null ? null
				: siteUrl().map(s -> s + "/news/" + p.slug()).orElse(null));
		return m;
	}

	private Optional<String> siteUrl() {
		// Trailing slashes are removed so joined paths never get a double slash; a value ending in
		// "//" loses both, and an empty value means no site.
		String site = core.config().string("public-api.site-url", "").replaceAll("/+$", "");
		return site.isEmpty() ? Optional.empty() : Optional.of(site);
	}

	/**
	 * Each config line is "path|label", split at the first bar only; "a.png|Spawn" gives path
	 * a.png and label Spawn, a line without a bar uses the path as its label, and a blank path is
	 * skipped.
	 */
	private List<Map<String, String>> pictures() {
		List<Map<String, String>> out = new ArrayList<>();
		for (String line : core.config().stringList("public-api.pictures")) {
			String[] parts = line.split("\\|", 2);
			String path = parts[0].strip();
			if (path.isEmpty()) {
				continue;
			}
			out.add(Map.of("path", path, "label", parts.length > 1 ? parts[1].strip() : path));
		}
		return out;
	}

	/**
	 * Looks a post up by id and throws 404 when no row comes back; the edit, publish and delete
	 * handlers call it before writing so an unknown id fails first.
	 */
	private Post find(long id) {
		return db(c -> Sql.query(c, "SELECT " + COLUMNS + " FROM news_posts WHERE id = ?",
				SiteApi::map, id)).stream().findFirst()
				.orElseThrow(() -> new Http.ApiError(404, "No such post"));
	}

	/**
	 * Turns CRLF and lone CR into LF, drops spaces and tabs before each line end, and squeezes
	 * three or more newlines into one blank line; "a  \r\n\r\n\r\nb" becomes "a\n\nb".
	 */
	static String cleanBody(String text) {
		String t = text.replace("\r\n", "\n").replace('\r', '\n');
		t = t.replaceAll("[ \\t]+\\n", "\n");
		t = t.replaceAll("\\n{3,}", "\n\n");
		return t.strip();
	}

	static List<String> paragraphs(String body) {
		List<String> out = new ArrayList<>();
		// Paragraphs are split at any line holding only whitespace, and blank pieces are dropped,
		// so an empty body gives an empty list.
		for (String part : body.split("\\n\\s*\\n")) {
			if (!part.isBlank()) {
				out.add(part.strip());
			}
		}
		return out;
	}

	private static String summary(String body) {
		List<String> p = paragraphs(body);
		String first = p.isEmpty() ? "" : p.getFirst().replace('\n', ' ');
		// Cuts at 157 characters and adds "...", so a summary is at most 160 characters; strip can
		// make the cut part shorter.
		return first.length() > 160 ? first.substring(0, 157).strip() + "..." : first;
	}

	static String slugOf(String title) {
		// NFD splits accents from letters and the mark class removes them, so "Café Été!" becomes
		// "cafe ete!", then "cafe-ete-" after the next replace, then "cafe-ete" once dashes are
		// trimmed.
		String s = Normalizer.normalize(title, Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
		s = s.replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
		if (s.length() > 60) {
			s = s.substring(0, 60).replaceAll("-+$", "");
		}
		// A title with no Latin letters or digits leaves nothing, so "post" is used instead.
		return s.isEmpty() ? "post" : s;
	}

	/**
	 * Tries the base slug, then base-2, base-3 and so on until no other row holds it; exceptId is
	 * -1 for a new post and the post's own id on edit, so a post never clashes with itself.
	 */
	private String freeSlug(Connection c, String title, long exceptId) throws SQLException {
		String base = slugOf(title);
		String slug = base;
		int n = 2;
		while (Sql.count(c, "SELECT COUNT(*) FROM news_posts WHERE slug = ? AND id <> ?",
				slug, exceptId) > 0) {
			slug = base + "-" + n;
			n++;
		}
		return slug;
	}

	private record Fields(String title, String kind, String body, String image) {
	}

	/**
	 * Each check throws 400 with a message for the panel; runs of whitespace in the title collapse
	 * to single spaces, and a missing kind means "news".
	 */
	private Fields fields(Http.Request r) {
		String title = r.required("title", TITLE_MAX).replaceAll("\\s+", " ");
		String kind = r.text("kind").isEmpty() ? "news" : r.text("kind");
		if (!kind.equals("news") && !kind.equals("change")) {
			throw new Http.ApiError(400, "A post is news or a change");
		}
		// An absent or JSON-null body becomes empty and is rejected below; the length limit is
		// checked after cleanBody, so it counts cleaned characters.
		String body = cleanBody(r.body().has("body") && !r.body().get("body").isJsonNull()
				? r.body().get("body").getAsString() : "");
		if (body.isEmpty()) {
			throw new Http.ApiError(400, "Write something in the post");
		}
		if (body.length() > BODY_MAX) {
			throw new Http.ApiError(400, "The post is longer than " + BODY_MAX + " characters");
		}
		String image = r.text("image");
		if (image.isEmpty()) {
			image = null;
		} else {
			if (image.length() > IMAGE_MAX) {
				throw new Http.ApiError(400, "The picture's address is too long");
			}
			// The lambda needs an effectively final copy of image.
			String chosen = image;
			// A picture is accepted if it is a configured path exactly, or else a full https
			// address.
			boolean offered = pictures().stream().anyMatch(p -> p.get("path").equals(chosen));
			if (!offered && !IMAGE_URL.matcher(image).matches()) {
				throw new Http.ApiError(400,
						"A picture is one from the list, or an address starting with https://");
			}
		}
		return new Fields(title, kind, body, image);
	}

	private void changed(Http.Request r, String action, String target) {
		core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
				action, target, "");
		publicApi.forget("news");
		core.bus().publish("news.update", "by", r.session.name());
	}

	/**
	 * An unknown state value lists all posts, and the page is raised to at least 1.
	 */
	private Object list(Http.Request r) {
		String state = r.query("state", "all");
		int page = Math.max(1, r.intQuery("page", 1));
		String where = switch (state) {
			case "published" -> "published_at IS NOT NULL";
			case "drafts" -> "published_at IS NULL";
			default -> "1 = 1";
		};
		return db(c -> {
			long total = Sql.count(c, "SELECT COUNT(*) FROM news_posts WHERE " + where);
			List<Map<String, Object>> rows = new ArrayList<>();
			// Drafts come first where the database orders false before true, then the newest by
			// publish time, or edit time for drafts; page 3 reads 25 rows from offset 50.
			for (Post p : Sql.query(c,
					"SELECT " + COLUMNS + " FROM news_posts WHERE " + where
					+ " ORDER BY (published_at IS NOT NULL), COALESCE(published_at, updated_at) DESC,"
					+ " id DESC LIMIT ? OFFSET ?",
					SiteApi::map, PAGE, (page - 1) * PAGE)) {
				rows.add(json(p, false));
			}
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("total", total);
			out.put("page", page);
			// Rounds up with at least one page: 0 posts give 1 page, 51 give 3.
			out.put("pages", Math.max(1, (total + PAGE - 1) / PAGE));
			out.put("rows", rows);
			// The draft count covers every post, whatever state filter is in use.
			out.put("drafts", Sql.count(c,
					"SELECT COUNT(*) FROM news_posts WHERE published_at IS NULL"));
			out.put("site", siteUrl().orElse(null));
			out.put("pictures", pictures());
			out.put("limits", Map.of("title", TITLE_MAX, "body", BODY_MAX));
			return out;
		});
	}

	private Object one(Http.Request r) {
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("post", json(find(r.longParam("id")), true));
		out.put("pictures", pictures());
		out.put("limits", Map.of("title", TITLE_MAX, "body", BODY_MAX));
		return out;
	}

	/**
	 * With the publish flag the post goes out at once with published_at now; without it, it is
	 * saved as a draft; the slug is chosen on the same connection as the insert.
	 */
	private Object create(Http.Request r) {
		Fields f = fields(r);
		boolean publish = r.flag("publish");
		long now = System.currentTimeMillis();
		long id = db(c -> Sql.insert(c,
				"INSERT INTO news_posts (slug, title, kind, body, image, author_uuid, author_name,"
				+ " published_at, created_at, updated_at, updated_by) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				freeSlug(c, f.title(), -1), f.title(), f.kind(), f.body(), f.image(),
				r.session.uuid().toString(), r.session.name(), publish ? now : null,
				now, now, r.session.name()));
		changed(r, publish ? "news.publish" : "news.create", f.title());
		// The row is read back so the reply holds the stored slug and times.
		return json(find(id), true);
	}

	/**
	 * find runs before fields, so an unknown id gives 404 even when the fields are invalid.
	 */
	private Object edit(Http.Request r) {
		long id = r.longParam("id");
		Post old = find(id);
		Fields f = fields(r);
		db(c -> {
			// A published post keeps its address even if its title is fixed.
			String slug = old.publishedAt() == null ? freeSlug(c, f.title(), id) : old.slug();
			return Sql.update(c,
					"UPDATE news_posts SET slug = ?, title = ?, kind = ?, body = ?, image = ?,"
					+ " updated_at = ?, updated_by = ? WHERE id = ?",
					slug, f.title(), f.kind(), f.body(), f.image(),
					System.currentTimeMillis(), r.session.name(), id);
		});
		changed(r, "news.edit", f.title());
		return json(find(id), true);
	}

	private Object publish(Http.Request r) {
		long id = r.longParam("id");
		Post p = find(id);
		boolean on = r.flag("publish");
		// Asking for the state the post is already in changes nothing and writes no audit entry.
		if (on == (p.publishedAt() != null)) {
			return json(p, true);
		}
		long now = System.currentTimeMillis();
		// Publishing derives the slug again from the current title, since a draft's title may have
		// changed; unpublishing keeps the slug.
		db(c -> on
				? Sql.update(c,
						"UPDATE news_posts SET slug = ?, published_at = ?, updated_at = ?,"
						+ " updated_by = ? WHERE id = ?",
						freeSlug(c, p.title(), id), now, now, r.session.name(), id)
				: Sql.update(c,
						"UPDATE news_posts SET published_at = NULL, updated_at = ?, updated_by = ?"
						+ " WHERE id = ?",
						now, r.session.name(), id));
		changed(r, on ? "news.publish" : "news.unpublish", p.title());
		return json(find(id), true);
	}

	private Object delete(Http.Request r) {
		long id = r.longParam("id");
		// find gives the 404 for an unknown id and supplies the title for the audit entry.
		Post p = find(id);
		db(c -> Sql.update(c, "DELETE FROM news_posts WHERE id = ?", id));
		changed(r, "news.delete", p.title());
		return null;
	}

	/**
	 * saved false means nothing is stored yet, and the defaults are shown in its place.
	 */
	private Object rules(Http.Request r) throws SQLException {
		var rules = core.siteRules();
		Optional<SiteRules.Saved> saved = rules.saved();
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("saved", saved.isPresent());
		out.put("sections", SiteRules.toJson(saved.map(SiteRules.Saved::sections)
				.orElseGet(SiteRules::defaults)));
		out.put("updated_at", saved.map(SiteRules.Saved::updatedAt).orElse(null));
		out.put("updated_by", saved.map(SiteRules.Saved::updatedBy).orElse(null));
		out.put("in_game", core.config().bool("site-rules.in-game", false));
		out.put("page", siteUrl().map(s -> s + "/rules").orElse(null));
		out.put("limits", Map.of("sections", SiteRules.SECTIONS_MAX, "rules", SiteRules.RULES_MAX,
				"title", SiteRules.TITLE_MAX, "rule", SiteRules.RULE_MAX));
		return out;
	}

	private Object saveRules(Http.Request r) throws SQLException {
		List<SiteRules.Section> sections;
		try {
			// SiteRules.read reports bad input as IllegalArgumentException, and its message goes
			// back as a 400.
			sections = SiteRules.read(r.body().get("sections"));
		} catch (IllegalArgumentException e) {
			throw new Http.ApiError(400, e.getMessage());
		}
		if (sections.isEmpty()) {
			throw new Http.ApiError(400, "Keep at least one section");
		}
		core.siteRules().save(sections, r.session.name());
		int count = sections.stream().mapToInt(s -> s.rules().size()).sum();
		// The audit detail counts sections and rules with singular forms, such as "2 sections, 1
		// rule".
		core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
				"rules.edit", "",
				sections.size() + (sections.size() == 1 ? " section, " : " sections, ")
				+ count + (count == 1 ? " rule" : " rules"));
		publicApi.forget("rules");
		core.bus().publish("rules.update", "by", r.session.name());
		// Answers with the same view as the GET route, read again after the save.
		return rules(r);
	}

	/**
	 * Public view: no id, author uuid or edit fields, and the body as a list of paragraphs.
	 */
	private static Map<String, Object> publicJson(Post p) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("slug", p.slug());
		m.put("title", p.title());
		m.put("author", p.authorName());
		m.put("date", p.publishedAt());
		m.put("kind", p.kind());
		m.put("body", paragraphs(p.body()));
		m.put("image", p.image());
		return m;
	}

	private Object publicNews() {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Post p : db(c -> Sql.query(c,
				"SELECT " + COLUMNS + " FROM news_posts WHERE published_at IS NOT NULL"
				+ " ORDER BY published_at DESC, id DESC LIMIT ?", SiteApi::map, PUBLIC_MAX))) {
			out.add(publicJson(p));
		}
		return out;
	}

	/**
	 * A draft gives the same 404 as a slug that does not exist.
	 */
	private Object publicPost(String slug) {
		return db(c -> Sql.query(c,
				"SELECT " + COLUMNS + " FROM news_posts WHERE slug = ? AND published_at IS NOT NULL",
				SiteApi::map, slug)).stream().findFirst().map(SiteApi::publicJson)
				.orElseThrow(() -> new Http.ApiError(404, "No such post"));
	}
}
