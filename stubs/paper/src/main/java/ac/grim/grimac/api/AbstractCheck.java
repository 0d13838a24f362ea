// Stand-in of the GrimAC API, as QuavonexCore reaches it by reflection.
package ac.grim.grimac.api;

public interface AbstractCheck {
    String getCheckName();
}
