// Shared helpers of the panel pages: calls to the JSON API, forms and showing answers.
"use strict";

async function api(method, path, body) {
  const opts = { method, credentials: "same-origin", headers: {} };
  if (method !== "GET") {
    opts.headers["X-QuavonexCore"] = "1";
    opts.headers["Content-Type"] = "application/json";
    opts.body = JSON.stringify(body || {});
  }
  const res = await fetch(path, opts);
  let data = null;
  try { data = await res.json(); } catch (e) { data = null; }
  if (!res.ok) {
    const err = new Error((data && data.error) || ("HTTP " + res.status));
    err.status = res.status;
    throw err;
  }
  return data;
}

function el(tag, attrs, ...kids) {
  const e = document.createElement(tag);
  for (const [k, v] of Object.entries(attrs || {})) {
    if (k.startsWith("on")) e.addEventListener(k.slice(2), v); else e.setAttribute(k, v);
  }
  for (const kid of kids) e.append(kid instanceof Node ? kid : String(kid));
  return e;
}

// Shows any JSON answer: lists of objects as tables, objects as nested tables, times (ms) as dates, the rest as text.
function show(value, key) {
  if (value === null || value === undefined) return document.createTextNode("");
  if (typeof value === "number" && value > 0 && /(_at|_seen|_date|_expires)$|^(authenticator_since|last_used)$/.test(key || "")) {
    return document.createTextNode(new Date(value).toLocaleString());
  }
  if (Array.isArray(value)) {
    if (value.length && value.every(v => v && typeof v === "object" && !Array.isArray(v))) {
      const cols = [...new Set(value.flatMap(Object.keys))];
      return el("table", {}, el("tr", {}, ...cols.map(c => el("th", {}, c))),
        ...value.map(row => el("tr", {}, ...cols.map(c => el("td", {}, show(row[c], c))))));
    }
    return document.createTextNode(value.map(v => typeof v === "object" ? JSON.stringify(v) : v).join(", "));
  }
  if (typeof value === "object") {
    return el("table", {}, ...Object.entries(value).map(([k, v]) => el("tr", {}, el("th", {}, k), el("td", {}, show(v, k)))));
  }
  return document.createTextNode(String(value));
}

// Turns typed text into the JSON a route expects: ?b fields are check boxes, ?j fields are JSON.
function fieldValue(name, input) {
  if (name.endsWith("?b")) return input.checked;
  const text = input.value;
  if (name.endsWith("?j")) return text.trim() === "" ? undefined : JSON.parse(text);
  return text === "" ? undefined : text;
}

// A plain form for one route. Path parts such as {id} are asked for as fields too.
function routeForm(title, method, path, fields, done) {
  const names = [...(path.match(/\{\w+\}/g) || []).map(p => p.slice(1, -1)), ...(fields || [])];
  const inputs = {};
  const out = el("div");
  const form = el("form", {}, el("b", {}, title + " "));
  for (const name of names) {
    const plain = name.replace(/\?[bj]$/, "");
    const input = name.endsWith("?b") ? el("input", plain === "value" ? { type: "checkbox", name: plain, checked: "" } : { type: "checkbox", name: plain })
      : name.endsWith("?j") ? el("textarea", { name: plain, rows: "2", cols: "40", placeholder: plain + " (JSON)" })
      : el("input", { name: plain, placeholder: plain, type: /password|current/.test(plain) ? "password" : "text" });
    inputs[name] = input;
    form.append(el("label", {}, plain + " ", input));
  }
  form.append(el("button", { type: "submit" }, method === "DELETE" ? "Delete" : "Send"), out);
  form.addEventListener("submit", async ev => {
    ev.preventDefault();
    out.replaceChildren();
    let url = path;
    const body = {};
    try {
      for (const name of names) {
        const plain = name.replace(/\?[bj]$/, "");
        const value = fieldValue(name, inputs[name]);
        if (url.includes("{" + plain + "}")) url = url.replace("{" + plain + "}", encodeURIComponent(value || ""));
        else if (value !== undefined) body[plain] = value;
      }
      if (method === "GET") {
        const q = new URLSearchParams(body).toString();
        url += q ? "?" + q : "";
      }
      const answer = await api(method, url, method === "GET" ? null : body);
      out.append(show(answer));
      if (done) done(answer);
    } catch (e) {
      out.append(el("p", { class: "error" }, e.message));
    }
  });
  return form;
}
