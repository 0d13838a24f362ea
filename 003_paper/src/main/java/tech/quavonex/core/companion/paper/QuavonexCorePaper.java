package tech.quavonex.core.companion.paper;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

import tech.quavonex.core.companion.paper.ess.Features;

/**
 * Makes the proxy's chat drops and staff controls work on the backend. The
 * proxy asks; this acts.
 */
public final class QuavonexCorePaper extends JavaPlugin implements Listener, PluginMessageListener
{
    // Both ends must agree on this name.
    static final String CHANNEL = "shottycore:main";

    /**
     * The first byte of every message on the channel; the values must match the proxy's.
     */
    private static final byte HELLO = 1;
    private static final byte CHAT_DROP = 2;
    private static final byte PROXY_HELLO = 3;
    private static final byte ACK = 4;
    private static final byte FREEZE = 5;
    private static final byte STAFF_MODE = 6;
    private static final byte INVSEE = 7;
    private static final byte REQUEST = 8;   // paper asking the proxy to do something for a staff member
    private static final byte NICK = 9;      // proxy telling paper what name to show
    private static final byte SWITCHES = 10; // proxy telling paper which pieces of the server feature set to apply
    private static final byte STATE = 11;    // paper reporting which of those are actually running
    private static final byte ANTICHEAT = 12; // paper reporting an anticheat alert, for the proxy's per-player history
    private static final byte LINK = 13;     // proxy telling paper how to enrol with it
    private static final byte PARTY = 14;    // proxy telling paper who is in your party
    private static final byte FRIENDS = 15;  // proxy telling paper who your friends are

    // What a staff action asks the proxy to do.
    static final byte ACTION_FREEZE = 1;
    static final byte ACTION_EXIT = 2;
    static final byte ACTION_INVSEE = 3;

    private final DropList drops = new DropList();
    private FreezeListener freeze;
    private StaffMode staffMode;
    private Features features;
    private ProxyLink link;

    // What name each online player should be shown, as the proxy last told
    // us.
    private final Map<UUID, String> shown = new ConcurrentHashMap<>();

    // Metadata key under which a player's party is shown to other plugins.
    public static final String PARTY_KEY = "shottycore-party";

    /**
     * Per player, leader first. A stored list is never empty.
     */
    private final Map<UUID, List<UUID>> parties = new ConcurrentHashMap<>();

    // The party as the proxy last sent it, leader first, or no metadata if
    // the player is not in one.
    private void showParty(Player pl)
    {
        List<UUID> party = parties.get(pl.getUniqueId());
        if (party == null || party.isEmpty())
            pl.removeMetadata(PARTY_KEY, this);
        else
            pl.setMetadata(PARTY_KEY, new FixedMetadataValue(this, party));
    }

    // Metadata key under which a player's friends are shown to other plugins.
    public static final String FRIENDS_KEY = "shottycore-friends";

    /**
     * Per player. A stored list is never empty.
     */
    private final Map<UUID, List<UUID>> friends = new ConcurrentHashMap<>();

    // The friends as the proxy last sent them, or no metadata if there are
    // none.
    private void showFriends(Player pl)
    {
        List<UUID> list = friends.get(pl.getUniqueId());
        if (list == null || list.isEmpty())
            pl.removeMetadata(FRIENDS_KEY, this);
        else
            pl.setMetadata(FRIENDS_KEY, new FixedMetadataValue(this, list));
    }

    // When each player was last told their inventory is too full for a store
    // item, so the notice goes out at most once a minute.
    private final Map<UUID, Long> toldFull = new ConcurrentHashMap<>();

