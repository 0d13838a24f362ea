// The public appeal page: look a punishment up, then send an appeal for it.
"use strict";

const main = document.getElementById("main");
main.append(routeForm("Look up", "POST", "/api/public/appeal/lookup", ["id", "name"], found => {
  main.querySelectorAll("form")[1]?.remove();
  main.append(routeForm("Send your appeal", "POST", "/api/public/appeal", ["id", "name", "message", "contact"]));
  const last = main.lastChild;
  last.querySelector("[name=id]").value = main.querySelector("[name=id]").value;
  last.querySelector("[name=name]").value = main.querySelector("[name=name]").value;
}));
