package tech.quavonex.core.companion.paper.ess;

import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * Serves the ledger's balances through Vault's economy interface, so plugins that ask Vault read the same balances
 * as QuavonexCore.
 */
final class VaultHook implements Economy {

    /**
     * All balance reads and writes go through this ledger, in the units Money converts to and from
     * doubles.
     */
    private final Ledger ledger;
    /**
     * Used only by format; the currency names are fixed strings.
     */
    private final String symbol;

    /**
     * Private, so register is the only place an instance is made.
     */
    private VaultHook(final Ledger ledger, final String symbol) {
        this.ledger = ledger;
        this.symbol = symbol;
    }

    /** Registers at the highest priority, so it outranks other economy providers. */
    static void register(final Plugin plugin, final Ledger ledger, final String symbol) {
        Bukkit.getServicesManager().register(Economy.class, new VaultHook(ledger, symbol), plugin, ServicePriority.Highest);
    }

    /** Name of the economy provider Vault currently hands out, or "none". */
    static String current() {
        final var reg = Bukkit.getServicesManager().getRegistration(Economy.class);
        // getRegistration returns the highest-priority registration, so this names whichever
        // provider currently wins, which may belong to another plugin.
        return reg == null ? "none" : reg.getProvider().getName();
    }

    // -- General ---------------------------------------------------------------------------

    @Override
    public boolean isEnabled() { return true; }

    /**
     * This is the name current() reports while this hook is the winning provider.
     */
    @Override
    public String getName() { return "QuavonexCore"; }

    @Override
    public boolean hasBankSupport() { return false; }

    /**
     * Two digits match the scaling by 100 in format.
     */
    @Override
    public int fractionalDigits() { return 2; }

    @Override
    public String format(final double amount) {
        // The amount is scaled to cents and rounded to the nearest one: 0.006 becomes 1 cent and
        // 0.004 becomes 0.
        return Money.format(Math.round(amount * 100.0), symbol);
    }

    @Override
    public String currencyNamePlural() { return "dollars"; }

    @Override
    public String currencyNameSingular() { return "dollar"; }

    // -- Players ---------------------------------------------------------------------------

    @Override
    public boolean hasAccount(final OfflinePlayer player) { return ledger.has(player.getUniqueId()); }

    /**
     * The world is ignored here and in every other world overload, giving each player one balance
     * across all worlds.
     */
    @Override
    public boolean hasAccount(final OfflinePlayer player, final String world) { return hasAccount(player); }

    @Override
    public double getBalance(final OfflinePlayer player) { return Money.toDouble(ledger.balance(player.getUniqueId())); }

    @Override
    public double getBalance(final OfflinePlayer player, final String world) { return getBalance(player); }

    @Override
    public boolean has(final OfflinePlayer player, final double amount) {
        return has(player.getUniqueId(), amount);
    }

    @Override
    public boolean has(final OfflinePlayer player, final String world, final double amount) { return has(player, amount); }