    /**
     * Blocks the calling thread for up to 10 seconds while the work runs on the main thread, so it
     * must not be called from the main thread; there the queued task could not start and the call
     * would end in the timeout. It returns null when disabled, timed out or interrupted, "away"
     * when the player is offline, "full" when no slot is empty, and otherwise "ok" or "failed".
     * The first runnable runs only when the command is actually dispatched.
     */
    private ProxyLink.Ran runForStore(UUID player, String command, Runnable first)
    {
        // Bukkit refuses to schedule tasks for a disabled plugin.
        if (!isEnabled())
            return null;
        java.util.concurrent.Future<ProxyLink.Ran> f =
                Bukkit.getScheduler().callSyncMethod(this, () -> {
                    Player pl = Bukkit.getPlayer(player);
                    if (pl == null || !pl.isOnline())
                        return new ProxyLink.Ran("away", null);
                    // firstEmpty() is -1 when no slot is empty. A partly filled stack does not
                    // count as room.
                    if (pl.getInventory().firstEmpty() < 0)
                    {
                        // A full inventory: the command is not run, the player is
                        // told to make room.
                        Long last = toldFull.get(player);
                        // The first notice always goes out; later ones wait 60,000 ms, one minute.
                        if (last == null || System.currentTimeMillis() - last > 60_000)
                        {
                            toldFull.put(player, System.currentTimeMillis());
                            pl.sendMessage(net.kyori.adventure.text.Component
                                    .text("Something you bought in the store is waiting for you."
                                            + " Make room in your inventory and it arrives.",
                                            net.kyori.adventure.text.format.NamedTextColor.GOLD));
                        }
                        return new ProxyLink.Ran("full", null);
                    }
                    // A command may not exist here; that is reported back as a failure.
                    first.run();
                    boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    getLogger().info("Store: ran /" + command + " for " + pl.getName()
                            + (ok ? "" : " - there is no such command here"));
                    // Only the first word is named, e.g. "give Steve diamond" reports "give".
                    return new ProxyLink.Ran(ok ? "ok" : "failed",
                            ok ? null : "there is no command \"" + command.split(" ")[0]
                                    + "\" on this server");
                });
        try
        {
            return f.get(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        catch (java.util.concurrent.TimeoutException e)
        {
            // A timeout reports nothing. The queued task is not cancelled, so the command may
            // still run afterwards.
            return null;
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so callers further up still see it.
            Thread.currentThread().interrupt();
            return null;
        }
        catch (java.util.concurrent.ExecutionException e)
        {
            // A command that throws is reported as failed, not as run.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            getLogger().warning("Store: /" + command + " failed: " + cause);
            // Some exceptions carry no message; the class name is used instead.
            return new ProxyLink.Ran("failed", String.valueOf(cause.getMessage() == null
                    ? cause.getClass().getSimpleName() : cause.getMessage()));
        }
    }

    @Override
    public void onEnable()
    {
        freeze = new FreezeListener();
        staffMode = new StaffMode(this);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(freeze, this);
        getServer().getPluginManager().registerEvents(staffMode, this);
        WorldRules worldRules = new WorldRules(this);
        getServer().getPluginManager().registerEvents(worldRules, this);
        // Rules are applied after the listener is registered.
        worldRules.applyAll();
        getLogger().info("Chat guard, freeze, staff mode and inventory check active");

        // Own try: a crash turning the features on must not disable the chat
        // guard, freeze and staff mode.
        try
        {
            features = new Features(this);
            features.enable();
        }
        catch (Throwable t)
        {
            getLogger().log(java.util.logging.Level.SEVERE, "The server features (money, homes,"
                    + " spawn ...) could not start. The chat guard, freeze and staff mode are not affected.", t);
        }

        // GrimAC may not be ready yet - retry up to 30 times
        listenToGrim(30);

        link = new ProxyLink(new File(getDataFolder(), "proxy-link.properties"),
                "Paper", getPluginMeta().getVersion(), new ProxyLink.Host() {
            @Override public void apply(java.util.Map<String, Boolean> wanted)
            {
                // Once disabled, no new tasks may be scheduled.
                if (!isEnabled())
                    return;
                // The host callbacks may arrive off the main thread, so applying features is moved
                // onto it.
                Bukkit.getScheduler().runTask(QuavonexCorePaper.this, () ->
                {
                    // Stays null if constructing the features failed during enable.
                    if (features == null)
                        return;
                    features.apply(wanted);
                    reportState();
                });
            }

            @Override public void info(String message)
            {
                getLogger().info(message);
            }

            @Override public void warn(String message)
            {
                getLogger().warning(message);
            }

            @Override public ProxyLink.Ran run(UUID player, String command, Runnable first)
            {
                return runForStore(player, command, first);
            }
        });
        reportState();
        link.start();
        new SelfLink(this, link).start();
        if (VoteHook.start(this, link))
            getLogger().info("Passing Votifier's votes on to the proxy");
        Bukkit.getCommandMap().register("shottycore", new GameWinCommand(link));
        // 20 ticks is one second at the normal 20 ticks per second; the first repeat comes one
        // second after enable.
        Bukkit.getScheduler().runTaskTimer(this, this::reportState, 20L, 20L);
    }

    // Tells the proxy which features are wanted and which are actually
    // running; also repeated every second.
    private void reportState()
    {
        if (features == null || link == null)
            return;
        link.state(features.state().stream()
                .map(s -> new Object[]{ s.key(), s.wanted(), s.running() })
                .toList());
    }

    // Hooks GrimAC's alerts, retrying every 40 ticks while GrimAC is not
    // ready yet.
    private void listenToGrim(int triesLeft)
    {
        String result = GrimHook.start(this, getDataFolder(), getPluginMeta().getVersion(),
                getLogger(), this::flagged);
        switch (result)
        {
            case "ok" -> getLogger().info("Passing GrimAC's alerts on to the proxy,"
                    + " for player histories");
            case "absent" ->
            {
                // no grim here at all
            }
            case "later" ->
            {
                if (triesLeft > 0)
                    Bukkit.getScheduler().runTaskLater(this, () -> listenToGrim(triesLeft - 1), 40L);
                else
                    getLogger().warning("GrimAC is installed but never became ready, so its"
                            + " alerts are not passed on to the proxy");
            }
            default -> getLogger().warning("Could not listen to GrimAC, so its alerts are not"
                    + " passed on to the proxy: " + result);
        }
    }

    // Passes an anticheat alert to the proxy, carried by the flagged player
    // if online, otherwise by any online player.
    private void flagged(java.util.UUID id, String check, int violations, String details)
    {
        if (!isEnabled())
            return;
        // Called from GrimAC's side, so the work moves to the main thread. A plugin message needs
        // a player connection to travel on; if the flagged player is not online, any other online
        // player carries it.
        Bukkit.getScheduler().runTask(this, () -> {
            Player carrier = Bukkit.getPlayer(id);
            if (carrier == null)
                carrier = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (carrier == null)
                return; // nobody online to carry it

            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(96);
            try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes))
            {
                out.writeByte(ANTICHEAT);
                out.writeLong(id.getMostSignificantBits());
                out.writeLong(id.getLeastSignificantBits());
                out.writeUTF("Grim");
                // Check names are cut to 48 chars and details to 200, keeping the message small
                // and well within writeUTF's 65535-byte limit.
                out.writeUTF(check.length() > 48 ? check.substring(0, 48) : check);
                out.writeInt(violations);
                out.writeUTF(details.length() > 200 ? details.substring(0, 200) : details);
            }
            catch (java.io.IOException e)
            {
                throw new java.io.UncheckedIOException(e);
            }
            carrier.sendPluginMessage(this, CHANNEL, bytes.toByteArray());
        });
    }

