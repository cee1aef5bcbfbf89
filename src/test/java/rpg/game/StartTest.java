package rpg.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoPagesLeadToTheMainMenu() {
        MainMenu menu = Player.toMainMenu();
        assertEquals(2, Player.canvas.currentState);
        assertEquals(MainMenu.STATE_MAIN_MENU, menu.state);
    }
}
