/*
 * Calls MathUtil's static helpers directly: text switching by language, format filling parameters
 * where null adds nothing, sprite metrics with 0 for an unknown id, and raw resource reading,
 * where resource 22 must begin with "MThd".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {
   @Test
   public void setLanguageSwitchesTexts() {
      MathUtil.setLanguage(0);
      assertEquals("Back", MathUtil.text(2));
      MathUtil.setLanguage(1);
      assertEquals("Zurück", MathUtil.text(2));
      // The language is reset to 0 so later tests see English texts.
      MathUtil.setLanguage(0);
   }

   @Test
   public void formatFillsParamsAndSkipsNull() {
      MathUtil.setLanguage(0);
      assertEquals("Version v1.15", MathUtil.format(18, new String[]{"v1.15"}));
      assertEquals("Version ", MathUtil.format(18, new String[]{null}));
   }

   @Test
   public void spriteMetrics() {
      assertEquals(20, MathUtil.getValue(631, 3));
      assertEquals(0, MathUtil.getValue(999, 2));
   }

   @Test
   public void readsRawResource() {
      byte[] bytes = (byte[])MathUtil.read(22);
      assertTrue(new String(bytes, 0, 4).equals("MThd"));
   }
}
