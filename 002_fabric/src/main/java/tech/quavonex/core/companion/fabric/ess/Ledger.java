package tech.quavonex.core.companion.fabric.ess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The balances, kept in whole cents.
 *
 * <p>Every change is written through to the {@link Backing} this is handed, so a balance survives a
 * restart.
 *
 * <p>Every method is {@code synchronized}, so two callers can never both read the same balance and
 * both spend it.
 */
final class Ledger {

  /** One account: how you are known, and how much you have. */
  record Account(String name, long cents) {}

  /** What happened, and what the money now is, so a command can say so without reading it again. */
  record Result(Outcome outcome, long balance) {
    /**
     * True only for OK; every refusal still carries a balance, so check this before trusting the
     * money moved.
     */
    boolean ok() {
      return outcome == Outcome.OK;
    }
  }

  enum Outcome {
    OK,

    /** Moving money to, from or out of an account that was never opened. */
    NO_ACCOUNT,

    /** Asking for more than you have. */
    NOT_ENOUGH,

    /** Giving someone more money than they are allowed to have. */
    TOO_MUCH,

    /** Not a positive amount, or more than anyone is allowed. */
    BAD_AMOUNT
  }

  /** Where the accounts are remembered between runs. */
  interface Backing {
    /**
     * Called once, from the constructor. What it returns is taken as it is, without the caps that
     * writes get.
     */
    Map<UUID, Account> loadAccounts();

    /**
     * Called before the in-memory map changes. If this throws, the cached account keeps its old
     * value.
     */
    void saveAccount(UUID id, Account account);
  }

  /**
   * Guarded by this object's lock. The only writes go through put.
   */
  private final Map<UUID, Account> accounts = new HashMap<>();
  private final Backing backing;
  private final long starting;
  private final long largest;

  Ledger(Backing backing, long startingCents, long largestCents) {
    this.backing = backing;
    // A negative configured start becomes zero, so a new account never opens in debt.
    this.starting = Math.max(0, startingCents);
    // Kept between 1 and Money.LARGEST. Below Long.MAX_VALUE, so largest minus a balance can never
    // overflow.
    this.largest = Math.min(Money.LARGEST, Math.max(1, largestCents));
    // Loaded straight into the map rather than through put, so loading writes nothing back.
    accounts.putAll(backing.loadAccounts());
  }

  /** Whether this player is known. For a question, not to act on: the act has to re-check. */
  synchronized boolean has(UUID id) {
    return accounts.containsKey(id);
  }

  /** What this player has, or zero if they are unknown. */
  synchronized long balance(UUID id) {
    Account a = accounts.get(id);
    return a == null ? 0 : a.cents();
  }

  /** How many accounts there are. */
  synchronized int size() {
    return accounts.size();
  }

  /** Make sure this player exists, and keep their name current. Returns true only on the first time. */
  synchronized boolean open(UUID id, String name) {
    Account existing = accounts.get(id);
    if (existing == null) {
      put(id, new Account(clean(name), starting));
      return true;
    }
    // A null, blank or unchanged name never causes a write, so a known name is not replaced by
    // "?".
    if (name != null && !name.isBlank() && !name.equals(existing.name())) {
      put(id, new Account(clean(name), existing.cents()));
    }
    return false;
  }

  /**
   * Open an account with a given balance, if there is not one. The value is capped the same way
   * anyone's is.
   */
  synchronized boolean adopt(UUID id, String name, long cents) {
    if (accounts.containsKey(id)) {
      return false;
    }
    // Clamped into 0..largest: -5 becomes 0, and anything over largest becomes largest.
    put(id, new Account(clean(name), Math.max(0, Math.min(largest, cents))));
    return true;
  }

  /** Put money in. Deposit zero is allowed: it brings the account into being. */
  synchronized Result deposit(UUID id, String name, long cents) {
    if (cents < 0) {
      // A null id is fine here: the balance reads as zero.
      return new Result(Outcome.BAD_AMOUNT, balance(id));
    }
    // This default is only stored if the write below happens.
    Account a = accounts.getOrDefault(id, new Account(clean(name), 0));
    // Written as a subtraction so it cannot overflow. Example: largest 1000, balance 900, deposit
    // 150: 150 > 100, so TOO_MUCH.
    if (cents > largest - a.cents()) {
      return new Result(Outcome.TOO_MUCH, a.cents());
    }
    // A zero deposit writes nothing to an existing account, but does create a missing one.
    if (cents > 0 || !accounts.containsKey(id)) {
      put(id, new Account(a.name(), a.cents() + cents));
    }
    return new Result(Outcome.OK, a.cents() + cents);
  }

