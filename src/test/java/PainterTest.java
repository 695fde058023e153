/*
 * Checks Painter's particle pool, whose positions carry 14 fraction bits and whose count is the
 * last live index, -1 when empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PainterTest {
   @Test
   public void particlesMoveAlongTheirAngleAndAgeOut() {
      Painter p = new Painter(5, 0, 0, 0, 0, 0, false);
      assertEquals(-1, p.count);
      p.spray(1, 100, 100, 10, 0, 180, 0, 300, 0); // up, 30 px/s, 100 ms
      p.spray(1, 50, 50, 40, 0, 90, 0, 300, 0);    // right, 30 px/s, 400 ms
      assertEquals(1, p.count);
      p.step(50);
      assertEquals(1, p.count);
      assertTrue(p.ys[0] < 100 << 14);
      assertEquals(100, p.xs[0] >> 14);
      p.step(100);
      // The first one died: the second is packed into index 0.
      assertEquals(0, p.count);
      // Moving right at 30 px/s for 150 ms adds 4.5 px to x 50, and the shift floors that to 54.
      assertEquals(54, p.xs[0] >> 14);
      assertEquals(50, p.ys[0] >> 14);
      p.step(300);
      assertEquals(-1, p.count);
   }

   @Test
   public void aFullPoolDropsTheExtraParticles() {
      Painter p = new Painter(15, 0, 6, 0, 0, 10, false);
      p.burst(20, 0, 0, 40, 32, 600, 100);
      // Fifteen particles fit (last index 14), so five of the twenty are dropped.
      assertEquals(14, p.count);
   }
}
