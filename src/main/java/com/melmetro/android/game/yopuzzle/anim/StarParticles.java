/*
 * Draws a burst of star glyphs that fly outward from several points around the view centre and
 * fade in as they go. The constructor fills a fixed pool of particles once. restart gives every
 * pooled particle a new origin, direction, distance, duration and color. After that, update moves
 * each alive particle by one shared elapsed clock, and draw paints the alive ones. activeCount
 * tracks how many are still alive, and update and draw do nothing once it is zero, which is also
 * how stop ends the effect.
 */
package com.melmetro.android.game.yopuzzle.anim;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Random;

public class StarParticles {

    /**
     * Holds one star. It moves from its origin along angle for distance pixels over duration ms,
     * with alpha scaled from startAlpha.
     */
    private final class Particle {
        static final int CIRCLE = 0;
        static final int SQUARE = 1;

        public int x;
        public int y;
        public int alpha;
        public int size;
        public int shape;
        public int color;
        public String text;
        public float angle;
        public boolean alive = false;
        // Change the x/y of the particle by the distance over the duration.
        public int duration;
        public int distance;
        public int originX;
        public int originY;
        public int startAlpha;    // the start alpha to present
    }

    /**
     * These values carry no alpha byte, so draw must call setAlpha after setColor for a particle
     * to show.
     */
    private static final int[] colors = {
            0x6699ff, 0x99cc33, 0xffcc00, 0x3366cc,
            0x00cc00, 0xff9900, 0x003399, 0xff6600,
            0xff6600, 0xcc0000
    };
    private static final String[] stars = {
            "\u2605", "\u2606"
    };

    private int width = 320;
    private int height = 480;
    private Paint paint;
    private ArrayList<Particle> particles;
    private Interpolator interpolator;
    private int activeCount = 0;
    private int elapsed;
    private Random random = new Random();
    /**
     * The pool holds waves * particlesPerWave = 100 particles, built once in the constructor.
     * initParticles walks through it in order, one wave after another.
     */
    private int particlesPerWave = 20;
    private int waves = 5;
    private float scale;

    public StarParticles(int viewW, int viewH, float scale) {
        width = viewW;
        height = viewH;
        this.scale = scale;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        interpolator = Interpolators.create();

        particles = new ArrayList<Particle>();
        for (int i = 0; i < waves; ++i) {
            for (int j = 0; j < particlesPerWave; ++j) {
                particles.add(new Particle());
            }
        }
    }

    /** Restart this star-particle-animation. */
    public void restart() {
        interpolator = Interpolators.create();
        initParticles();
    }

    /** Stop this star-particle-animation. */
    public void stop() {
        // This leaves the alive flags set. The activeCount check in update and draw skips them,
        // and restart is needed to show the effect again.
        activeCount = 0;
    }

    public void draw(Canvas c) {
        if (activeCount < 1) return;
        for (int i = 0, N = particles.size(); i < N; ++i) {
            Particle p = particles.get(i);
            if (!p.alive) continue;
            // Draw about one in ten particles in white.
            if (random.nextInt(10) == 9) {
                paint.setColor(0xffffff);
            } else {
                paint.setColor(p.color);
            }
            paint.setAlpha(p.alpha);
            int x = p.x;
            int y = p.y;
            int size = p.size;
            if (p.shape == Particle.CIRCLE) {
                c.drawCircle(x, y, size, paint);
            } else if (p.shape == Particle.SQUARE){
                int halfSide = size / 2;
                c.drawRect(x - halfSide, y - halfSide,
                        x + halfSide, y + halfSide, paint);
            } else {
                paint.setTextSize(size);
                c.drawText(p.text, x, y, paint);
            }
        }
    }

    public int update(long msec) {
        if (activeCount < 1) {
            return 0;
        }
        elapsed += msec;
        for (int i = 0, N = particles.size(); i < N; ++i) {
            Particle p = particles.get(i);
            if (!p.alive) continue;
            float t = (float) elapsed / p.duration;
            float ratio = interpolator.getInterpolation(t);
            // Alpha rises twice as fast as ratio and is then clamped. With startAlpha 255, a ratio
            // of 0.25 gives round(127.5) = 128, and any ratio of 0.5 or more gives 255.
            p.alpha = Math.round(p.startAlpha * ratio * 2);
            if (p.alpha < 0) p.alpha = 0;
            else if (p.alpha > 255) p.alpha = 255;

            float d = p.distance * ratio;
            p.x = p.originX + (int) (Math.cos(p.angle) * d);
            p.y = p.originY + (int) (Math.sin(p.angle) * d);
            // Each particle lowers activeCount once, when it finishes. When the last one is done,
            // update returns 0 and draw stops painting.
            if (t > 1) {
                p.alive = false;
                --activeCount;
            }
        }
        return 1;
    }

    /** Initialize star-particle animation. */
    private void initParticles() {
        int cx = width / 2;
        int cy = height / 2;
        // With 5 waves this is 36, so each wave's start angle moves on by 36 to 71 degrees from
        // the one before.
        int angleRange = 360 / (waves * 2);
        float startAngle = (float) Math.toRadians(random.nextInt(360));
        int startCount = 0;
        for (int wave = 0; wave < waves; ++wave) {
            startAngle += (float) Math.toRadians(random.nextInt(angleRange) + angleRange);

            // Start point of the wave on an ellipse around the center.
            int startX = cx + (int) (Math.cos(startAngle) * (cx / 2));
            // The radii are half the centre offsets. For a 320x480 view, cx=160 and cy=240, so the
            // start points lie on an ellipse with radii 80 and 120.
            int startY = cy + (int) (Math.sin(startAngle) * (cy / 2));
            for (int i = 0; i < particlesPerWave; ++i) {
                Particle p = particles.get(startCount++);
                // The animation moves the star outwards from the start point.
                p.angle = (float) Math.toRadians(random.nextInt(360));
                p.originX = startX;
                p.originY = startY;
                p.alpha = 0;
                p.startAlpha = 255;
                p.duration = 1000 + random.nextInt(20) * 30;
                // Distance is about half the view width. For cx=160 it ranges from 150 to 169
                // pixels.
                p.distance = cx + random.nextInt(20) - 10;
                p.color = colors[random.nextInt(colors.length)];
                // Shape 2 matches neither CIRCLE nor SQUARE, so the star glyph branch below is
                // always taken, with a size of 20 to 23 before scaling.
                p.shape = 2;
                if (p.shape == Particle.CIRCLE) {
                    p.size = 4 + random.nextInt(4);
                } else if (p.shape == Particle.SQUARE){
                    p.size = 8 + random.nextInt(4);
                } else {
                    p.size = 20 + random.nextInt(4);
                    p.text = stars[random.nextInt(stars.length)];
                }
                // The size follows the display scale. For example, 21 * 1.5 = 31.5 rounds to 32.
                p.size = Math.round(p.size * scale);
                p.alive = true;
            }
        }
        // Every particle in the pool is now alive, and the clock is back at zero, so all waves
        // start together.
        activeCount = startCount;
        elapsed = 0;
    }
}