  /** Take money out. Withdraw zero always succeeds and changes nothing. */
  synchronized Result withdraw(UUID id, long cents) {
    Account a = accounts.get(id);
    if (cents < 0) {
      return new Result(Outcome.BAD_AMOUNT, a == null ? 0 : a.cents());
    }
    if (a == null) {
      // Zero from an unknown account counts as success and opens nothing.
      return new Result(cents == 0 ? Outcome.OK : Outcome.NO_ACCOUNT, 0);
    }
    if (cents > a.cents()) {
      return new Result(Outcome.NOT_ENOUGH, a.cents());
    }
    if (cents > 0) {
      put(id, new Account(a.name(), a.cents() - cents));
    }
    return new Result(Outcome.OK, a.cents() - cents);
  }

  /** Set a balance outright, creating the account if it is not there. */
  synchronized Result set(UUID id, String name, long cents) {
    if (cents < 0 || cents > largest) {
      return new Result(Outcome.BAD_AMOUNT, balance(id));
    }
    Account a = accounts.get(id);
    put(id, new Account(a == null ? clean(name) : a.name(), cents));
    return new Result(Outcome.OK, cents);
  }

  /**
   * Move money between two accounts, or not at all.
   *
   * <p>Both sides are checked before either is written, so if this fails nothing has moved.
   */
  synchronized Result transfer(UUID from, UUID to, long cents) {
    Account a = accounts.get(from);
    Account b = accounts.get(to);
    // Paying yourself is refused here, before any account is looked at.
    if (cents <= 0 || from.equals(to)) {
      return new Result(Outcome.BAD_AMOUNT, a == null ? 0 : a.cents());
    }
    if (a == null || b == null) {
      return new Result(Outcome.NO_ACCOUNT, a == null ? 0 : a.cents());
    }
    if (cents > a.cents()) {
      return new Result(Outcome.NOT_ENOUGH, a.cents());
    }
    if (cents > largest - b.cents()) {
      // The balance reported is always the sender's, even when the receiver is the side that
      // failed.
      return new Result(Outcome.TOO_MUCH, a.cents());
    }
    // Reached only once every check has passed, so a refusal leaves both accounts untouched.
    put(from, new Account(a.name(), a.cents() - cents));
    put(to, new Account(b.name(), b.cents() + cents));
    return new Result(Outcome.OK, a.cents() - cents);
  }

  /** Accounts from richest to poorest, one page of them. Ties fall back to name so the order is stable. */
  synchronized List<Account> top(int offset, int count) {
    List<Account> all = new ArrayList<>(accounts.values());
    all.sort(
        Comparator.comparingLong(Account::cents)
            .reversed()
            .thenComparing(Account::name, String.CASE_INSENSITIVE_ORDER));
    // An offset past the end gives an empty page. Example: five accounts, offset 4, count 10 gives
    // one account. The page is a copy, not a view of the sorted list.
    return new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + count, all.size())));
  }

  /** The player this name belonged to when last seen, matched ignoring case. */
  synchronized Optional<UUID> byName(String name) {
    // When two accounts carry the same name, HashMap order decides which one is found.
    String wanted = name.toLowerCase(Locale.ROOT);
    return accounts.entrySet().stream()
        .filter(e -> e.getValue().name().toLowerCase(Locale.ROOT).equals(wanted))
        .map(Map.Entry::getKey)
        .findFirst();
  }

  /** What a player is called, or null if there is no account. */
  synchronized String nameOf(UUID id) {
    Account a = accounts.get(id);
    return a == null ? null : a.name();
  }

  /** Write through, so the account is not something that only exists until the server stops. */
  private void put(UUID id, Account account) {
    // The save comes first, so memory never holds a value the backing failed to take.
    backing.saveAccount(id, account);
    accounts.put(id, account);
  }

  private static String clean(String name) {
    // Used whenever there is no usable name, so every stored account has a non-blank one.
    return name == null || name.isBlank() ? "?" : name;
  }
}
