package tech.quavonex.core.companion.paper.ess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The balances, kept in memory and written through to a {@link Backing} on every change.
 *
 * <p>Amounts are whole cents. Refused changes come back as an {@link Outcome}, and each mutation
 * checks its own limits, so no caller can overdraw an account or push it past the largest balance.
 */
final class Ledger {

    record Account(String name, long cents) { }

    /** What comes out of an attempted change. */
    enum Outcome { OK, NO_ACCOUNT, NOT_ENOUGH, TOO_MUCH, BAD_AMOUNT }

    record Result(Outcome outcome, long balance) {
        boolean ok() { return outcome == Outcome.OK; }
    }

    /** Where the numbers rest. Every change is written here at once. */
    interface Backing {
        Map<UUID, Account> loadAccounts();
        void saveAccount(UUID player, Account account);
    }

    private final Backing backing;
    private final long starting;
    private final long largest;
    private final Map<UUID, Account> accounts = new HashMap<>();

    Ledger(Backing backing, long startingCents, long largestCents) {
        this.backing = backing;
        // A negative starting balance becomes 0.
        this.starting = Math.max(0, startingCents);
        // Kept between 1 cent and Money.LARGEST, so the room checks below always work against a
        // positive cap.
        this.largest = Math.min(Money.LARGEST, Math.max(1, largestCents));
        this.accounts.putAll(backing.loadAccounts());
    }

    synchronized boolean has(UUID player) {
        return accounts.containsKey(player);
    }

    synchronized long balance(UUID player) {
        Account account = accounts.get(player);
        return account == null ? 0 : account.cents();
    }

    synchronized int size() {
        return accounts.size();
    }

    /** Opens an account with the starting balance. For an existing account only the name is updated. */
    synchronized boolean open(UUID player, String name) {
        Account account = accounts.get(player);
        if (account == null) {
            put(player, new Account(clean(name), starting));
            return true;
        }
        // A null or blank name leaves the stored name unchanged. The balance is never touched
        // here.
        if (name != null && !name.isBlank() && !name.equals(account.name())) {
            put(player, new Account(clean(name), account.cents()));
        }
        return false;
    }

    /**
     * Takes over a balance from elsewhere, clamped to the allowed range.
     *
     * <p>Anyone who already has an account keeps it as it is.
     */
    synchronized boolean adopt(UUID player, String name, long cents) {
        if (accounts.containsKey(player)) {
            return false;
        }
        put(player, new Account(clean(name), Math.max(0, Math.min(largest, cents))));
        return true;
    }

    /**
     * Adds to an account.
     *
     * <p>Unknown players get an account opened with nothing in it. A negative amount is refused; this
     * method only ever adds money.
     */
    synchronized Result deposit(UUID player, String name, long cents) {
        if (cents < 0) {
            return new Result(Outcome.BAD_AMOUNT, balance(player));
        }
        Account account = accounts.getOrDefault(player, new Account(clean(name), 0));
        // Written as a subtraction so the sum cannot overflow a long. With largest 1000 and a
        // balance of 900, a deposit of 200 is refused because 200 > 100.
        if (cents > largest - account.cents()) {
            return new Result(Outcome.TOO_MUCH, account.cents());
        }
        // A zero deposit to an unknown player still opens the account, at 0 rather than the
        // starting balance. To a known player it writes nothing.
        if (cents > 0 || !accounts.containsKey(player)) {
            put(player, new Account(account.name(), account.cents() + cents));
        }
        return new Result(Outcome.OK, account.cents() + cents);
    }

    /** Takes from an account. A balance never goes below zero, whatever the caller checked. */
    synchronized Result withdraw(UUID player, long cents) {
        Account account = accounts.get(player);
        if (cents < 0) {
            return new Result(Outcome.BAD_AMOUNT, account == null ? 0 : account.cents());
        }
        if (account == null) {
            // Taking nothing from a missing account succeeds without opening one.
            return new Result(cents == 0 ? Outcome.OK : Outcome.NO_ACCOUNT, 0);
        }
        if (cents > account.cents()) {
            return new Result(Outcome.NOT_ENOUGH, account.cents());
        }
        if (cents > 0) {
            put(player, new Account(account.name(), account.cents() - cents));
        }
        return new Result(Outcome.OK, account.cents() - cents);
    }

    synchronized Result set(UUID player, String name, long cents) {
        if (cents < 0 || cents > largest) {
            return new Result(Outcome.BAD_AMOUNT, balance(player));
        }
        Account account = accounts.get(player);
        // A missing account is opened at the given amount, not at the starting balance. An
        // existing account keeps its name.
        put(player, new Account(account == null ? clean(name) : account.name(), cents));
        return new Result(Outcome.OK, cents);
    }

    /**
     * Moves money from one account to another.
     *
     * <p>Nothing moves unless both accounts exist, the payer has enough and the payee has room for it.
     */
    synchronized Result transfer(UUID from, UUID to, long cents) {
        Account payer = accounts.get(from);
        Account payee = accounts.get(to);
        // The checks run in this order: a bad amount is reported before a missing account, and
        // both before funds or room. Paying oneself counts as a bad amount.
        if (cents <= 0 || from.equals(to)) {
            return new Result(Outcome.BAD_AMOUNT, payer == null ? 0 : payer.cents());
        }
        if (payer == null || payee == null) {
            return new Result(Outcome.NO_ACCOUNT, payer == null ? 0 : payer.cents());
        }
        if (cents > payer.cents()) {
            return new Result(Outcome.NOT_ENOUGH, payer.cents());
        }
        if (cents > largest - payee.cents()) {
            // Every outcome reports the payer's balance, this one included, even though the payee
            // has no room.
            return new Result(Outcome.TOO_MUCH, payer.cents());
        }
        put(from, new Account(payer.name(), payer.cents() - cents));
        put(to, new Account(payee.name(), payee.cents() + cents));
        return new Result(Outcome.OK, payer.cents() - cents);
    }

    synchronized List<Account> top(int offset, int count) {
        List<Account> all = new ArrayList<>(accounts.values());
        // Richest first; equal balances are ordered by name, ignoring case.
        all.sort(Comparator.comparingLong(Account::cents).reversed()
                .thenComparing(Account::name, String.CASE_INSENSITIVE_ORDER));
        // Offset and count must not be negative, and their sum must fit an int. An offset past the
        // end gives an empty list. The copy can be used outside the lock.
        return new ArrayList<>(all.subList(Math.min(offset, all.size()),
                Math.min(offset + count, all.size())));
    }

    /** Finds an account by name, ignoring case. */
    synchronized Optional<UUID> byName(String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        // When several accounts share a name, which one is found is not fixed.
        return accounts.entrySet().stream()
                .filter(e -> e.getValue().name().toLowerCase(Locale.ROOT).equals(wanted))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    synchronized String nameOf(UUID player) {
        Account account = accounts.get(player);
        return account == null ? null : account.name();
    }

    /**
     * Saves before updating the map, so if the save throws, the balance in memory stays as it was
     * and memory never runs ahead of the file.
     */
    private void put(UUID player, Account account) {
        backing.saveAccount(player, account);
        accounts.put(player, account);
    }

    private static String clean(String name) {
        // Stored when no usable name is given.
        return name == null || name.isBlank() ? "?" : name;
    }
}
