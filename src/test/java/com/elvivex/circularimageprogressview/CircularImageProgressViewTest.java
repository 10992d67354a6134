/*
 * Exercises the circular progress view under Robolectric with native graphics, so real pixels can
 * be read back from a drawn bitmap. Each test builds a view from attribute name and value pairs,
 * lays it out at an exact size, then checks measured sizes, clamped values or colours at chosen
 * points. The helpers must run in order: a view needs layout before drawing, because the bitmap
 * takes the view's current width and height.
 */
package com.elvivex.circularimageprogressview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircularImageProgressViewTest {

    /**
     * Takes attributes as name and value pairs, so the count must be even or the last value read
     * goes past the end of the array.
     */
    private static CircularImageProgressView view(String... attributes) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attributes.length; i += 2) {
            // Resolves each attribute name to its id in the library package, so an unknown name
            // yields id 0.
            builder.addAttribute(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(attributes[i], "attr", "com.elvivex.circularimageprogressview"), attributes[i + 1]);
        }
        return new CircularImageProgressView(RuntimeEnvironment.getApplication(), builder.build());
    }

    private static void layout(CircularImageProgressView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Lays the view out at the origin with whatever size measuring chose, which may be smaller
        // than the given specs when a max size caps it.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static Bitmap draw(CircularImageProgressView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A 100px view at a quarter of its max: the ring's points at 45 and 135 degrees clockwise from 12 o'clock. */
    private static Bitmap assertRing(CircularImageProgressView view, int progressColor, int backgroundColor) {
        layout(view, 100, 100);
        view.setProgress(view.getMax() / 4);
        Bitmap bitmap = draw(view);
        // 0.707 approximates sin 45°, giving both coordinates of a point at radius 50 minus the
        // stroke width; with stroke 8 that is (int) (42 × 0.707) = 29, so the pixels read are (79,
        // 21) and (79, 79).
        int d = (int) ((50 - view.getStrokeWidth()) * 0.707f);
        assertEquals(progressColor, bitmap.getPixel(50 + d, 50 - d));
        assertEquals(backgroundColor, bitmap.getPixel(50 + d, 50 + d));
        return bitmap;
    }

    @Test
    public void readsLayoutAttributesAndDefaults() {
        // The width spec of 300 is capped to 150 by maxWidth, and the ring is drawn in the given
        // colours.
        CircularImageProgressView set = view("strokeWidth", "8px", "max", "40", "maxWidth", "150px",
                "backgroundColor", "#FF0000FF", "progressbarColor", "#FF00FF00");
        assertEquals(8.0f, set.getStrokeWidth(), 0.0f);
        assertEquals(40.0f, set.getMax(), 0.0f);
        layout(set, 300, 300);
        assertEquals(150, set.getMeasuredWidth());
        assertRing(set, 0xFF00FF00, 0xFF0000FF);

        CircularImageProgressView defaults = view();
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // Defaults are a 5dp stroke, a max of 100, a 256dp size cap, a cyan progress colour and a
        // light grey background.
        assertEquals(5.0f * density, defaults.getStrokeWidth(), 0.0f);
        assertEquals(100.0f, defaults.getMax(), 0.0f);
        layout(defaults, 1000, 1000);
        assertEquals((int) (256 * density), defaults.getMeasuredWidth());
        assertRing(defaults, 0xFF00FFFF, 0xFFCCCCCC);
    }

    @Test
    public void measuresASquareCappedByMaxSizes() {
        CircularImageProgressView followWidth = view("maxWidth", "150px", "maxHeight", "80px");
        // Width 200 is capped to 150, and the height takes that 150, ignoring the height spec and
        // maxHeight.
        layout(followWidth, 200, 100);
        assertEquals(150, followWidth.getMeasuredWidth());
        assertEquals(150, followWidth.getMeasuredHeight());

        CircularImageProgressView smallerSide = view("maxWidth", "150px", "maxHeight", "80px", "followWidth", "false");
        // Without following the width, the smaller side of 100 is capped by maxHeight to 80.
        layout(smallerSide, 200, 100);
        assertEquals(80, smallerSide.getMeasuredWidth());
        assertEquals(80, smallerSide.getMeasuredHeight());
    }

    @Test
    public void drawsArcClockwiseFromTopAndImageAtCentre() {
        CircularImageProgressView view = view("strokeWidth", "10px", "scaleImage", "2",
                "imageDrawable", "@android:drawable/star_big_on");
        Bitmap bitmap = assertRing(view, 0xFF00FFFF, 0xFFCCCCCC);
        // a 40px image (ring width 80 / scaleImage 2) centred: the star spans x 31..69 at the centre line
        assertTrue(bitmap.getPixel(33, 50) != 0 && bitmap.getPixel(67, 50) != 0);
        // The point 24px above the centre is above the image's top at y 30 and inside the ring, so
        // nothing is painted there.
        assertEquals(0, bitmap.getPixel(50, 26));
    }

    @Test
    public void keepsProgressWithinMax() {
        CircularImageProgressView view = view();
        // Progress above max is cut to max and negative progress to zero, for both float and
        // double setters.
        view.setProgress(150.0f);
        assertEquals(100.0f, view.getProgress(), 0.0f);
        view.setProgress(-5.0);
        assertEquals(0.0f, view.getProgress(), 0.0f);
        // The progress is clamped against the new max, so 80 becomes 50.
        view.setMaxAndProgress(50.0, 80.0);
        assertEquals(50.0f, view.getMax(), 0.0f);
        assertEquals(50.0f, view.getProgress(), 0.0f);
    }

    @Test
    public void newStrokeWidthMovesRingInsidePadding() {
        CircularImageProgressView view = view("strokeWidth", "12px");
        view.setPadding(10, 10, 10, 10);
        layout(view, 120, 120);
        view.setStrokeWidth(14.0f);
        // Changing the stroke width asks for a new layout, so the view is measured and laid out
        // again before drawing.
        assertTrue(view.isLayoutRequested());
        layout(view, 120, 120);
        // Half of the max fills the right half clockwise from the top, so the left sample shows
        // the background and the right shows progress.
        view.setProgress(50.0f);
        Bitmap bitmap = draw(view);
        // the stroke of 14 around x = 24 and x = 96 covers 30 and 89; the old stroke of 12 does not
        assertEquals(0xFFCCCCCC, bitmap.getPixel(30, 60));
        assertEquals(0xFF00FFFF, bitmap.getPixel(89, 60));
        // x = 12 lies inside the padding, left of the stroke's outer edge at 17, so it stays
        // transparent.
        assertEquals(0, bitmap.getPixel(12, 60));
    }
}
