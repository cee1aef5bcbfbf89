/*
 * Declares an entry hook, an active flag and a byte-returning per-tick update.
 */
package rpg.game;

public interface MenuHandler {
    void onEnter();

    void setActive(boolean active);

    byte update();
}
