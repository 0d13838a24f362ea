// Stand-in of Vault's economy service interface; only the members QuavonexCore implements.
package net.milkbowl.vault.economy;

import java.util.List;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean isEnabled();
    String getName();
    boolean hasBankSupport();
    int fractionalDigits();
    String format(double amount);
    String currencyNamePlural();
    String currencyNameSingular();

    boolean hasAccount(OfflinePlayer player);
    boolean hasAccount(OfflinePlayer player, String world);
    boolean hasAccount(String name);
    boolean hasAccount(String name, String world);
    double getBalance(OfflinePlayer player);
    double getBalance(OfflinePlayer player, String world);
    double getBalance(String name);
    double getBalance(String name, String world);
    boolean has(OfflinePlayer player, double amount);
    boolean has(OfflinePlayer player, String world, double amount);
    boolean has(String name, double amount);
    boolean has(String name, String world, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, String world, double amount);
    EconomyResponse withdrawPlayer(String name, double amount);
    EconomyResponse withdrawPlayer(String name, String world, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, String world, double amount);
    EconomyResponse depositPlayer(String name, double amount);
    EconomyResponse depositPlayer(String name, String world, double amount);
    boolean createPlayerAccount(OfflinePlayer player);
    boolean createPlayerAccount(OfflinePlayer player, String world);
    boolean createPlayerAccount(String name);
    boolean createPlayerAccount(String name, String world);

    EconomyResponse createBank(String name, String player);
    EconomyResponse createBank(String name, OfflinePlayer player);
    EconomyResponse deleteBank(String name);
    EconomyResponse bankBalance(String name);
    EconomyResponse bankHas(String name, double amount);
    EconomyResponse bankWithdraw(String name, double amount);
    EconomyResponse bankDeposit(String name, double amount);
    EconomyResponse isBankOwner(String name, String player);
    EconomyResponse isBankOwner(String name, OfflinePlayer player);
    EconomyResponse isBankMember(String name, String player);
    EconomyResponse isBankMember(String name, OfflinePlayer player);
    List<String> getBanks();
}
