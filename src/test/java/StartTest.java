/*
 * Drives a first start through the language and sound questions, answering each with its second
 * row.
 */
import org.junit.Assert;
import org.junit.Test;

public class StartTest {
   @Test
   public void firstStartAsksLanguageAndSoundThenShowsMainMenuAndStoresLanguage() throws Exception {
      Host.start();
      Host.waitForMenu(-1);
      Host.press(Host.DOWN);
      Host.press(Host.FIRE);
      Host.waitForMenu(5);
      // Text 5 reading "Nein" shows the chosen language is already in use.
      Assert.assertEquals("Nein", MathUtil.text(5));
      Host.press(Host.DOWN);
      Host.press(Host.FIRE);
      Host.waitForMenu(0);
      Assert.assertFalse(SoundPlayer.isEnabled());
      Assert.assertEquals(1, Display.readRecord("lang")[0]);
   }
}
