/*
 * Starts the Sleep sketch once for the whole class and checks its window, renderer, looping
 * soundtrack and the pixels of two drawn frames. It also checks the spectrum of a second sketch
 * run from a test sketch path, and the ground waves of an instance that is never started. start
 * launches a sketch and waits for it to draw, and Frames hooks into its draw calls.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jogamp.newt.Window;

import processing.core.PApplet;
import processing.opengl.PGraphics3D;

// Runs the sketch as Sleep.main does, under Xvfb with the sound card from stubs/.
// No test calls exit(): it would end the JVM that runs the tests.
public class SleepTest {

    static Sleep sketch;

    // Keeps copies of two frames as drawn, taken on the animation thread.
    public static class Frames {
        /**
         * Copy-on-write because the animation thread adds shots while the test thread polls and
         * reads them.
         */
        final List<int[]> shots = new CopyOnWriteArrayList<>();

        public void draw() {
            if (shots.size() < 2) {
                // loadPixels fills pixels from the renderer first, and clone keeps the shot from
                // changing as later frames draw.
                sketch.loadPixels();
                shots.add(sketch.pixels.clone());
            }
        }
    }

    static Sleep start(String... args) throws InterruptedException {
        Sleep s = new Sleep();
        // The sketch name goes after any options such as --sketch-path.
        PApplet.runSketch(PApplet.concat(args, new String[] { "Sleep" }), s);
        // Polls every 100 ms until three frames have run or 60 seconds have passed, then returns
        // the sketch either way.
        for (int i = 0; i < 600 && s.frameCount < 3; i++) {
            Thread.sleep(100);
        }
        return s;
    }

    @BeforeAll
    static void startSketch() throws InterruptedException {
        sketch = start();
    }

    @Test
    void startOpensA1000By1000P3DWindowThatRuns() throws InterruptedException {
        assertEquals(1000, sketch.width);
        assertEquals(1000, sketch.height);
        assertInstanceOf(PGraphics3D.class, sketch.g);
        Window window = (Window) sketch.getSurface().getNative();
        assertEquals(100, window.getX());
        assertEquals(100, window.getY());
        int before = sketch.frameCount;
        Thread.sleep(500);
        assertTrue(sketch.frameCount > before);
    }

    @Test
    void soundtrackIsLoadedAndLooping() {
        assertEquals("SleepHigh.mp3", sketch.audio.getMetaData().fileName());
        assertTrue(sketch.audio.isLooping());
        assertTrue(sketch.audio.isPlaying());
    }

    @Test
    void animationDrawsRingsAndGroundOnBlackAndMoves() throws InterruptedException {
        Frames frames = new Frames();
        sketch.registerMethod("draw", frames);
        for (int i = 0; i < 300 && frames.shots.size() < 2; i++) {
            Thread.sleep(100);
        }
        sketch.unregisterMethod("draw", frames);
        int[] first = frames.shots.get(0);
        assertEquals(0xFF000000, first[0]);
        int rings = 0, ground = 0;
        for (int i = 0; i < first.length; i++) {
            int r = first[i] >> 16 & 0xFF, g = first[i] >> 8 & 0xFF, b = first[i] & 0xFF;
            // i / width is the pixel's row, so blue-green dots count only above three units over
            // the ground line, rows below 803 when unit is 10 and the ground line is 833.
            if (i / sketch.width < sketch.groundLineY - 3 * sketch.unit && b > r + 20 && g > r + 20) rings++;
            if (r > g + 20 && g > b + 10) ground++;
        }
        assertTrue(rings > 100, "ring dots: " + rings);
        assertTrue(ground > 100, "ground dots: " + ground);
        assertFalse(Arrays.equals(first, frames.shots.get(1)));
    }

    @Test
    void spectrumPeaksInTheBandOfTheSoundtracksTone() throws InterruptedException {
        Sleep tone = start("--sketch-path=" + new File("src/test/sketch").getAbsolutePath());
        Thread.sleep(1000);
        // Copied at once so later frames can't change the sums being checked.
        float[] sum = tone.sum.clone();
        // Stops this second sketch without exit.
        tone.noLoop();
        tone.audio.close();
        int peak = 0;
        for (int i = 0; i < sum.length; i++) {
            if (sum[i] > sum[peak]) peak = i;
        }
        assertEquals(256, tone.fft.avgSize());
        assertEquals(5, peak, Arrays.toString(sum));
        assertTrue(sum[peak] > 10 * sum[50]);
    }

    @Test
    void groundWavesStayInTheirBandAQuarterTurnApart() {
        Sleep s = new Sleep();
        s.unit = 10;
        s.groundLineY = 833;
        float amplitude = s.unit * 1.25f, middle = s.groundLineY - amplitude;
        for (s.frameCount = 0; s.frameCount < 200; s.frameCount += 7) {
            for (float x = 0; x <= 1000; x += 3) {
                float y = s.getGroundY(x) - middle, y2 = s.getGroundY2(x) - middle;
                // With unit 10 the amplitude is 12.5, so y² + y2² must stay at 156.25 for every
                // sampled x and frame, as a sine and cosine pair would.
                assertEquals(amplitude * amplitude, y * y + y2 * y2, 0.01f);
            }
        }
    }
}
