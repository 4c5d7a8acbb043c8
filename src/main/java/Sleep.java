/*
 * Plays a looping audio file and animates a night scene of dots: nested arcs above a wavy ground.
 * Each frame, `draw` runs an FFT on the current audio buffer, keeps a smoothed per-band level in
 * `sum`, clears the canvas and calls `drawAll`. `drawAll` sets the sphere size, fills the static
 * radius table once, then draws rings of growing radius together with the ground dots. Both the
 * ring and ground positions come from `getGroundY` and `getGroundY2`, which move with
 * `frameCount`, so the scene drifts even with no sound.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import processing.core.PApplet;
import processing.core.PVector;

public class Sleep extends PApplet {
    
    int canvasWidth  = 2048;
    int canvasHeight = 1080;
    
    String audioFileName = "ThetaAlpha.mp3";
    
    float fps             = 30;
    /**
     * Weight for the exponential moving average in `draw`: each frame `sum` moves a quarter of the
     * way toward the new band level.
     */
    float smoothingFactor = 0.25f;
    
    AudioPlayer audio;
    FFT         fft;
    Minim       minim;
    
    int           bands                        = 256;
    float[]       spectrum                     = new float[bands];
    float[] sum                          = new float[bands];
    float         unit;
    int           groundLineY;
    int           sphereRadius;

    float       spherePrevX, spherePrevY;
    int yOffset;

    boolean initialStatic = true;
    float[] extendingSphereLinesRadius;
    PVector center;
    float extraX;
    float extraY;
    public void setup() {
        surface.setLocation(100, 100);
        background(0);
        frameRate(fps);
        noStroke();
        // `height / 100` is integer division before widening, so a 1000-pixel canvas gives `unit`
        // = 10 and a stroke weight of about 0.98.
        unit = height / 100;
        strokeWeight(unit / 10.24f);
        groundLineY = height * 5 / 6;
        
        minim = new Minim(this);
        audio = minim.loadFile("SleepHigh.mp3", 2048);
        audio.loop();
        
        // Initialize the FFT with the audio buffer size and sample rate
        fft = new FFT(audio.bufferSize(), audio.sampleRate());
        // Groups the spectrum into 256 linear averages, which matches the length of `spectrum` and
        // `sum`.
        fft.linAverages(bands);
        
    }
    
    public void drawStatic() {
        if (initialStatic) {
            // Holds indices up to 240. With `unit` 10, slots 10, 20, …, 240 get random radii
            // between `sphereRadius` and `sphereRadius * unit` (150 to 1500). `sphereRadius` must
            // already be set, which `drawAll` does before calling here.
            this.extendingSphereLinesRadius = new float[241];
            for (int angle = (int) unit; angle <= 240; angle += (int) unit) {
                extendingSphereLinesRadius[angle] = map(random(1), 0, 1, sphereRadius, sphereRadius * unit);
            }
            initialStatic = false;
        }
    }
    
    public void drawAll(float[] sum) {
        sphereRadius = 15 * round(unit);
        spherePrevX  = 0;
        spherePrevY = 0;
        yOffset = round(sin(radians(150)) * sphereRadius);
        
        drawStatic();
        
        float x = 0;
        float y = 0;
        float surroundingRadius;
        float surrYOffset;
        int   surrCount      = 1;
        boolean direction = false;
        
        // Each pass draws one ring larger than the last. The loop ends once the last point of a
        // ring lands outside the band from -width/2 to 1.5·width.
        while (x < width*1.5f && x > 0 - width/2) {
            
            // Uses integer arithmetic before widening: `sphereRadius` 150 gives 150 +
            // 75·surrCount. For the first ring the range is 225 to about 253.
            float surrRadMin = sphereRadius + sphereRadius * 1 / 2 * surrCount;
            float surrRadMax = surrRadMin + surrRadMin * 1 / 8.f;
            float addon = frameCount*1.5f;
            if (direction) {
                addon *= 1.5f;
            }
            for (float angle = 0; angle <= 240; angle += unit / 10) {

                surroundingRadius = map(sin(radians(angle*7 + addon)), -1, 1, surrRadMin, surrRadMax);
                // sin(150°) is 0.5, so this offset equals half the radius. At angle 0 (150°) and
                // angle 240 (390°) the point sits exactly on the ground curve.
                surrYOffset = (sin(radians(150)) * surroundingRadius);

                x = round(this.center.x + cos(radians(angle + 150)) * surroundingRadius);
                y = round(getGroundY(x) + sin(radians(angle + 150)) * surroundingRadius - surrYOffset);
                
                noStroke();
                
                fill(map(surroundingRadius, surrRadMin, surrRadMax, 100, 255));
    
                // The angle steps by `unit / 10` (1 when `unit` is 10), so the colours alternate
                // from dot to dot.
                if (angle%2 == 0) {
                  fill(0xFF95D1CC, 200);
                  circle(x, y, 3 * unit / 10.24f);
                } else {
                  fill(0xFFDFF6FF, 200);
                  circle(x, y, 3 * unit / 10.24f);
                }
                
            }
              direction = !direction;
            surrCount++;
            
            for (int groundX = 0; groundX <= width; groundX += 3) {
                float groundY = getGroundY(groundX);
                
                noStroke();
                
                if (groundX %2 == 0) {
                    fill(0xFFFFFFFF, 200);
                    circle(groundX, groundY, 1.8f * unit / 10.24f);
                } else {
                    fill(0xFF00FFFF, 200);
                    circle(groundX, groundY + 50, 1.8f * unit / 10.24f);
                }
                
                // GROUND Y 2
                groundY = getGroundY2(groundX);
                fill(0xFF2E4C6D, 200);
                circle(groundX, groundY + 50, 1.8f * unit / 10.24f);
                
                groundY = getGroundY2(groundX);
                fill(0xFFDADDFC, 200);
                circle(groundX, groundY + 10, 1.8f * unit / 10.24f);
                
                fill(0xFFFC997C, 200);
                circle(groundX, groundY + 100, 1.8f * unit / 10.24f);
            }
        }
    }
    
    public float getGroundY(float groundX) {
        // With `unit` 10, x = 100 gives 112.64°. The phase advances 2° per frame, and the curve
        // swings between groundLineY − 2.5·unit and groundLineY.
        float angle = 1.1f * groundX / unit * 10.24f;
        float groundY = sin(radians(angle + (frameCount*2))) * unit * 1.25f + groundLineY - unit * 1.25f;
        return groundY;
    }
    
    public float getGroundY2(float groundX) {
        float angle = 1.1f * groundX / unit * 10.24f;
        // Uses cosine instead of sine, so this wave runs a quarter period out of step with
        // `getGroundY`.
        float groundY = cos(radians(angle + (frameCount*2))) * unit * 1.25f + groundLineY - unit * 1.25f;
        return groundY;
    }
    
    public void draw() {
        
        this.center = new PVector(width / 2, height * 3 / 4);
        
        // Compute FFT for the current buffer
        fft.forward(audio.mix);
        spectrum = new float[bands]; // Fresh spectrum array each frame
        for (int i = 0; i < fft.avgSize(); i++) {
            spectrum[i] = fft.getAvg(i) / 2; // Half of the band average
            // Example: with `sum` at 0 and a band level of 4, `sum` becomes 1.
            sum[i] += (abs(spectrum[i]) - sum[i]) * smoothingFactor;
        }
        
        fill(0);
        noStroke();
        // Paints over the whole canvas each frame, so nothing from earlier frames remains.
        rect(0, 0, width, height);
        
        noFill();
        
        drawAll(sum);
        
    }

    public void settings() {
        size(1000, 1000, P3D);
    }
    
    static public void main(String[] passedArgs) {
        // `PApplet.main` starts the sketch by class name and appends any command-line arguments.
        String[] appletArgs = new String[] { "Sleep" };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
    
}
