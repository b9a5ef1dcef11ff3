import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startsThroughTheSplashToTheMainMenu() {
        assertEquals(GameEngine.MENU, Phone.engine.state);
        assertEquals(5, Phone.diva.menu.count);
    }
}
