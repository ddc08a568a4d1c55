/*
 * Moves puzzle pieces in straight lines from a start point to a target point over a fixed time,
 * with one Movement per piece. Each public animate method clears the list, builds movements from
 * the callbacks of PieceLayout or from the pieces' own cells, and then calls reset to start the
 * shared clock. After that, update is called once per frame with the elapsed milliseconds. It
 * places every active piece along its line until its time runs out, and isFinished reports when
 * none are left.
 */
package com.melmetro.android.game.yopuzzle.anim;

import android.graphics.Rect;
import android.view.animation.Interpolator;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.util.Geometry;

import java.util.ArrayList;
import java.util.Random;

public class PieceAnimator {

    /**
     * Holds the motion of one piece. distance and angle (in radians) describe the line from the
     * start point, and the end point is used to snap the piece into place when the motion
     * finishes.
     */
    private final class Movement {
        Piece piece;
        float startX;
        float startY;
        float endX;
        float endY;
        public int distance;
        public float angle;
        boolean active = false;
        int duration;
        boolean turn; // turns the piece into its rotation instead of moving it
    }

    /**
     * Counts the movements that are still active, so update can stop early without scanning the
     * list once this reaches zero.
     */
    private int remaining;
    private ArrayList<Movement> movements;
    /**
     * One clock shared by all movements since reset. Each movement's progress is this value
     * divided by its own duration.
     */
    private long elapsed;
    private Interpolator interpolator;
    private Random random = new Random();

    /**
     * Update the piece animation.
     * @param msec the elapsed msec since last update.
     * @return 0 if no animation was running. 1 otherwise.
     */
    public int update(long msec) {
        if (remaining < 1) return 0;
        elapsed += msec;
        for (int i = 0, N = movements.size(); i < N; ++i) {
            Movement m = movements.get(i);
            if (!m.active) continue;
            Piece piece = m.piece;
            // t passes 1 once the duration is over, and the finish branch below relies on that.
            float t = (float) elapsed / m.duration;
            float ratio = interpolator.getInterpolation(t);
            // d is the distance travelled along the angle.
            float d = m.distance * ratio;
            float x = m.startX + d * (float) Math.cos(m.angle);
            float y = m.startY + d * (float) Math.sin(m.angle);
            piece.setPosition(x, y);
            // The drawn angle trails the target rotation by 90 * (1 - ratio). At ratio 0 it is
            // rotation - 90, at 0.5 it is rotation - 45, and it reaches rotation at 1. The min
            // keeps it from turning past the target.
            if (m.turn) piece.setAngle(piece.rotation - 90 * (1 - Math.min(ratio, 1f)));
            if (t > 1) {
                // Snapping to the stored end point and angle makes the piece finish exactly on
                // target, whatever ratio the last frame gave.
                piece.setPosition(m.endX, m.endY);
                if (m.turn) piece.setAngle(piece.rotation);
                m.active = false;
                --remaining;
            }
        }
        return 1;
    }

    public boolean isFinished() {
        return  (remaining < 1);
    }

    /**
     * This must run after the movements are added, because remaining is taken from the list size.
     */
    private void reset() {
        elapsed = 0;
        interpolator = Interpolators.create();
        remaining = movements.size();
    }

    private void addMovement(Piece p, float startX, float startY,
            float endX, float endY) {
        Movement m = new Movement();
        movements.add(m);
        m.distance = Geometry.distance(startX, startY, endX, endY);
        m.angle = (float) Math.toRadians(Geometry.angle(startX, startY, endX, endY));
        m.active = true;
        m.piece = p;
        // Gives a duration of 1000 to 1475 ms in steps of 25, so pieces arrive at slightly
        // different times.
        m.duration = 1000 + random.nextInt(20) * 25;
        m.startX = startX;
        m.startY = startY;
        m.endX = endX;
        m.endY = endY;
    }

    public PieceAnimator() {
        movements = new ArrayList<Movement>();
    }

    // Animate the movement.
    public void animateMove(ArrayList<Piece> ps, int rows, int columns,
            Rect region) {
        movements.clear();
        PieceLayout.shuffleSplit(ps, rows, columns, region, new PieceLayout.Placer() {
            @Override public void place(Piece p, int x, int y) {
                // Each piece starts from its current position. Only pieces that shuffleSplit
                // places (active, state 0) get a movement.
                addMovement(p, p.x, p.y, x, y);
            }
        });
        reset();
    }

    // Animate each piece from where it is to its cell.
    public void animate(ArrayList<Piece> ps, int ms) {
        movements.clear();
        for (int i = 0, N = ps.size(); i < N; ++i) {
            Piece p = ps.get(i);
            float x = p.x;
            float y = p.y;
            // layout moves the piece to its cell, so p.x and p.y now hold the target. setPosition
            // then puts it back at its saved spot. Index i matches this piece's movement because
            // the list was cleared and gets one entry per piece.
            p.layout(p.originX, p.originY);
            addMovement(p, x, y, p.x, p.y);
            movements.get(i).duration = ms;
            p.setPosition(x, y);
        }
        reset();
    }

    // Animate the last quarter turn of a piece that was just rotated.
    public void animate(Piece p, int ms) {
        movements.clear();
        // The start and end are the same, so only the quarter turn in update changes the piece.
        addMovement(p, p.x, p.y, p.x, p.y);
        movements.get(0).duration = ms;
        movements.get(0).turn = true;
        reset();
    }

    // Animate the fly-in animation.
    public void animateFlyIn(ArrayList<Piece> ps, int rows, int columns,
                final Rect region) {
        movements.clear();
        final int w = region.width();
        final int h = region.height();
        PieceLayout.placeAll(ps, rows, columns, region, new PieceLayout.Placer() {
            @Override public void place(Piece p, int x, int y) {
                // The start point sits just outside one edge of the region's size: left or right
                // with a random y, or, on a second coin flip, top or bottom with a random x.
                float startX = random.nextBoolean() ? -p.width : w;
                float startY = random.nextInt(h);
                if (random.nextBoolean()) {
                    startX = random.nextInt(w);
                    startY = random.nextBoolean() ? -p.height : h;
                }
                addMovement(p, startX, startY, x, y);
                // placeAll reports each piece's own position as the target, so the piece flies in
                // from off screen back to where it already was.
                p.setPosition(startX, startY);
            }
        });
        reset();
    }

    // Animate the movement.
    public void animateFlyInSplit(ArrayList<Piece> ps, int rows, int columns,
            final Rect region) {
        movements.clear();
        final int w = region.width();
        final int h = region.height();
        PieceLayout.shuffleSplit(ps, rows, columns, region, new PieceLayout.Placer() {
            @Override public void place(Piece p, int x, int y) {
                // Uses the same off-screen start choice as the fly-in, but the target comes from
                // the shuffled left/right or top/bottom split.
                float startX = random.nextBoolean() ? -p.width : w;
                float startY = random.nextInt(h);
                if (random.nextBoolean()) {
                    startX = random.nextInt(w);
                    startY = random.nextBoolean() ? -p.height : h;
                }
                addMovement(p, startX, startY, x, y);
                p.setPosition(startX, startY);
            }
        });
        reset();
    }
}
