/*
 * Works in PDF user space relative to a page box's lower-left corner; callers add the box origin
 * themselves. resolve produces the target Rect, and fitImage and fitText place content inside it.
 * imageMatrix and fitText return six-element affine matrices a, b, c, d, e, f that turn content
 * against the page's rotation, so it reads upright once a viewer applies that rotation. Only
 * multiples of 90 degrees are accepted, after negative values are folded into 0 to 359 with
 * floorMod.
 */
package de.tornera.mobile.v4;

/**
 * Validates top-left PDF coordinates and converts them to PDF user space.
 */
public final class PdfSignatureGeometry {
    private PdfSignatureGeometry() {}

    /**
     * If all values lie within 0 to 1, with width and height above 0, they are taken as page
     * fractions; anything else is taken as points. The top-based y is then flipped to the
     * rectangle's bottom edge. On a 595x842 page, 0.1, 0.8, 0.3, 0.1 becomes x 59.5, top 673.6,
     * size 178.5x84.2, and y = 842 - 673.6 - 84.2 = 84.2.
     */
    public static Rect resolve(
            float pageWidth,
            float pageHeight,
            float x,
            float yFromTop,
            float width,
            float height
    ) {
        if (!Float.isFinite(pageWidth) || !Float.isFinite(pageHeight)
                || pageWidth <= 0 || pageHeight <= 0
                || !Float.isFinite(x) || !Float.isFinite(yFromTop)
                || !Float.isFinite(width) || !Float.isFinite(height)) {
            throw new IllegalArgumentException("Unterschriftsfeld ungültig");
        }
        boolean normalized = x >= 0 && yFromTop >= 0 && x <= 1 && yFromTop <= 1
                && width > 0 && width <= 1 && height > 0 && height <= 1;
        if (normalized) {
            x *= pageWidth;
            yFromTop *= pageHeight;
            width *= pageWidth;
            height *= pageHeight;
        }
        // An overshoot of up to 0.01 point is accepted for rounding and then clipped away by the
        // two min calls.
        if (x < 0 || yFromTop < 0 || width <= 0 || height <= 0
                || x + width > pageWidth + 0.01f
                || yFromTop + height > pageHeight + 0.01f) {
            throw new IllegalArgumentException("Unterschriftsfeld liegt außerhalb der PDF-Seite");
        }
        width = Math.min(width, pageWidth - x);
        height = Math.min(height, pageHeight - yFromTop);
        return new Rect(x, pageHeight - yFromTop - height, width, height);
    }

    /**
     * Convenience form for an unrotated page.
     */
    public static Rect fitImage(Rect slot, int imageWidth, int imageHeight) {
        return fitImage(slot, imageWidth, imageHeight, 0);
    }

