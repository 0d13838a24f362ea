/*
 * Runs the Paper companion on one PaperStandIn server shared by every test and checks its features
 * end to end: player commands, balances through the Vault Economy service, EssentialsX data taken
 * over at startup, and the binary plugin channel in both directions. start writes the plugin's
 * config.yml and one Essentials user file before the server starts, and records every outgoing
 * plugin message in toProxy. Players join lazily by name and stay online, so each test uses its
 * own names to keep balances, inventories and message logs apart. msg builds proxy messages,
 * fromProxy delivers them through a player's connection, and sentBy and the toProxy streams read
 * the answers.
 */
package tech.quavonex.core.companion.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.PaperStandIn;

/** The companion's jobs, run on the stand-in Paper host with the plugin loaded from its plugin.yml. */
class PaperJobsTest {
    /**
     * Static so the one server built in start can use a single directory for the whole class.
     */
    @TempDir static Path dir;
    static PaperStandIn server;
    /** Plugin messages sent to the proxy: player name and bytes. */
    static final List<Object[]> toProxy = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Path data = dir.resolve("plugins/QuavonexCore");
        // Economy, homes, kits and staff commands start on; teleport requests, spawn, AFK and
        // protection start off and are switched on over the channel by the tests that need them.
        Files.createDirectories(data);
        // Never let the companion look for a proxy by itself in a test.
        Files.writeString(data.resolve("config.yml"), """
                features: {economy: true, homes: true, teleport-requests: false, spawn: false, afk: false,
                           kits: true, staff-commands: true, protection: false}
                proxy-link: {self: false}
                """);
        // An EssentialsX server being taken over: one player's money and home.
        Path ess = dir.resolve("plugins/Essentials/userdata");
        Files.createDirectories(ess);
        // The file is named by id("Esme"), the same UUID join gives Esme, so her imported money
        // and home land on the player essentialsTakenOver joins.
        Files.writeString(ess.resolve(id("Esme") + ".yml"), """
                last-account-name: Esme
                money: '1234.5'
                homes: {base: {world: world, x: 12.0, y: 70.0, z: 34.0, yaw: 0.0, pitch: 0.0}}
                """);
        server = new PaperStandIn(dir.toFile(), null);
        // Set before start, so nothing the plugin sends once it starts is missed.
        server.onPluginMessage((p, channel, bytes) -> toProxy.add(new Object[]{p.getName(), bytes}));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static UUID id(String name) {
        // nameUUIDFromBytes makes a name-based (version 3) UUID, so a name always maps to the same
        // id.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    static Player join(String name) {
        // Returns the player already online under that name, so a second join reuses them with
        // their balance and messages.
        Player p = server.player(name);
        return p != null ? p : server.join(name, id(name));
    }

    static String last(Player p) {
        List<String> m = p.messages();
        // Answers "" when nothing was received, so a contains check fails with the message instead
        // of getLast throwing.
        return m.isEmpty() ? "" : m.getLast();
    }

    @Test
    void money() {
        Player a = join("Alice"), b = join("Bob");
        server.runCommand(a, "balance");
        // A new player reads $250.00; paying Bob 100 leaves Alice $150.00 and Bob 250 + 100 = 350.
        assertTrue(last(a).contains("$250.00"), last(a));
        server.runCommand(a, "pay Bob 100");
        assertTrue(last(a).contains("$150.00"), last(a));
        assertTrue(last(b).contains("Alice"), last(b));
        Economy eco = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
        assertEquals(350.0, eco.getBalance(b), 1e-9);
        // 1000 is more than the 150 Alice holds, so the payment is refused and her balance is
        // unchanged.
        server.runCommand(a, "pay Bob 1000");
        assertEquals(150.0, eco.getBalance(a), 1e-9);
        server.runCommand(a, "baltop");
        assertTrue(a.messages().stream().anyMatch(m -> m.contains("Bob") && m.contains("$350.00")), a.messages().toString());
    }

    @Test
    void essentialsTakenOver() {
        Player p = join("Esme");
        server.runCommand(p, "balance");
        // The imported money '1234.5' is shown with a thousands separator and two decimals.
        assertTrue(last(p).contains("$1,234.50"), last(p));
        server.runCommand(p, "home base");
        // The home teleport lands on a later tick, so ticks run before z is compared with the
        // home's 34.
        server.ticks(2);
        assertEquals(34, p.getLocation().getZ(), 1e-9, p.messages().toString());
    }

