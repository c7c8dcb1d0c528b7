/*
 * Parses SVG path data with a cursor over the string and builds a Path as it goes. parse reads a
 * command letter or reuses the last one, makes relative coordinates absolute from the current
 * point, and keeps the sub-path start and last control point for Z, S and T. number and flag
 * advance the shared cursor; each public call uses a fresh parser. arcTo turns arcs into cubic
 * Bezier pieces.
 */
package at.quatevo.android.utils;

import android.graphics.Path;

/**
 * Turns SVG path data ("M10,10 L20,20 Z") into a {@link Path}. Knows the commands M L H V C S Q
 * T A Z, absolute (upper case) and relative (lower case).
 */
public class PathParser {
    /**
     * Text and read position, shared by parse, number, flag and skipSeparators.
     */
    private String mData;
    private int mPos;

    protected PathParser() {
    }

    public static Path createPathFromPathData(String pathData) {
        return new PathParser().parse(pathData);
    }

    private Path parse(String data) {
        mData = data;
        mPos = 0;
        Path path = new Path();
        float x = 0, y = 0;            // current point
        float startX = 0, startY = 0;  // start of the current sub-path
        float ctrlX = 0, ctrlY = 0;    // last control point, for S and T
        // Command of the previous segment, which decides whether S and T mirror the last control
        // point.
        char prev = ' ';
        char cmd = ' ';

        while (true) {
            skipSeparators();
            if (mPos >= mData.length()) {
                break;
            }
            char c = mData.charAt(mPos);
            // Letters other than e/E start a new command; anything else repeats the last command
            // with more numbers, e.g. "L1,2 3,4" draws two lines.
            if (Character.isLetter(c) && c != 'e' && c != 'E') {
                cmd = c;
                mPos++;
            } else if (cmd == 'M') {
                // numbers after a moveto are implicit linetos
                cmd = 'L';
            } else if (cmd == 'm') {
                cmd = 'l';
            }
            // Lower case adds the current point, e.g. at (10,10) "l5,0" goes to (15,10).
            boolean rel = Character.isLowerCase(cmd);
            float ox = rel ? x : 0, oy = rel ? y : 0;

            switch (Character.toUpperCase(cmd)) {
                case 'M':
                    x = ox + number();
                    y = oy + number();
                    path.moveTo(x, y);
                    // Remembered so Z can return the current point here.
                    startX = x;
                    startY = y;
                    break;
                case 'L':
                    x = ox + number();
                    y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + number();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + number(), y1 = oy + number();
                    // The second control point is kept for a following S.
                    ctrlX = ox + number();
                    ctrlY = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'S': {
                    // Only after a C or S is the last control point mirrored about the current
                    // point; otherwise the current point is the first control point. E.g. at
                    // (10,10) with control (8,6), the mirror is (12,14).
                    boolean after = "CcSs".indexOf(prev) >= 0;
                    float x1 = after ? 2 * x - ctrlX : x, y1 = after ? 2 * y - ctrlY : y;
                    ctrlX = ox + number();
                    ctrlY = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'Q':
                    ctrlX = ox + number();
                    ctrlY = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                case 'T': {
                    boolean after = "QqTt".indexOf(prev) >= 0;
                    // T stores its derived control point, so a following T mirrors it again.
                    ctrlX = after ? 2 * x - ctrlX : x;
                    ctrlY = after ? 2 * y - ctrlY : y;
                    x = ox + number();
                    y = oy + number();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                }
                case 'A': {
                    // Radii and rotation never take the relative offset; only the end point does.
                    float rx = number(), ry = number(), rotation = number();
                    boolean largeArc = flag(), sweep = flag();
                    float ex = ox + number(), ey = oy + number();
                    arcTo(path, x, y, ex, ey, rx, ry, rotation, largeArc, sweep);
                    x = ex;
                    y = ey;
                    break;
                }
                case 'Z':
                    // Z moves the current point back to the sub-path start, e.g. "M10,10 L20,10 Z"
                    // ends at (10,10).
                    path.close();
                    x = startX;
                    y = startY;
                    break;
                default:
                    // Data that opens with a number leaves cmd as a space, which lands here.
                    throw new IllegalArgumentException("Unknown path command " + cmd + " in " + data);
            }
            prev = cmd;
        }
        return path;
    }

    private void skipSeparators() {
        while (mPos < mData.length()) {
            char c = mData.charAt(mPos);
            // Spaces, commas, tabs and line breaks all separate tokens.
            if (c != ' ' && c != ',' && c != '\t' && c != '\n' && c != '\r') {
                break;
            }
            mPos++;
        }
    }

    /**
     * Reads one number; "1.5.5" is two numbers and "1-2" too.
     */
    private float number() {
        skipSeparators();
        int start = mPos;
        boolean dot = false, exp = false;
        while (mPos < mData.length()) {
            char c = mData.charAt(mPos);
            // A sign after the first character ends the number unless it follows an exponent:
            // "1-2" is 1 then -2, "1e-2" is one number.
            if ((c == '-' || c == '+') && mPos > start && !(exp && (mData.charAt(mPos - 1) == 'e' || mData.charAt(mPos - 1) == 'E'))) {
                break;
            } else if (c == '.') {
                // A second dot, or a dot after e, starts the next number: "1.5.5" is 1.5 then .5.
                if (dot || exp) {
                    break;
                }
                dot = true;
            } else if (c == 'e' || c == 'E') {
                exp = true;
            } else if (!Character.isDigit(c) && c != '-' && c != '+') {
                break;
            }
            mPos++;
        }
        // Nothing read, e.g. a letter where a number belongs, is an error.
        if (start == mPos) {
            throw new IllegalArgumentException("Number expected at " + start + " in " + mData);
        }
        return Float.parseFloat(mData.substring(start, mPos));
    }

    /**
     * Arc flags are single digits and may be written without separators ("a1,1 0 01 5,5").
     */
    private boolean flag() {
        skipSeparators();
        // Reads exactly one character, so "01" gives false then true.
        return mData.charAt(mPos++) == '1';
    }

    /**
     * Draws an SVG elliptical arc (endpoint form) by turning it into centre form.
     */
    private static void arcTo(Path path, float x0, float y0, float x1, float y1, float rx, float ry,
                              float rotation, boolean largeArc, boolean sweep) {
        // Equal end points draw nothing.
        if (x0 == x1 && y0 == y1) {
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        // A zero radius draws a straight line to the end point.
        if (rx == 0 || ry == 0) {
            path.lineTo(x1, y1);
            return;
        }
        double phi = Math.toRadians(rotation);
        double cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = (x0 - x1) / 2.0, dy = (y0 - y1) / 2.0;
        // The half-chord, rotated by minus the rotation into the ellipse's own axes.
        double x0p = cos * dx + sin * dy;
        double y0p = -sin * dx + cos * dy;

        // scale radii up when they are too small to reach the end point
        double lambda = (x0p * x0p) / (rx * rx) + (y0p * y0p) / (ry * ry);
        // E.g. from (0,0) to (10,0) with rx = ry = 1, lambda is 25, so both radii become 5.
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        double num = rx * rx * ry * ry - rx * rx * y0p * y0p - ry * ry * x0p * x0p;
        double den = rx * rx * y0p * y0p + ry * ry * x0p * x0p;
        // max(0, ...) keeps rounding from giving NaN once radii were just scaled; the sign picks
        // one of the two possible centres from largeArc and sweep.
        double coef = Math.sqrt(Math.max(0, num / den)) * (largeArc == sweep ? -1 : 1);
        double cxp = coef * rx * y0p / ry;
        double cyp = -coef * ry * x0p / rx;

        double cx = cos * cxp - sin * cyp + (x0 + x1) / 2.0;
        double cy = sin * cxp + cos * cyp + (y0 + y1) / 2.0;

        // Angles are taken on the unit circle after dividing by the radii.
        double start = Math.atan2((y0p - cyp) / ry, (x0p - cxp) / rx);
        double end = Math.atan2((-y0p - cyp) / ry, (-x0p - cxp) / rx);
        double sweepAngle = end - start;
        // Brings the sweep's sign in line with the sweep flag.
        if (sweep && sweepAngle < 0) {
            sweepAngle += 2 * Math.PI;
        } else if (!sweep && sweepAngle > 0) {
            sweepAngle -= 2 * Math.PI;
        }

        // cubic Bezier pieces of at most 90 degrees each
        int segments = (int) Math.ceil(Math.abs(sweepAngle) / (Math.PI / 2));
        // E.g. a -180 degree sweep gives 2 segments with delta -90 degrees.
        double delta = sweepAngle / segments;
        // Handle length factor; for a 90 degree piece it is about 0.552.
        double alpha = 4.0 / 3.0 * Math.tan(delta / 4);
        double t = start;
        for (int i = 0; i < segments; i++) {
            double t2 = t + delta;
            double c1 = Math.cos(t), s1 = Math.sin(t), c2 = Math.cos(t2), s2 = Math.sin(t2);
            double p1x = cx + rx * c1 * cos - ry * s1 * sin, p1y = cy + rx * c1 * sin + ry * s1 * cos;
            double p2x = cx + rx * c2 * cos - ry * s2 * sin, p2y = cy + rx * c2 * sin + ry * s2 * cos;
            // Tangents at both ends of the piece, scaled by alpha for the control points.
            double d1x = -rx * s1 * cos - ry * c1 * sin, d1y = -rx * s1 * sin + ry * c1 * cos;
            double d2x = -rx * s2 * cos - ry * c2 * sin, d2y = -rx * s2 * sin + ry * c2 * cos;
            // The last piece ends on the exact end point, so rounding in the angles leaves no gap.
            path.cubicTo((float) (p1x + alpha * d1x), (float) (p1y + alpha * d1y),
                    (float) (p2x - alpha * d2x), (float) (p2y - alpha * d2y),
                    i == segments - 1 ? x1 : (float) p2x, i == segments - 1 ? y1 : (float) p2y);
            t = t2;
        }
    }
}
