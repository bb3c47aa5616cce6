// Stand-in for ML Kit's recognized-text result (see TextRecognizer): blocks of lines of
// elements, each with its text and box.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    public Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class Element {
        private final String text;
        private final Rect box;

        public Element(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }

    public static class Line {
        private final List<Element> elements;
        private final Rect box;

        public Line(List<Element> elements, Rect box) {
            this.elements = elements;
            this.box = box;
        }

        public List<Element> getElements() {
            return elements;
        }

        public Rect getBoundingBox() {
            return box;
        }

        /** The box corners clockwise from the top left. */
        public Point[] getCornerPoints() {
            // Built from the upright bounding box, so a tilted line gets an axis-aligned rectangle
            // here, while ML Kit's corner points follow the line's slant.
            return new Point[]{new Point(box.left, box.top), new Point(box.right, box.top),
                    new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        }
    }

    public static class TextBlock {
        private final List<Line> lines;
        private final String language;

        public TextBlock(List<Line> lines, String language) {
            this.lines = lines;
            this.language = language;
        }

        public List<Line> getLines() {
            return lines;
        }

        public String getRecognizedLanguage() {
            return language;
        }
    }
}
