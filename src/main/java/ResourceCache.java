/**
 * Particles over the 3D view. BattleRound and script command 35 set the ranges, then emit; each
 * particle flies with its velocity (pixels a second, upward negative), falls with the weight and
 * dies after its life, or after modeDuration frames without moving in mode 6.
 */
public final class ResourceCache {
    public static int velXMin;
    public static int velXMax;
    public static int velYMin;
    public static int velYMax;
    public static int offsetXMin;
    public static int offsetXMax;
    public static int offsetYMin;
    public static int offsetYMax;
    public static int color;
    public static int weight;
    public static int sizeMin;
    public static int sizeMax;
    public static int mode;
    public static int modeParam;
    public static int modeDuration;
    public static boolean additive;
    public static int count;
    private static final int MAX = 160;
    /**
     * Per particle: x and y in 8.8 pixels, velocity x and y, gravity, size, colour and additive
     * (0 or 1); the time it dies is in deaths.
     */
    private static final int[] particles = new int[MAX * 8];
    private static final long[] deaths = new long[MAX];

    private static int between(int min, int max) {
        return min + (DoomRPG.random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    /**
     * band is the target's range band, 1 nearest: farther bands are smaller and nearer the
     * horizon. A burst makes bigger pieces.
     */
    public static final void emit(int amount, int band, boolean burst) {
        // The scale is 8.8: band 1 gives 256, one to one, and band 3 gives 128. A band below 1
        // counts as 1.
        int scale = 512 / ((band < 1 ? 1 : band) + 1);
        // At band 1 the centre is 24 pixels below the horizon; at band 3 it is 12.
        int centreY = OffscreenBuffer.horizon + (24 * scale >> 8);
        // Once 160 particles are live, the rest of the amount is dropped.
        for (int i = 0; i < amount && count < MAX; ++i, ++count) {
            int p = count * 8;
            // screenWidth << 7 is half the width in 8.8 pixels.
            particles[p] = (OffscreenBuffer.screenWidth << 7) + between(offsetXMin, offsetXMax) * scale;
            particles[p + 1] = (centreY << 8) + between(offsetYMin, offsetYMax) * scale;
            particles[p + 2] = mode == 6 ? 0 : between(velXMin, velXMax) * scale >> 8;
            particles[p + 3] = mode == 6 ? 0 : between(velYMin, velYMax) * scale >> 8;
            particles[p + 4] = mode == 6 ? 0 : weight * 64;
            particles[p + 5] = between(sizeMin, sizeMax) + (burst ? 2 : 0);
            particles[p + 6] = color;
            particles[p + 7] = additive ? 1 : 0;
            // Mode 6 counts frames of about 33 ms; other particles live 600 to 900 ms.
            deaths[count] = ScreenView.now + (mode == 6 ? modeDuration * 33 : between(600, 900));
        }
    }

    /**
     * Moves the live particles on by ms milliseconds and drops the dead ones.
     */
    public static final void update(int ms) {
        for (int i = 0; i < count; ) {
            int p = i * 8;
            if (ScreenView.now >= deaths[i]) {
                --count;
                // The last particle moves into the dead slot, so order is not kept. i stays put so
                // the moved particle is checked too.
                System.arraycopy(particles, count * 8, particles, p, 8);
                deaths[i] = deaths[count];
                continue;
            }
            // Pixels a second become 8.8 pixels: 100 a second over 33 ms adds 844, about 3.3
            // pixels.
            particles[p] += particles[p + 2] * ms * 256 / 1000;
            particles[p + 1] += particles[p + 3] * ms * 256 / 1000;
            // Weight * 64 is added to the y velocity each second, pulling downward.
            particles[p + 3] += particles[p + 4] * ms / 1000;
            ++i;
        }
    }

    /**
     * Draws the particles as squares into the view's pixels.
     */
    public static final void draw(int[] pixels, int width, int height) {
        for (int i = 0; i < count; ++i) {
            int p = i * 8;
            int size = particles[p + 5];
            // The square is clipped to the view; size is in whole pixels.
            int x0 = Math.max(0, particles[p] >> 8);
            int y0 = Math.max(0, particles[p + 1] >> 8);
            int x1 = Math.min(width, (particles[p] >> 8) + size);
            int y1 = Math.min(height, (particles[p + 1] >> 8) + size);
            int c = particles[p + 6];
            for (int y = y0; y < y1; ++y) {
                for (int x = x0; x < x1; ++x) {
                    int o = y * width + x;
                    // Adding halves of both colours, with the low bit of each channel dropped so no
                    // channel carries into the next.
                    pixels[o] = particles[p + 7] != 0 ? 0xff000000 | ((pixels[o] & 0xfefefe) >> 1) + ((c & 0xfefefe) >> 1) : c;
                }
            }
        }
    }

    public static final void clear() {
        count = 0;
    }
}
