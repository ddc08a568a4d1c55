package com.melmetro.android.game.yopuzzle.anim;

import android.graphics.Rect;

import com.melmetro.android.game.yopuzzle.Piece;

import java.util.ArrayList;
import java.util.Random;

/** Package-private helper class for laying out puzzle pieces. */
class PieceLayout {

    /** A callback used to notify where the piece is placed. */
    interface Placer {

        /**
         * Callback used to notify where the piece is placed.
         * @param p the placed piece.
         * @param placeX the x coordinate that the piece is placed.
         * @param placeY the y coordinate that the piece is placed.
         */
        void place(Piece p, int placeX, int placeY);
    }

    // Layout the pieces into evenly spaced rows within an area.
    private static void layoutRows(ArrayList<Piece> ps, int rows,
            Rect region, Placer placer) {
        // Called with a non-empty list, rows is clamped to N below, so both divisions by rows and
        // columns have nonzero divisors.
        int N = ps.size();
        if (N < 1) return;
        // Here rows is the number of pieces per line along x. With fewer pieces than that, one
        // line holds them all.
        if (N < rows) rows = N;
        int areaWidth = region.width();
        int areaHeight = region.height();
        // Ceiling division gives the number of lines. For example, N = 7 and rows = 3 give 3
        // lines, the last holding one piece.
        int columns = N / rows;
        if ((N % rows) != 0) columns += 1;
        int cellWidth = areaWidth / rows;
        int cellHeight = areaHeight / columns;
        // Start half a cell in so each piece lands at the center of its cell.
        int startX = region.left + cellWidth / 2;
        int startY = region.top + cellHeight / 2;
        int x = startX;
        int y = startY;
        int c = 0;
        for (int i = 0; i < N; ++i) {
            Piece p = ps.get(i);
            // Skipped pieces do not advance the cursor, so placed pieces stay packed, but they
            // still count in the cell size computed above.
            if (p.state != 0 || !p.active) continue;
            placer.place(p, x, y);
            x += cellWidth;
            // Wrap to the next line after rows pieces.
            if (++c == rows) {
                x = startX;
                y += cellHeight;
                c = 0;
            }
        }
    }

    // Layout the pieces into evenly spaced columns within an area.
    private static void layoutColumns(ArrayList<Piece> ps, int columns,
            Rect region, Placer placer) {
        int N = ps.size();
        if (N < 1) return;
        // Mirror of layoutRows: columns is the number of pieces per line along y, and rows is the
        // ceiling count of lines.
        if (N < columns) columns = N;
        int areaWidth = region.width();
        int areaHeight = region.height();
        int rows = N / columns;
        if ((N % columns) != 0) rows += 1;
        int cellWidth = areaWidth / rows;
        int cellHeight = areaHeight / columns;
        int startY = region.top + cellHeight / 2;
        int startX = region.left + cellWidth / 2;
        int x = startX;
        int y = startY;
        int c = 0;
        for (int i = 0; i < N; ++i) {
            Piece p = ps.get(i);
            if (p.state != 0 || !p.active) continue;
            placer.place(p, x, y);
            y += cellHeight;
            // Wrap to the next line along x after columns pieces.
            if (++c == columns) {
                y = startY;
                x += cellWidth;
                c = 0;
            }
        }
    }

    // Place the pieces at their own positions.
    static void placeAll(ArrayList<Piece> ps, int rows, int columns,
            Rect region, Placer placer) {
        // Reports each piece at its own current position, or only visits the pieces when placer is
        // null.
        for (int i = 0, N = ps.size(); i < N; ++i) {
            Piece p = ps.get(i);
            if (placer != null) placer.place(p, (int) p.x, (int) p.y);
        }
    }

    // Layout the pieces into evenly spaced rows or columns within an area.
    static void shuffleSplit(ArrayList<Piece> ps, int rows, int columns,
                Rect region, Placer placer) {
        // Returning before the shuffle leaves the list order untouched when there is no one to
        // notify.
        if (placer == null) return;

        int areaWidth = region.width();
        int areaHeight = region.height();

        // Shuffle the pieces.
        Random r = new Random();
        int N = ps.size();
        // Swaps each slot with a random slot of the whole list, reordering the caller's list in
        // place.
        for (int i = 0; i < N; ++i) {
            Piece p = ps.get(i);
            int randomIndex = r.nextInt(N);
            if (i == randomIndex) continue;
            ps.set(i, ps.get(randomIndex));
            ps.set(randomIndex, p);
        }

        // Split the pieces into parts and put them at two sides of view.
        Rect leftRect = null;
        Rect rightRect = null;
        Rect centerRect = null;
        ArrayList<Piece> left = new ArrayList<Piece>();
        ArrayList<Piece> right = new ArrayList<Piece>();
        ArrayList<Piece> center = new ArrayList<Piece>();
        int spreadLeft = 0;
        // Only enabled pieces with state 0 are placed. Alternating by the side count keeps the two
        // sides within one piece of each other.
        for (int i = 0, N2 = ps.size(); i < N2; ++i) {
            Piece p = ps.get(i);
            if (!p.active || p.state != 0) continue;
            if (p.keepCentered()) {
                // Keep these pieces in the center.
                center.add(p);
                continue;
            }
            if ((spreadLeft % 2) == 0) {
                left.add(p);
            } else {
                right.add(p);
            }
            ++spreadLeft;
        }
        // If every eligible piece keeps centered, they are spread to the sides instead and the
        // center stays empty.
        if (spreadLeft == 0) {
            // No side pieces. Spread the center pieces to the sides.
            for (int i = 0, N2 = center.size(); i < N2; ++i) {
                Piece p = center.get(i);
                if ((i % 2) == 0) {
                    left.add(p);
                } else {
                    right.add(p);
                }
            }
            center.clear();
        }
        int w;
        int h;
        // Each side strip takes 30% of the longer dimension. For example, a width of 800 gives
        // sideW = 240 and a center of 320.
        if (areaWidth > areaHeight) {
            // Landscape screen - keep its center and split at left-right sides.
            int sideW = (int) (areaWidth * 0.3f);
            w = areaWidth - 2 * sideW;
            leftRect = new Rect(region.left, region.top,
                    region.left + sideW, region.bottom);
            rightRect = new Rect(region.left + sideW + w, region.top,
                    region.right, region.bottom);
            centerRect = new Rect(region.left + sideW, region.top,
                    region.left + sideW + w, region.bottom);
            layoutColumns(left, columns, leftRect, placer);
            layoutColumns(right, columns, rightRect, placer);
            layoutColumns(center, columns, centerRect, placer);
        } else {
            // Portrait screen - keep its center and split at top-bottom sides.
            int sideH = (int) (areaHeight * 0.3f);
            h = areaHeight - 2 * sideH;
            leftRect = new Rect(region.left, region.top,
                    region.right, region.top + sideH);
            rightRect = new Rect(region.left, region.top + sideH + h,
                    region.right, region.bottom);
            centerRect = new Rect(region.left, region.top + sideH,
                    region.right, region.top + sideH + h);
            layoutRows(left, rows, leftRect, placer);
            layoutRows(right, rows, rightRect, placer);
            layoutRows(center, rows, centerRect, placer);
        }
    }
}