    @Override
    public void onDisable()
    {
        // The link stops before the features are disabled.
        if (link != null)
            link.stop();
        if (staffMode != null)
            staffMode.shutdown();
        if (features != null)
            features.disable();
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
    }

    // Whether the proxy has frozen this player.
    boolean isFrozen(UUID id)
    {
        // Valid only after onEnable has created the freeze listener.
        return freeze.isFrozen(id);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player carrier, byte[] data)
    {
        if (!CHANNEL.equals(channel))
            return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)))
        {
            switch (in.readByte())
            {
                case CHAT_DROP ->
                {
                    // Java evaluates arguments left to right, so the most significant half is read
                    // first, matching the order the halves are written in.
                    UUID id = new UUID(in.readLong(), in.readLong());
                    byte[] hash = new byte[32];
                    in.readFully(hash);
                    // The two ints are read in wire order: the first goes to the drop list, the
                    // second is the nonce echoed back. The ACK goes out only after the drop is
                    // recorded.
                    drops.add(id, hash, in.readInt());
                    carrier.sendPluginMessage(this, CHANNEL, ack(in.readInt()));
                }
                case FREEZE ->
                {
                    UUID id = new UUID(in.readLong(), in.readLong());
                    freeze.set(id, in.readBoolean());
                }
                case STAFF_MODE ->
                {
                    UUID id = new UUID(in.readLong(), in.readLong());
                    staffMode.set(id, in.readBoolean());
                }
                case INVSEE ->
                {
                    Player staff = Bukkit.getPlayer(new UUID(in.readLong(), in.readLong()));
                    Player target = Bukkit.getPlayer(new UUID(in.readLong(), in.readLong()));
                    // Both players must be online on this server; otherwise nothing happens.
                    if (staff != null && target != null)
                        staffMode.openInventory(staff, target);
                }
                case NICK ->
                {
                    UUID id = new UUID(in.readLong(), in.readLong());
                    String name = in.readUTF();
                    // Names are limited to 32 chars; an empty or longer name clears the shown
                    // name.
                    if (name.isEmpty() || name.length() > 32)
                        shown.remove(id);
                    else
                        shown.put(id, name);
                    Player pl = Bukkit.getPlayer(id);
                    if (pl != null)
                        showName(pl);
                }
                case SWITCHES ->
                {
                    Map<String, Boolean> wanted = new LinkedHashMap<>();
                    // At most 32 entries are read. Any further entries are left unread and
                    // ignored.
                    int n = Math.min(in.readUnsignedByte(), 32);
                    for (int i = 0; i < n; i++)
                        wanted.put(in.readUTF(), in.readBoolean());
                    if (features != null)
                    {
                        features.apply(wanted);
                        // The state goes back over the connection of the player that carried the
                        // switches.
                        sendState(carrier);
                    }
                }
                case LINK ->
                {
                    String server = in.readUTF();
                    String key = in.readUTF();
                    java.util.List<String> urls = new java.util.ArrayList<>();
                    // At most 8 URLs are read.
                    int n = Math.min(in.readUnsignedByte(), 8);
                    for (int i = 0; i < n; i++)
                        urls.add(in.readUTF());
                    if (link != null)
                        link.enrol(server, key, urls);
                }
                case PARTY ->
                {
                    // The whole party in one message: the leader first, then
                    // the rest. An empty leader means no party.
                    UUID id = UUID.fromString(in.readUTF());
                    String leader = in.readUTF();
                    java.util.List<UUID> party = new java.util.ArrayList<>();
                    int n = in.readUnsignedByte();
                    java.util.List<UUID> rest = new java.util.ArrayList<>();
                    for (int i = 0; i < n; i++)
                        rest.add(UUID.fromString(in.readUTF()));
                    // An empty leader clears the party even if members were sent. The leader is
                    // skipped among the rest so it appears only once, at the front.
                    if (!leader.isEmpty())
                    {
                        UUID lead = UUID.fromString(leader);
                        party.add(lead);
                        for (UUID m : rest)
                            if (!m.equals(lead))
                                party.add(m);
                    }
                    if (party.isEmpty())
                        parties.remove(id);
                    else
                        parties.put(id, java.util.List.copyOf(party));
                    Player pl = Bukkit.getPlayer(id);
                    if (pl != null)
                        showParty(pl);
                }
                case FRIENDS ->
                {
                    // One message replacing the whole set.
                    UUID id = new UUID(in.readLong(), in.readLong());
                    // Up to 65535 friends, each as two longs.
                    int n = in.readUnsignedShort();
                    java.util.List<UUID> list = new java.util.ArrayList<>();
                    for (int i = 0; i < n; i++)
                        list.add(new UUID(in.readLong(), in.readLong()));
                    if (list.isEmpty())
                        friends.remove(id);
                    else
                        friends.put(id, java.util.List.copyOf(list));
                    Player pl = Bukkit.getPlayer(id);
                    if (pl != null)
                        showFriends(pl);
                }
                case PROXY_HELLO ->
                {
                    // The proxy asks who we are - answer with hello and the
                    // feature state.
                    carrier.sendPluginMessage(this, CHANNEL, hello());
                    sendState(carrier);
                }
                // Unknown message types are ignored.
                default ->
                {
                }
            }
        }
        catch (IOException e)
        {
            // A truncated message ends in an EOFException and lands here.
            getLogger().warning("Bad " + CHANNEL + " message via " + carrier.getName());
        }
    }

    // Asks the proxy for a staff action on behalf of this staff member.
    void request(Player staff, byte action, UUID target)
    {
        // Fixed 34-byte layout: type, staff UUID, action, target UUID. A missing target is sent as
        // two zero longs.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(40);
        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            out.writeByte(REQUEST);
            out.writeLong(staff.getUniqueId().getMostSignificantBits());
            out.writeLong(staff.getUniqueId().getLeastSignificantBits());
            out.writeByte(action);
            out.writeLong(target == null ? 0 : target.getMostSignificantBits());
            out.writeLong(target == null ? 0 : target.getLeastSignificantBits());
        }
        catch (IOException e)
        {
            throw new java.io.UncheckedIOException(e);
        }
        // The staff member's own connection carries the request.
        staff.sendPluginMessage(this, CHANNEL, bytes.toByteArray());
    }

    // Cancels a chat message the proxy asked to drop.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event)
    {
        // LOWEST runs before other handlers, so later listeners already see the message cancelled;
        // ignoreCancelled skips messages another plugin cancelled earlier.
        if (drops.consume(event.getPlayer().getUniqueId(), event.signedMessage().message()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event)
    {
        // Clears every per-player entry so the maps only hold online players and those the proxy
        // sent data for before a join.
        drops.forget(event.getPlayer().getUniqueId());
        shown.remove(event.getPlayer().getUniqueId());
        toldFull.remove(event.getPlayer().getUniqueId());
        parties.remove(event.getPlayer().getUniqueId());
        event.getPlayer().removeMetadata(PARTY_KEY, this);
        friends.remove(event.getPlayer().getUniqueId());
        event.getPlayer().removeMetadata(FRIENDS_KEY, this);
    }

    // Shows the name the proxy gave as the display name, or resets it.
    private void showName(Player pl)
    {
        String name = shown.get(pl.getUniqueId());
        pl.displayName(name == null ? null : net.kyori.adventure.text.Component.text(name));
    }

    // Reapplies the name, party and friends the proxy sent before the join.
    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(PlayerJoinEvent event)
    {
        if (shown.containsKey(event.getPlayer().getUniqueId()))
            showName(event.getPlayer());
        if (parties.containsKey(event.getPlayer().getUniqueId()))
            showParty(event.getPlayer());
        if (friends.containsKey(event.getPlayer().getUniqueId()))
            showFriends(event.getPlayer());
    }

    // Reports the features' state to the proxy over the plugin channel.
    private void sendState(Player carrier)
    {
        if (features == null)
            return;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(128);
        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            List<Features.Switch> state = features.state();
            out.writeByte(STATE);
            // The count is written as a single byte, followed by key, wanted and running for each
            // feature.
            out.writeByte(state.size());
            for (Features.Switch s : state)
            {
                out.writeUTF(s.key());
                out.writeBoolean(s.wanted());
                out.writeBoolean(s.running());
            }
        }
        catch (IOException e)
        {
            throw new java.io.UncheckedIOException(e);
        }
        carrier.sendPluginMessage(this, CHANNEL, bytes.toByteArray());
    }

    // Tells the proxy this is a Paper backend and its version.
    private byte[] hello() throws IOException
    {
        // Layout: type byte, then "Paper" and the plugin version as UTF strings.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            out.writeByte(HELLO);
            out.writeUTF("Paper");
            out.writeUTF(getPluginMeta().getVersion());
        }
        return bytes.toByteArray();
    }

    /**
     * Five bytes: type, then the nonce the proxy sent with the chat drop.
     */
    private static byte[] ack(int nonce) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            out.writeByte(ACK);
            out.writeInt(nonce);
        }
        return bytes.toByteArray();
    }
}