    @Test
    void homes() {
        Player a = join("Hana");
        server.move(a, new Location(server.world(), 100, 70, -20));
        server.runCommand(a, "sethome");
        server.move(a, new Location(server.world(), 0, 64, 0));
        server.runCommand(a, "home");
        server.ticks(2);
        assertEquals(100, a.getLocation().getX(), 1e-9, a.messages().toString());
        assertEquals(-20, a.getLocation().getZ(), 1e-9);
    }

    // ---- the plugin channel, as the proxy speaks it ----

    static byte[] msg(int type, Object... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(b)) {
            // The message type is the first byte, so only the low eight bits of type are sent.
            out.writeByte(type);
            for (Object o : parts) {
                // Parts are written in DataOutputStream's big-endian form: a UUID as two longs (16
                // bytes), a Boolean or Byte as one byte, an Integer as four, a byte[] raw with no
                // length, a String as modified UTF-8 after a two-byte length. msg(5, uuid, true)
                // is thus 1 + 16 + 1 = 18 bytes. Any other type throws, so a wrongly typed
                // argument fails at once.
                switch (o) {
                    case UUID u -> { out.writeLong(u.getMostSignificantBits()); out.writeLong(u.getLeastSignificantBits()); }
                    case Boolean v -> out.writeBoolean(v);
                    case Integer v -> out.writeInt(v);
                    case Byte v -> out.writeByte(v);
                    case byte[] v -> out.write(v);
                    case String v -> out.writeUTF(v);
                    default -> throw new IllegalArgumentException(String.valueOf(o));
                }
            }
        }
        return b.toByteArray();
    }

    static void fromProxy(Player carrier, byte[] data) {
        // The carrier only provides the connection the message arrives on; messages such as freeze
        // carry their target's UUID inside the data.
        server.receivePluginMessage(carrier, QuavonexCorePaper.CHANNEL, data);
    }

    /** Types of the messages sent to the proxy through this player's connection, in order. */
    static List<Byte> sentBy(String name) {
        // Each record holds the player name and the raw payload; only the payload's leading type
        // byte is kept.
        return toProxy.stream().filter(m -> m[0].equals(name)).map(m -> ((byte[]) m[1])[0]).toList();
    }

    @Test
    void helloAndSwitches() throws Exception {
        Player p = join("Hugo");
        // Type 3 with no parts draws two answers on Hugo's connection, types 1 then 11; the type 1
        // answer carries, after its type byte, the platform name and the companion version as UTF
        // strings.
        fromProxy(p, msg(3));
        byte[] hello = toProxy.stream().filter(m -> m[0].equals("Hugo")).map(m -> (byte[]) m[1]).findFirst().orElseThrow();
        assertEquals(List.of((byte) 1, (byte) 11), sentBy("Hugo"));
        var in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(hello));
        in.readByte();
        assertEquals("Paper", in.readUTF());
        assertEquals("0.23.0", in.readUTF());
        assertFalse(server.world().getGameRuleValue(org.bukkit.GameRules.LOCATOR_BAR));

        // The panel switches AFK on: the command appears and answers.
        fromProxy(p, msg(10, (byte) 1, "afk", true));
        assertEquals(11, (int) sentBy("Hugo").getLast());
        assertTrue(server.runCommand(p, "afk"));
        assertTrue(server.plugin().getConfig().getBoolean("features.afk"));
    }

    @Test
    void chatDrop() throws Exception {
        Player a = join("Carl"), b = join("Dora");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("buy cheap gold".getBytes(StandardCharsets.UTF_8));
        // Type 2 carries the sender's UUID, the SHA-256 of the text, the int 5000 and the int 77;
        // the companion's answer is type 4 with 77 in the next four bytes, read big-endian by
        // ByteBuffer.
        fromProxy(a, msg(2, a.getUniqueId(), hash, 5000, 77));
        byte[] ack = toProxy.stream().filter(m -> m[0].equals("Carl")).map(m -> (byte[]) m[1]).reduce((x, y) -> y).orElseThrow();
        assertEquals(4, ack[0]);
        assertEquals(77, java.nio.ByteBuffer.wrap(ack, 1, 4).getInt());
        // chat returns false for the dropped text and Dora never sees it, while other text from
        // Carl still goes through.
        assertFalse(server.chat(a, "buy cheap gold"));
        assertTrue(b.messages().stream().noneMatch(m -> m.contains("cheap gold")));
        assertTrue(server.chat(a, "hello"));
        assertTrue(last(b).contains("hello"));
    }

    @Test
    void freeze() throws Exception {
        Player p = join("Fred");
        Location start = p.getLocation();
        // Type 5 is a UUID and a flag; while it is true a move returns the start location on every
        // axis, and once it is false the same move goes through.
        fromProxy(p, msg(5, p.getUniqueId(), true));
        Location at = server.move(p, new Location(server.world(), start.getX() + 5, start.getY() + 3, start.getZ() - 4));
        assertEquals(start.getX(), at.getX(), 1e-9);
        assertEquals(start.getZ(), at.getZ(), 1e-9);
        assertEquals(start.getY(), at.getY(), 1e-9);
        fromProxy(p, msg(5, p.getUniqueId(), false));
        assertEquals(start.getX() + 5, server.move(p, new Location(server.world(), start.getX() + 5, start.getY(), start.getZ())).getX(), 1e-9);
    }

    @Test
    void staffModeAndInvsee() throws Exception {
        Player staff = join("Sam"), other = join("Olga");
        staff.getInventory().setItem(4, new org.bukkit.inventory.ItemStack(Material.DIAMOND, 3));
        // Type 6 with true hides Sam from Olga, replaces the inventory with staff items (a barrier
        // in slot 8, slot 4 emptied) and allows flight.
        fromProxy(staff, msg(6, staff.getUniqueId(), true));
        assertFalse(other.canSee(staff));
        assertEquals(Material.BARRIER, staff.getInventory().getItem(8).getType());
        assertNull(staff.getInventory().getItem(4));
        assertTrue(staff.getAllowFlight());

        // Type 7 names the viewer then the target, and the top of the viewer's open view is Olga's
        // own inventory.
        fromProxy(staff, msg(7, staff.getUniqueId(), other.getUniqueId()));
        assertEquals(other.getInventory(), staff.getOpenInventory().getTopInventory());
        staff.closeInventory();

        // Leaving staff mode shows Sam again and puts the three diamonds back in slot 4, and no
        // staffmode file for Sam remains.
        fromProxy(staff, msg(6, staff.getUniqueId(), false));
        assertTrue(other.canSee(staff));
        assertEquals(new org.bukkit.inventory.ItemStack(Material.DIAMOND, 3), staff.getInventory().getItem(4));
        assertFalse(new File(server.plugin().getDataFolder(), "staffmode/" + staff.getUniqueId() + ".yml").exists());
    }

    @Test
    void linkCarriesVotesWinsAndStoreRuns() throws Exception {
        Player p = join("Lena");
        Economy eco = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
        double before = eco.getBalance(p);
        String key = "k-test", command = "eco give Lena 5";
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Signs "41\n<uuid>\n<command>" with HMAC-SHA256 under the link key and hex-encodes it;
        // the id, player and command match the run entry the sync answer sends.
        String sig = java.util.HexFormat.of().formatHex(mac.doFinal(("41\n" + p.getUniqueId() + "\n" + command).getBytes(StandardCharsets.UTF_8)));

        List<String> bodies = new CopyOnWriteArrayList<>();
        var http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Every answer sets seconds to 1 and both heard flags; only the first adds the run entry,
        // so the command is handed out once.
        http.createContext("/api/companion/sync", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String run = bodies.size() == 1 ? ",\"run\":[{\"id\":41,\"player\":\"" + p.getUniqueId()
                    + "\",\"command\":\"" + command + "\",\"sig\":\"" + sig + "\"}]" : "";
            byte[] answer = ("{\"seconds\":1,\"votes_heard\":true,\"wins_heard\":true" + run + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        http.start();
        try {
            // Type 13 gives the server name, the key, the byte 1 and the sync base URL on this
            // HTTP server's port.
            fromProxy(p, msg(13, "paper-1", key, (byte) 1, "http://127.0.0.1:" + http.getAddress().getPort()));
            server.vote("Lena", "example-list");
            server.console("gamewin parkour Lena 50 Parkour run");
            assertTrue(server.console().messages().getLast().contains("passed on to the proxy"), server.console().messages().toString());
            // Syncs arrive in the background, so the test polls up to 15 seconds until bodies
            // include votes, wins and ran; the HTTP server stops in finally either way.
            long until = System.currentTimeMillis() + 15_000;
            while (System.currentTimeMillis() < until && !(has(bodies, "\"votes\"") && has(bodies, "\"wins\"") && has(bodies, "\"ran\"")))
                Thread.sleep(100);
        } finally {
            http.stop(0);
        }
        assertTrue(has(bodies, "\"name\":\"Lena\",\"site\":\"example-list\""), bodies.toString());
        assertTrue(has(bodies, "\"game\":\"parkour\",\"label\":\"Parkour run\""), bodies.toString());
        // The run entry is reported ok and Lena's balance rose by exactly the 5 the command gives.
        assertTrue(has(bodies, "\"id\":41,\"outcome\":\"ok\""), bodies.toString());
        assertEquals(before + 5, eco.getBalance(p), 1e-9);
    }

    static boolean has(List<String> bodies, String part) {
        return bodies.stream().anyMatch(b -> b.contains(part));
    }

    @Test
    void kits() {
        Player p = join("Kira");
        // The starter kit puts a stone sword in slot 0 and 16 items in slot 2; after a second
        // claim slot 3 is still empty.
        server.runCommand(p, "kit starter");
        assertEquals(Material.STONE_SWORD, p.getInventory().getItem(0).getType(), p.messages().toString());
        assertEquals(16, p.getInventory().getItem(2).getAmount());
        server.runCommand(p, "kit starter");
        assertNull(p.getInventory().getItem(3), p.messages().toString());
    }

    @Test
    void staffCommandsTeleportRequestsAndSpawn() throws Exception {
        Player op = join("Otto"), t = join("Tina");
        op.setOp(true);
        t.setHealth(3);
        server.runCommand(op, "heal Tina");
        assertEquals(20, t.getHealth(), 1e-9);
        server.runCommand(op, "gmc");
        assertEquals(org.bukkit.GameMode.CREATIVE, op.getGameMode());
        server.runCommand(op, "fly");
        assertTrue(op.getAllowFlight());
        // Holds if Tina's fly command is refused or her flight stays off.
        assertFalse(server.runCommand(t, "fly") && t.getAllowFlight());

        // Teleport requests and spawn start off, so both are switched on in one type 10 message
        // first.
        fromProxy(op, msg(10, (byte) 2, "teleport-requests", true, "spawn", true));
        server.move(t, new Location(server.world(), 40, 64, 40));
        server.runCommand(op, "tpa Tina");
        server.runCommand(t, "tpaccept");
        server.ticks(2);
        assertEquals(40, op.getLocation().getX(), 1e-9, op.messages().toString());
        // The accepted tpa moved Otto to Tina at x 40, so setspawn records 40 and spawn takes Tina
        // back from -300 to x 40.
        server.runCommand(op, "setspawn");
        server.move(t, new Location(server.world(), -300, 64, 0));
        server.runCommand(t, "spawn");
        server.ticks(2);
        assertEquals(40, t.getLocation().getX(), 1e-9, t.messages().toString());
    }

    @Test
    void staffToolsAskTheProxy() throws Exception {
        Player staff = join("Stan"), target = join("Tom");
        fromProxy(staff, msg(6, staff.getUniqueId(), true));
        // The staff hotbar tool in slot 1, used on Tom, sends a type 8 request whose byte 17, the
        // one after the type byte and a 16-byte UUID, is 1.
        staff.getInventory().setHeldItemSlot(1);
        server.callEvent(new org.bukkit.event.player.PlayerInteractEntityEvent(staff, target, org.bukkit.inventory.EquipmentSlot.HAND));
        byte[] req = toProxy.stream().filter(m -> m[0].equals("Stan")).map(m -> (byte[]) m[1]).reduce((x, y) -> y).orElseThrow();
        assertEquals(List.of((byte) 8, (byte) 1), List.of(req[0], req[17]));
        staff.getInventory().setHeldItemSlot(0);
        // The tool in slot 0, right-clicked in the air, moves Stan off -999 onto the x of another
        // online player.
        server.move(staff, new Location(server.world(), -999, 64, -999));
        server.callEvent(new org.bukkit.event.player.PlayerInteractEvent(staff, org.bukkit.event.block.Action.RIGHT_CLICK_AIR,
                staff.getInventory().getItemInMainHand(), null, org.bukkit.inventory.EquipmentSlot.HAND));
        assertNotEquals(-999, staff.getLocation().getX());
        assertTrue(server.server().getOnlinePlayers().stream().anyMatch(o -> o != staff && o.getLocation().getX() == staff.getLocation().getX()));
        // Staff mode is turned off so Stan's state does not carry into other tests.
        fromProxy(staff, msg(6, staff.getUniqueId(), false));
    }

    @Test
    void nickPartyFriendsAndGrim() throws Exception {
        Player p = join("Nina"), q = join("Quin");
        fromProxy(p, msg(9, p.getUniqueId(), "Star"));
        assertEquals("Star", net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(p.displayName()));
        // Type 14 sends UUIDs as strings rather than two longs; the party stored under PARTY_KEY
        // is [Quin, Nina].
        fromProxy(p, msg(14, p.getUniqueId().toString(), q.getUniqueId().toString(), (byte) 1, p.getUniqueId().toString()));
        assertEquals(List.of(q.getUniqueId(), p.getUniqueId()), p.getMetadata(QuavonexCorePaper.PARTY_KEY).getFirst().value());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(b)) {
            // msg has no short part, so the friend count and Quin's UUID as two longs are appended
            // by hand after the type 15 header.
            out.write(msg(15, p.getUniqueId()));
            out.writeShort(1);
            out.writeLong(q.getUniqueId().getMostSignificantBits());
            out.writeLong(q.getUniqueId().getLeastSignificantBits());
        }
        fromProxy(p, b.toByteArray());
        assertEquals(List.of(q.getUniqueId()), p.getMetadata(QuavonexCorePaper.FRIENDS_KEY).getFirst().value());

        // A grimFlag against Quin makes the companion send a type 12 message over Quin's
        // connection within two ticks.
        server.grimFlag(q.getUniqueId(), "Speed", 2.5, "moved too fast", "kick Quin");
        server.ticks(2);
        byte[] alert = toProxy.stream().filter(m -> m[0].equals("Quin")).map(m -> (byte[]) m[1]).reduce((x, y) -> y).orElseThrow();
        assertEquals(12, alert[0]);
    }

    @Test
    void protectionAfkAndSwitchedOff() throws Exception {
        Player p = join("Pia"), q = join("Quentin");
        // One type 10 message with three pairs: protection and afk on, homes off.
        fromProxy(p, msg(10, (byte) 3, "protection", true, "afk", true, "homes", false));
        var trample = new org.bukkit.event.player.PlayerInteractEvent(p, org.bukkit.event.block.Action.PHYSICAL, null,
                new org.bukkit.block.Block(p.getLocation(), Material.FARMLAND), org.bukkit.inventory.EquipmentSlot.HAND);
        server.callEvent(trample);
        // A physical step on farmland is cancelled, the door click is denied use of the block, and
        // breaking wheat is cancelled.
        assertTrue(trample.isCancelled());
        var door = new org.bukkit.event.player.PlayerInteractEvent(p, org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK, null,
                new org.bukkit.block.Block(p.getLocation(), Material.OAK_DOOR), org.bukkit.inventory.EquipmentSlot.HAND);
        server.callEvent(door);
        assertEquals(org.bukkit.event.Event.Result.DENY, door.useInteractedBlock());
        var wheat = new org.bukkit.event.block.BlockBreakEvent(new org.bukkit.block.Block(p.getLocation(), Material.WHEAT), p);
        server.callEvent(wheat);
        assertTrue(wheat.isCancelled());

        server.runCommand(p, "afk");
        // With afk on, other players hear that Pia is now AFK.
        assertTrue(last(q).contains("Pia is now AFK"), q.messages().toString());

        try {
            server.runCommand(p, "sethome");
            // With homes off, sethome answers that it is switched off and is not among the
            // commands Pia sent; homes are turned back on in finally because other tests use them.
            assertTrue(p.messages().stream().anyMatch(m -> m.contains("switched off")), p.messages().toString());
            assertFalse(p.sentCommands().contains("sethome"));
        } finally {
            fromProxy(p, msg(10, (byte) 1, "homes", true));
        }
    }

    @Test
    void kitSoldInTheShop() {
        Player p = join("Sven");
        assertFalse(server.shopBuy(p, "blocks", "blocks.page1.stone", 1, 5));
        // The shipped kit is free, so the shop may not sell it: the shop's sale is stopped and the buyer told.
        assertTrue(server.shopBuy(p, "kits", "kits.page1.starter", 1, 0));
        server.ticks(2);
        // The buyer is told a tick later, and slot 0 stays empty because the kit was never given.
        assertTrue(last(p).contains("could not sell"), p.messages().toString());
        assertNull(p.getInventory().getItem(0));
    }
}
