// Stand-in of the GrimAC anticheat's API (ac.grim.grimac.api.AbstractCheck), written from QuavonexCore's calls only.
package ac.grim.grimac.api;

public interface AbstractCheck {
    String getCheckName();
}