    /**
     * Scales uniformly to the largest size that fits and centres it. A 200x60 slot with a 400x100
     * image gives scale 0.5, size 200x50 and a 5-point vertical margin. At 90 degrees the same
     * image counts as 100x400, giving scale 0.15 and a 15x60 rectangle.
     */
    public static Rect fitImage(
            Rect slot,
            int imageWidth,
            int imageHeight,
            int pageRotation
    ) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            throw new IllegalArgumentException("Signaturbild ungültig");
        }
        int rotation = Math.floorMod(pageRotation, 360);
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("PDF-Seitendrehung ungültig");
        }
        // Bei 90 oder 270 Grad Seitendrehung werden Bildbreite und -höhe vertauscht.
        int layoutWidth = rotation == 90 || rotation == 270 ? imageHeight : imageWidth;
        int layoutHeight = rotation == 90 || rotation == 270 ? imageWidth : imageHeight;
        float scale = Math.min(
                slot.width / layoutWidth,
                slot.height / layoutHeight
        );
        float width = layoutWidth * scale;
        float height = layoutHeight * scale;
        return new Rect(
                slot.x + (slot.width - width) / 2f,
                slot.y + (slot.height - height) / 2f,
                width,
                height
        );
    }

    /**
     * Each case maps the unit square onto bounds, with the origin placed so the turned image still
     * fills exactly that rectangle. At 90 degrees, for example, the image's x axis runs up the
     * page with length bounds.height, starting from the bottom-right corner.
     */
    public static float[] imageMatrix(Rect bounds, int pageRotation) {
        int rotation = Math.floorMod(pageRotation, 360);
        switch (rotation) {
            case 0:
                return new float[] {
                        bounds.width, 0, 0, bounds.height, bounds.x, bounds.y
                };
            case 90:
                return new float[] {
                        0, bounds.height, -bounds.width, 0,
                        bounds.x + bounds.width, bounds.y
                };
            case 180:
                return new float[] {
                        -bounds.width, 0, 0, -bounds.height,
                        bounds.x + bounds.width, bounds.y + bounds.height
                };
            case 270:
                return new float[] {
                        0, -bounds.height, bounds.width, 0,
                        bounds.x, bounds.y + bounds.height
                };
            default:
                throw new IllegalArgumentException("PDF-Seitendrehung ungültig");
        }
    }

    /**
     * unitWidth, ascent and descent are measured at font size 1. The size is the largest that fits
     * inside a padding of at most 2 points, capped at 10.5 and rejected below 4. A 150x20 slot
     * with unitWidth 5, ascent 0.8 and descent -0.2 gives padding 2, limits 29.2 and 16, and size
     * 10.5. The baseline is then (20 - 10.5) / 2 + 2.1 = 6.85, which centres the ascent-to-descent
     * band vertically.
     */
    public static TextLayout fitText(
            Rect slot,
            int pageRotation,
            float unitWidth,
            float ascent,
            float descent
    ) {
        int rotation = Math.floorMod(pageRotation, 360);
        if (rotation % 90 != 0 || !Float.isFinite(unitWidth) || unitWidth <= 0
                || !Float.isFinite(ascent) || !Float.isFinite(descent)
                || ascent <= descent) {
            throw new IllegalArgumentException("PDF-Textfeld ungültig");
        }
        float layoutWidth = rotation == 90 || rotation == 270
                ? slot.height : slot.width;
        float layoutHeight = rotation == 90 || rotation == 270
                ? slot.width : slot.height;
        float padding = Math.min(2f, Math.min(layoutWidth, layoutHeight) / 8f);
        float fontSize = Math.min(
                10.5f,
                Math.min(
                        (layoutWidth - 2f * padding) / unitWidth,
                        (layoutHeight - 2f * padding) / (ascent - descent)
                )
        );
        if (!Float.isFinite(fontSize) || fontSize < 4f) {
            throw new IllegalArgumentException(
                    "PDF-Textfeld zu klein. Bitte den Bereich in der Dienstanweisung vergrößern."
            );
        }
        float baseline = (layoutHeight - fontSize * (ascent - descent)) / 2f
                - fontSize * descent;
        // Each case starts the text at the padded leading edge and the computed baseline, both
        // measured along the page edges that become left and bottom after rotation.
        float[] matrix;
        switch (rotation) {
            case 0:
                matrix = new float[] {
                        1, 0, 0, 1, slot.x + padding, slot.y + baseline
                };
                break;
            case 90:
                matrix = new float[] {
                        0, 1, -1, 0,
                        slot.x + slot.width - baseline, slot.y + padding
                };
                break;
            case 180:
                matrix = new float[] {
                        -1, 0, 0, -1,
                        slot.x + slot.width - padding,
                        slot.y + slot.height - baseline
                };
                break;
            case 270:
                matrix = new float[] {
                        0, -1, 1, 0,
                        slot.x + baseline,
                        slot.y + slot.height - padding
                };
                break;
            default:
                throw new IllegalArgumentException("PDF-Seitendrehung ungültig");
        }
        return new TextLayout(fontSize, matrix);
    }

    /**
     * Rectangle with a bottom-left origin; y is the lower edge.
     */
    public static final class Rect {
        public final float x; public final float y; public final float width; public final float height;
        Rect(float x, float y, float width, float height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
        }
    }

    public static final class TextLayout {
        public final float fontSize;
        public final float[] matrix;

        TextLayout(float fontSize, float[] matrix) {
            this.fontSize = fontSize;
            this.matrix = matrix;
        }
    }
}
