// The panel page: sign-in flows (game link or code, name + password + code, first-time setup,
// forgotten password) and the staff screens, chosen by the part of the address after #.
"use strict";

const main = document.getElementById("main");
let me = null;

function page(title, ...kids) {
  main.replaceChildren(el("h2", {}, title), ...kids);
}

function form(title, fields, submit) {
  const inputs = {};
  const out = el("div");
  const f = el("form", {}, el("b", {}, title + " "));
  for (const name of fields) {
    inputs[name] = el("input", { name, placeholder: name, type: name.includes("password") ? "password" : "text" });
    f.append(el("label", {}, name + " ", inputs[name]));
  }
  f.append(el("button", { type: "submit" }, "Continue"), out);
  f.addEventListener("submit", async ev => {
    ev.preventDefault();
    out.replaceChildren();
    const values = {};
    for (const name of fields) values[name] = inputs[name].value;
    try { await submit(values); } catch (e) { out.append(el("p", { class: "error" }, e.message)); }
  });
  return f;
}

// After a first step: either the second factor, the first-time setup, or the panel.
async function next(answer) {
  if (answer && answer.step === "code") {
    page("Second step",
      el("p", {}, "Signing in as " + answer.name + ". Enter the code from your authenticator app or a recovery code."),
      form("Code", answer.via === "game" ? ["code", "new password (optional)"] : ["code"], async v => {
        const body = { ticket: answer.ticket, code: v.code };
        if (v["new password (optional)"]) body.password = v["new password (optional)"];
        await api("POST", "/api/login/code", body);
        location.hash = "#/dashboard";
        await start();
      }));
  } else if (answer && answer.step === "setup") {
    setup(answer.name);
  } else {
    location.hash = "#/dashboard";
    await start();
  }
}

function signIn() {
  me = null;
  if (feed) { feed.close(); feed = null; }
  document.getElementById("nav").replaceChildren();
  page("Sign in",
    form("Name and password", ["name", "password"], async v => next(await api("POST", "/api/login", v))),
    form("Code from /panel login in game", ["name", "code"], async v => next(await api("POST", "/api/login/game", v))),
    form("Forgot your password?", ["name"], async v => {
      await api("POST", "/api/login/forgot", v);
      main.append(el("p", {}, "If that account has a checked e-mail address, a link is on its way."));
    }));
}

async function gameLink(token) {
  try {
    const peek = await api("POST", "/api/login/peek", { token, kind: "game" });
    page("Sign in", el("p", {}, "Signing in as " + peek.name + "…"));
    await next(await api("POST", "/api/login/game", { token }));
  } catch (e) {
    page("Sign in", el("p", { class: "error" }, e.message), el("p", {}, el("a", { href: "#/" }, "Back")));
  }
}

function resetLink(token) {
  page("Choose a new password",
    form("New password", ["password", "code"], async v => {
      await api("POST", "/api/login/reset", { token, password: v.password, code: v.code });
      location.hash = "#/";
      signIn();
    }));
}

function setup(name) {
  page("Set up your sign-in" + (name ? " for " + name : ""),
    el("p", {}, "1. Choose a password (at least 12 characters)."),
    form("Password", ["password"], async v => {
      await api("POST", "/api/account/setup/password", v);
      const t = await api("POST", "/api/account/setup/totp", {});
      main.append(el("p", {}, "2. Add this key to your authenticator app: "), el("code", { id: "secret" }, t.secret),
        el("p", {}, el("a", { href: t.uri }, t.uri)),
        el("p", {}, "3. Enter the code it shows."),
        form("Authenticator code", ["code"], async c => {
          const done = await api("POST", "/api/account/setup/confirm", c);
          page("Your recovery codes",
            el("p", {}, "Keep these somewhere safe. Each one signs you in once if you lose your authenticator."),
            el("pre", { id: "recovery" }, done.recovery.join("\n")),
            el("p", {}, el("a", { href: "#/dashboard" }, "Open the panel")));
          me = done.me;
          nav();
        }));
    }));
}

let feed = null;

// The live event feed: each new event shows as a line at the top of the open screen.
function listen() {
  if (feed) return;
  feed = new EventSource("/api/events");
  feed.onmessage = ev => showEvent(ev.type, ev.data);
  for (const type of ["anticheat.flag", "anticheat.kick", "appeal.new", "appeal.update", "application.form",
    "application.new", "application.update", "chat", "filter.hit", "helpop", "maintenance", "monitor.flag",
    "monitor.update", "news.update", "player.join", "player.quit", "player.server", "punishment.new",
    "punishment.revoke", "report.new", "report.update", "rules.update", "store.dispute", "store.failed", "store.paid",
    "store.update", "task.new", "task.update", "ticket.message", "ticket.new", "ticket.update", "vote",
    "watchlist.update"]) {
    feed.addEventListener(type, ev => showEvent(type, ev.data));
  }
}

function showEvent(type, data) {
  const live = document.getElementById("live");
  if (live) live.prepend(el("p", {}, "New " + type + ": " + data));
}

function nav() {
  listen();
  const bar = document.getElementById("nav");
  bar.replaceChildren(...Object.entries(SCREENS).map(([id, s]) => el("a", { href: "#/" + id }, s[0])),
    el("a", { href: "#/", onclick: async ev => { ev.preventDefault(); await api("POST", "/api/logout", {}); signIn(); } }, "Sign out"));
  document.getElementById("who").textContent = me ? "— " + me.name : "";
}

function screen(id, arg) {
  const s = SCREENS[id];
  // Lists are read when the screen opens and again after each action, as is an item opened by its id.
  const reload = () => s[1].forEach(([, method, path], i) => {
    if (method === "GET" && (!/\{\w+\}/.test(path) || forms[i].querySelector("input").value)) forms[i].requestSubmit();
  });
  const forms = s[1].map(([title, method, path, fields]) => routeForm(title, method, path, fields, method === "GET" ? null : reload));
  page(s[0], el("div", { id: "live" }), ...forms);
  // A screen opened with an id (#/flagged/12) opens that item.
  s[1].forEach(([, method, path], i) => {
    if (arg && method === "GET" && /\{\w+\}/.test(path)) forms[i].querySelector("input").value = decodeURIComponent(arg);
  });
  reload();
}

async function start() {
  try {
    me = await api("GET", "/api/me");
  } catch (e) {
    if (e.status === 401) return signIn();
    return page("Panel", el("p", { class: "error" }, e.message));
  }
  if (!me.signin_ready) return setup(me.name);
  nav();
  route();
}

function route() {
  const parts = location.hash.replace(/^#\/?/, "").split("/");
  if (parts[0] === "in" && parts[1]) return gameLink(parts[1]);
  if (parts[0] === "reset" && parts[1]) return resetLink(parts[1]);
  if (!me) return start();
  screen(SCREENS[parts[0]] ? parts[0] : "dashboard", parts[1]);
}

window.addEventListener("hashchange", route);
route();
