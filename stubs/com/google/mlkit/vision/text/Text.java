// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): recognized text as blocks of lines.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class Text {
    private final String text;
    private final List<TextBlock> blocks;

    public Text(String text, List<TextBlock> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final String text;
        private final Rect box;
        private final List<Line> lines;

        public TextBlock(String text, Rect box, List<Line> lines) {
            this.text = text;
            this.box = box;
            this.lines = lines;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public Point[] getCornerPoints() {
            return corners(box);
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Rect box;
        private final float confidence;
        private final String language;

        public Line(String text, Rect box, float confidence, String language) {
            this.text = text;
            this.box = box;
            this.confidence = confidence;
            this.language = language;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }

        /** Top-left, top-right, bottom-right, bottom-left. */
        public Point[] getCornerPoints() {
            return corners(box);
        }

        public float getConfidence() {
            return confidence;
        }

        /** BCP-47 code, or "und". */
        public String getRecognizedLanguage() {
            return language;
        }
    }

    static Point[] corners(Rect b) {
        // Corners are read off the box, so they always form an axis-aligned rectangle, whereas ML
        // Kit's corner points follow tilted text.
        return b == null ? null : new Point[]{new Point(b.left, b.top), new Point(b.right, b.top),
            new Point(b.right, b.bottom), new Point(b.left, b.bottom)};
    }
}