    @Override
    public EconomyResponse withdrawPlayer(final OfflinePlayer player, final double amount) {
        return withdraw(player.getUniqueId(), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(final OfflinePlayer player, final String world, final double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(final OfflinePlayer player, final double amount) {
        // The OfflinePlayer's name may be null for a player the server has no name for; it is
        // handed to the ledger as is.
        return deposit(player.getUniqueId(), player.getName(), amount);
    }

    @Override
    public EconomyResponse depositPlayer(final OfflinePlayer player, final String world, final double amount) {
        return depositPlayer(player, amount);
    }

    @Override
    public boolean createPlayerAccount(final OfflinePlayer player) {
        // The result is the ledger's own answer to open.
        return ledger.open(player.getUniqueId(), player.getName());
    }

    @Override
    public boolean createPlayerAccount(final OfflinePlayer player, final String world) {
        return createPlayerAccount(player);
    }

    // -- The same players, by name ---------------------------------------------------------

    @Override
    public boolean hasAccount(final String name) {
        final var id = idOf(name);
        // A name that does not resolve reports no account instead of throwing.
        return id != null && ledger.has(id);
    }

    @Override
    public boolean hasAccount(final String name, final String world) { return hasAccount(name); }

    @Override
    public double getBalance(final String name) {
        final var id = idOf(name);
        // An unresolved name reads as 0, the same as an existing empty account.
        return id == null ? 0 : Money.toDouble(ledger.balance(id));
    }

    @Override
    public double getBalance(final String name, final String world) { return getBalance(name); }

    @Override
    public boolean has(final String name, final double amount) {
        final var id = idOf(name);
        return id != null && has(id, amount);
    }

    @Override
    public boolean has(final String name, final String world, final double amount) { return has(name, amount); }

    @Override
    public EconomyResponse withdrawPlayer(final String name, final double amount) {
        final var id = idOf(name);
        // Unknown names fail through unknown() before the ledger is consulted.
        return id == null ? unknown(name) : withdraw(id, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(final String name, final String world, final double amount) {
        return withdrawPlayer(name, amount);
    }

    @Override
    public EconomyResponse depositPlayer(final String name, final double amount) {
        final var id = idOf(name);
        // The caller's spelling of the name is passed on, not a looked-up one.
        return id == null ? unknown(name) : deposit(id, name, amount);
    }

    @Override
    public EconomyResponse depositPlayer(final String name, final String world, final double amount) {
        return depositPlayer(name, amount);
    }

    @Override
    public boolean createPlayerAccount(final String name) {
        final var id = idOf(name);
        // Short-circuiting means no account is opened when the name does not resolve.
        return id != null && ledger.open(id, name);
    }

    @Override
    public boolean createPlayerAccount(final String name, final String world) { return createPlayerAccount(name); }

    // -- Banks, which are not supported ----------------------------------------------------

    @Override
    public EconomyResponse createBank(final String name, final String player) { return noBanks(); }

    @Override
    public EconomyResponse createBank(final String name, final OfflinePlayer player) { return noBanks(); }

    @Override
    public EconomyResponse deleteBank(final String name) { return noBanks(); }

    @Override
    public EconomyResponse bankBalance(final String name) { return noBanks(); }

    @Override
    public EconomyResponse bankHas(final String name, final double amount) { return noBanks(); }

    @Override
    public EconomyResponse bankWithdraw(final String name, final double amount) { return noBanks(); }

    @Override
    public EconomyResponse bankDeposit(final String name, final double amount) { return noBanks(); }

    @Override
    public EconomyResponse isBankOwner(final String name, final String player) { return noBanks(); }

    @Override
    public EconomyResponse isBankOwner(final String name, final OfflinePlayer player) { return noBanks(); }

    @Override
    public EconomyResponse isBankMember(final String name, final String player) { return noBanks(); }

    @Override
    public EconomyResponse isBankMember(final String name, final OfflinePlayer player) { return noBanks(); }

    /**
     * An empty list, in line with hasBankSupport returning false.
     */
    @Override
    public List<String> getBanks() { return List.of(); }

    // -- Machinery -------------------------------------------------------------------------

    private boolean has(final UUID id, final double amount) {
        final var cents = Money.fromDouble(amount);
        // A negative cent value makes this false without reading the balance; a zero amount passes
        // whenever the balance is at least zero.
        return cents >= 0 && ledger.balance(id) >= cents;
    }

    private EconomyResponse withdraw(final UUID id, final double amount) {
        final var cents = Money.fromDouble(amount);
        // A negative amount is rejected before the ledger is called, reporting nothing moved and
        // the current balance.
        if (cents < 0) return new EconomyResponse(0, Money.toDouble(ledger.balance(id)), ResponseType.FAILURE, "Not an amount of money");
        // On success, the caller's double amount is echoed back as the amount moved, not the cent
        // value the ledger used.
        return answer(ledger.withdraw(id, cents), amount);
    }

    private EconomyResponse deposit(final UUID id, final String name, final double amount) {
        final var cents = Money.fromDouble(amount);
        // The same guard as in withdraw, so a negative deposit never reaches ledger.deposit.
        if (cents < 0) return new EconomyResponse(0, Money.toDouble(ledger.balance(id)), ResponseType.FAILURE, "Not an amount of money");
        return answer(ledger.deposit(id, name, cents), amount);
    }

    /**
     * The balance is taken from the result for every outcome, so failures still report the
     * ledger's balance. The switch expression has no default, so every outcome of Ledger.Result
     * must have a case here or this will not compile.
     */
    private static EconomyResponse answer(final Ledger.Result result, final double amount) {
        final var after = Money.toDouble(result.balance());
        return switch (result.outcome()) {
            case OK -> new EconomyResponse(amount, after, ResponseType.SUCCESS, null);
            case NOT_ENOUGH -> new EconomyResponse(0, after, ResponseType.FAILURE, "Not enough money");
            case NO_ACCOUNT -> new EconomyResponse(0, after, ResponseType.FAILURE, "No account");
            case TOO_MUCH -> new EconomyResponse(0, after, ResponseType.FAILURE, "That would pass the largest balance allowed");
            case BAD_AMOUNT -> new EconomyResponse(0, after, ResponseType.FAILURE, "Not an amount of money");
        };
    }

    private static EconomyResponse unknown(final String player) {
        // The balance is 0 because no account was found to read.
        return new EconomyResponse(0, 0, ResponseType.FAILURE, "No player called " + player);
    }

    private static EconomyResponse noBanks() {
        // NOT_IMPLEMENTED lets Vault callers tell that banks are absent rather than that a bank
        // call failed.
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED, "QuavonexCore has no banks");
    }

    /** A name resolves only for a player who is online, known to the ledger, or cached by the server. */
    private UUID idOf(final String player) {
        // Null or blank names stop here, so none of the lookups below ever sees them.
        if (player == null || player.isBlank()) return null;
        // The lookups run in order and the first hit wins, so an online player with this exact
        // name takes precedence over a ledger entry under the same name.
        final var online = Bukkit.getPlayerExact(player);
        if (online != null) return online.getUniqueId();
        final var known = ledger.byName(player);
        if (known.isPresent()) return known.get();
        final var cached = Bukkit.getOfflinePlayerIfCached(player);
        // The cache lookup yields null when the server has no record of the name, so an unknown
        // name gives no UUID instead of a made-up one.
        return cached == null ? null : cached.getUniqueId();
    }
}
