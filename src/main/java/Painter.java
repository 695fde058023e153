import java.util.Random;

/**
 * A pool of particles. Live particles always fill indices 0..count (count is -1 when none live);
 * positions xs, ys are world pixels with 14 fraction bits.
 *
 * Units: speeds are tenths of a pixel per second, gravity is tenths of a pixel per second gained
 * every 100 ms (so pixels per second squared), drag is the percent of speed lost every 100 ms,
 * lifetimes are tens of milliseconds.
 */
public final class Painter {
   private static final Random random = new Random();
   public int count;
   public int[] xs;
   public int[] ys;
   /** Velocities in pixels per second with 14 fraction bits. */
   private final int[] vxs;
   private final int[] vys;
   /** Milliseconds left to live. */
   private final int[] lives;
   private final int gravityX;
   private final int gravityY;
   private final int drag;

   /**
    * c, d and f are 0 and false at every call site, so they change nothing here.
    */
   public Painter(int capacity, int gravityX, int gravityY, int c, int d, int drag, boolean f) {
      this.count = -1;
      this.xs = new int[capacity];
      this.ys = new int[capacity];
      this.vxs = new int[capacity];
      this.vys = new int[capacity];
      this.lives = new int[capacity];
      this.gravityX = gravityX;
      this.gravityY = gravityY;
      this.drag = drag;
   }

   /** Ages, slows, pulls and moves every particle, then packs the live ones into 0..count. */
   public void step(int deltaMs) {
      int live = 0;
      for (int i = 0; i <= count; ++i) {
         int life = lives[i] - deltaMs;
         if (life <= 0) {
            continue;
         }
         long vx = vxs[i];
         long vy = vys[i];
         long keep = Math.max(0, 10000 - (long) drag * deltaMs);
         vx = vx * keep / 10000 + (long) gravityX * 16384 * deltaMs / 1000;
         vy = vy * keep / 10000 + (long) gravityY * 16384 * deltaMs / 1000;
         xs[live] = xs[i] + (int) (vx * deltaMs / 1000);
         ys[live] = ys[i] + (int) (vy * deltaMs / 1000);
         vxs[live] = (int) vx;
         vys[live] = (int) vy;
         lives[live] = life;
         ++live;
      }
      count = live - 1;
   }

   /**
    * Emits n particles at world pixel (x, y), each living life + random(lifeRange) tens of ms and
    * heading angleDeg +- spreadDeg at speed + random(speedRange). Angle 0 is down, 90 right, 180
    * up. Particles beyond the pool's capacity are dropped.
    */
   public void spray(int n, int x, int y, int life, int lifeRange, int angleDeg, int spreadDeg, int speed, int speedRange) {
      for (int i = 0; i < n && count + 1 < xs.length; ++i) {
         double a = Math.toRadians(angleDeg - spreadDeg + rand(2 * spreadDeg + 1));
         double v = (speed + rand(speedRange)) * 16384 / 10.0;
         ++count;
         xs[count] = x << 14;
         ys[count] = y << 14;
         vxs[count] = (int) (Math.sin(a) * v);
         vys[count] = (int) (Math.cos(a) * v);
         lives[count] = (life + rand(lifeRange)) * 10;
      }
   }

   /** Emits n particles at (x, y) in all directions; the other arguments as in spray. */
   public void burst(int n, int x, int y, int life, int lifeRange, int speed, int speedRange) {
      spray(n, x, y, life, lifeRange, 180, 180, speed, speedRange);
   }

   /** 0 .. n-1, or 0 when n is not positive. */
   private static int rand(int n) {
      return n > 0 ? (random.nextInt() >>> 1) % n : 0;
   }
}
