// Stand-in of the GrimAC anticheat's API, written from the companions' calls only.
package ac.grim.grimac.api;

public interface AbstractCheck {
    String getCheckName();
}
