// The staff screens: for each area of the API, what its GET routes show and which actions it offers.
// Each entry: [title, method, path, fields]; a field ending in ?b is a check box, ?j takes JSON.
"use strict";

const SCREENS = {
  dashboard: ["Dashboard", [
    ["Overview", "GET", "/api/dashboard", []]]],
  reports: ["Reports", [
    ["Reports", "GET", "/api/reports", ["status", "page"]],
    ["Claim", "POST", "/api/reports/{id}/claim", []],
    ["Close", "POST", "/api/reports/{id}/close", ["outcome"]]]],
  punishments: ["Punishments", [
    ["History", "GET", "/api/punishments", ["type", "state", "q", "page"]],
    ["Punish", "POST", "/api/punishments", ["type", "player", "reason", "duration", "silent?b", "ip?b"]],
    ["Lift", "POST", "/api/punishments/{id}/revoke", ["reason"]]]],
  players: ["Players", [
    ["Find", "GET", "/api/players", ["q"]],
    ["Profile", "GET", "/api/players/{uuid}", []],
    ["Add note", "POST", "/api/players/{uuid}/notes", ["text"]],
    ["Watch", "POST", "/api/players/{uuid}/watch", ["note"]],
    ["Stop watching", "DELETE", "/api/players/{uuid}/watch", []],
    ["Reset panel sign-in", "POST", "/api/accounts/{uuid}/reset", []]]],
  watchlist: ["Watchlist", [
    ["Watched players", "GET", "/api/watchlist", []]]],
  tickets: ["Tickets", [
    ["Tickets", "GET", "/api/tickets", ["status", "page"]],
    ["Ticket", "GET", "/api/tickets/{id}", []],
    ["Reply", "POST", "/api/tickets/{id}/reply", ["message"]],
    ["Claim", "POST", "/api/tickets/{id}/claim", []],
    ["Close", "POST", "/api/tickets/{id}/close", []]]],
  chatlog: ["Chat log", [
    ["Chat log", "GET", "/api/chatlog", ["player", "server", "q", "commands", "before"]]]],
  appeals: ["Appeals", [
    ["Appeals", "GET", "/api/appeals", ["status"]],
    ["Decide", "POST", "/api/appeals/{id}/decide", ["decision", "response"]]]],
  audit: ["Audit log", [
    ["Audit log", "GET", "/api/audit", ["q", "page"]]]],
  reasons: ["Reasons", [
    ["Reasons", "GET", "/api/reasons", []],
    ["Add", "POST", "/api/reasons", ["kind", "name", "duration", "description"]],
    ["Remove", "DELETE", "/api/reasons/{kind}/{name}", []]]],
  filter: ["Chat filter", [
    ["Rules", "GET", "/api/filter", []],
    ["Add rule", "POST", "/api/filter", ["pattern", "action", "regex?b"]],
    ["Remove rule", "DELETE", "/api/filter/{id}", []]]],
  parties: ["Parties", [
    ["Parties", "GET", "/api/parties", []],
    ["Disband", "POST", "/api/parties/{id}/disband", []]]],
  system: ["System", [
    ["System", "GET", "/api/system", []],
    ["Maintenance", "POST", "/api/maintenance", ["enabled?b"]],
    ["Maintenance allow list", "POST", "/api/maintenance/allow", ["name", "add?b"]]]],
  switches: ["Server switches", [
    ["Switches", "GET", "/api/switches", []],
    ["Set", "POST", "/api/switches", ["server", "feature", "enabled?b"]]]],
  maps: ["Maps", [
    ["Maps", "GET", "/api/maps", []]]],
  perms: ["Permissions", [
    ["Overview", "GET", "/api/perms", []],
    ["Create group", "POST", "/api/perms/groups", ["name"]],
    ["Group", "GET", "/api/perms/groups/{name}", []],
    ["Group details", "POST", "/api/perms/groups/{name}/details", ["weight", "prefix", "suffix", "displayName"]],
    ["Add group node", "POST", "/api/perms/groups/{name}/nodes", ["key", "value?b", "server", "duration"]],
    ["Toggle group node", "POST", "/api/perms/groups/{name}/nodes/toggle", ["id"]],
    ["Remove group node", "POST", "/api/perms/groups/{name}/nodes/remove", ["id"]],
    ["Delete group", "DELETE", "/api/perms/groups/{name}", []],
    ["Find user", "GET", "/api/perms/users", ["name"]],
    ["User", "GET", "/api/perms/users/{uuid}", []],
    ["Add user node", "POST", "/api/perms/users/{uuid}/nodes", ["key", "value?b", "server", "duration"]],
    ["Toggle user node", "POST", "/api/perms/users/{uuid}/nodes/toggle", ["id"]],
    ["Remove user node", "POST", "/api/perms/users/{uuid}/nodes/remove", ["id"]]]],
  team: ["Team", [
    ["Team", "GET", "/api/team", []]]],
  tasks: ["Tasks", [
    ["Tasks", "GET", "/api/tasks", ["scope", "state", "page"]],
    ["Task", "GET", "/api/tasks/{id}", []],
    ["New task", "POST", "/api/tasks", ["title", "details", "assignee", "due"]],
    ["Status", "POST", "/api/tasks/{id}/status", ["status"]],
    ["Comment", "POST", "/api/tasks/{id}/comment", ["message"]],
    ["Edit", "POST", "/api/tasks/{id}/edit", ["title", "details", "assignee", "due"]],
    ["Delete", "DELETE", "/api/tasks/{id}", []]]],
  anticheat: ["Anti-cheat", [
    ["Flags", "GET", "/api/anticheat", ["player", "server", "check", "page"]]]],
  flagged: ["Flagged chat", [
    ["Flags", "GET", "/api/flags", ["status", "category", "channel", "player", "page"]],
    ["Transcript", "GET", "/api/flags/{id}", []],
    ["Handle", "POST", "/api/flags/handle", ["ids?j", "status", "note"]],
    ["Watched words", "GET", "/api/monitor/words", []],
    ["Add word", "POST", "/api/monitor/words", ["category", "pattern", "regex?b"]],
    ["Remove word", "DELETE", "/api/monitor/words/{id}", []]]],
  stats: ["Statistics", [
    ["Statistics", "GET", "/api/stats", ["range", "tz"]]]],
  applications: ["Applications", [
    ["Applications", "GET", "/api/applications", ["state", "page"]],
    ["Application", "GET", "/api/applications/{id}", []],
    ["Decide", "POST", "/api/applications/{id}/status", ["status", "message", "email?b"]],
    ["Note", "POST", "/api/applications/{id}/note", ["message"]],
    ["Delete", "DELETE", "/api/applications/{id}", []],
    ["Form", "GET", "/api/applications/form", []],
    ["Save form", "POST", "/api/applications/form", ["roles?j", "questions?j"]],
    ["Reset form", "DELETE", "/api/applications/form", []]]],
  news: ["News and rules", [
    ["Posts", "GET", "/api/news", ["state", "page"]],
    ["Post", "GET", "/api/news/{id}", []],
    ["Write", "POST", "/api/news", ["title", "kind", "body", "image", "publish?b"]],
    ["Edit", "POST", "/api/news/{id}", ["title", "kind", "body", "image"]],
    ["Publish", "POST", "/api/news/{id}/publish", ["publish?b"]],
    ["Delete", "DELETE", "/api/news/{id}", []],
    ["Rules", "GET", "/api/rules", []],
    ["Save rules", "POST", "/api/rules", ["sections?j"]]]],
  store: ["Store", [
    ["Overview", "GET", "/api/store", []],
    ["Orders", "GET", "/api/store/orders", ["state", "page"]],
    ["Save product", "POST", "/api/store/products", ["id", "create?b", "name", "category", "summary", "gives", "actions", "price?j", "position?j", "active?b"]],
    ["Delete product", "DELETE", "/api/store/products/{id}", []],
    ["Refund", "POST", "/api/store/orders/{id}/refund", []],
    ["Deliver again", "POST", "/api/store/orders/{id}/deliver", []],
    ["Setup", "POST", "/api/store/settings", ["currency", "key", "webhook_secret", "clear_key?b", "open?b"]]]],
  votes: ["Votes", [
    ["Voting", "GET", "/api/voting", []],
    ["Save", "POST", "/api/voting", ["sites?j", "gives"]]]],
  account: ["Account", [
    ["My sign-in", "GET", "/api/account", []],
    ["Change password", "POST", "/api/account/password", ["current", "password"]],
    ["Replace authenticator", "POST", "/api/account/totp/start", ["current"]],
    ["Confirm new authenticator", "POST", "/api/account/totp/confirm", ["code"]],
    ["New recovery codes", "POST", "/api/account/recovery", ["current"]],
    ["Alert e-mail", "POST", "/api/account/email", ["email"]],
    ["Verify e-mail", "POST", "/api/account/email/verify", ["code"]],
    ["Remove e-mail", "DELETE", "/api/account/email", []],
    ["Notifications", "POST", "/api/account/notify", ["events?j"]],
    ["Sign out other browsers", "POST", "/api/account/sessions/end-others", []],
    ["Sign out one browser", "DELETE", "/api/account/sessions/{id}", []],
    ["Public profile", "GET", "/api/account/profile", []],
    ["Save public profile", "POST", "/api/account/profile", ["about", "favourite", "since"]],
    ["E-mail settings", "GET", "/api/email/settings", []],
    ["Save e-mail settings", "POST", "/api/email/settings", ["enabled?b", "host", "port", "security", "username", "password", "clear_password?b", "from", "from_name", "daily_limit"]],
    ["Send test mail", "POST", "/api/email/test", ["to"]]]]
};
