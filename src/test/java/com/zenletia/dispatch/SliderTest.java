/*
 * Tests the rating-slider helpers. SliderUtils turns a touch x inside a SliderView cell into a
 * progress value snapped to a step, clamps values into range, and tells taps from drags.
 * SliderView shows progress as two drawable levels that add up to 10000. SliderState carries
 * progress through a Parcel. tearDown nulls the static SliderUtils.decimalFormat so no formatter
 * set during one test is seen by the next.
 */
package com.zenletia.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.MotionEvent;

import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The rating-slider pieces: position to progress, tap detection, cell levels, saved state. */
@RunWith(RobolectricTestRunner.class)
public class SliderTest {

    @After
    public void tearDown() {
        TestSupport.reset();
        SliderUtils.decimalFormat = null;
    }

    private SliderView cell(int position) {
        SliderView view = new SliderView(RuntimeEnvironment.getApplication(), position, 100, 50, 0);
        // Color drawables give both images a drawable whose level assertLevels can read.
        view.setFillDrawable(new ColorDrawable(Color.YELLOW));
        view.setBackDrawable(new ColorDrawable(Color.GRAY));
        return view;
    }

    @Test
    public void progressFromPositionRoundsToTheStepWithinTheCell() {
        Locale old = Locale.getDefault();
        // The German default locale writes decimals with a comma, so these cases show that step
        // rounding gives the same floats whatever the locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            SliderView view = cell(3);
            // Cell 3 laid out from x 200 to 300 covers progress 2 to 3, so x 250 is halfway and
            // gives 2.5 at step 0.5.
            view.layout(200, 0, 300, 50);
            assertEquals(2.5f, SliderUtils.progressFromPosition(view, 0.5f, 250), 0f);
            // x 274 maps to 2.74, nearer 2.5 than 3; x 276 maps to 2.76, which snaps up to 3.
            assertEquals(2.5f, SliderUtils.progressFromPosition(view, 0.5f, 274), 0f);
            assertEquals(3f, SliderUtils.progressFromPosition(view, 0.5f, 276), 0f);
            // The cell's left edge gives the lower bound, 2.
            assertEquals(2f, SliderUtils.progressFromPosition(view, 0.5f, 200), 0f);
            // x 233 maps to 2.33, which snaps to 2.3 at step 0.1.
            assertEquals(2.3f, SliderUtils.progressFromPosition(view, 0.1f, 233), 0f);
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void clampToStepKeepsValuesOnTheStepWithinTheRange() {
        // With a maximum of 5, larger values clamp to 5, and negative ones clamp to 0.
        assertEquals(5f, SliderUtils.clampToStep(7f, 5, 0.1f), 0f);
        assertEquals(0.3f, SliderUtils.clampToStep(0.3f, 5, 0.1f), 0f);
        assertEquals(0f, SliderUtils.clampToStep(-1f, 5, 0.5f), 0f);
        assertEquals(0.1f, SliderUtils.clampToStep(0.25f, 5, 0.1f), 0f);
    }

    @Test
    public void tapNeedsAtMost200MsAnd5Px() {
        // The up event is at x 15, y 5 against a down at 10, 10: a 5 px move each way after 200 ms
        // still counts, so both limits are inclusive.
        assertTrue(SliderUtils.isTap(10, 10, up(200, 15, 5)));
        assertTrue(SliderUtils.isTap(10, 10, up(0, 10, 10)));
        // 201 ms, a 6 px move in x or a 6.1 px move in y each break the tap.
        assertFalse(SliderUtils.isTap(10, 10, up(201, 10, 10)));
        assertFalse(SliderUtils.isTap(10, 10, up(100, 16, 10)));
        assertFalse(SliderUtils.isTap(10, 10, up(100, 10, 3.9f)));
    }

    private MotionEvent up(long duration, float x, float y) {
        // Only the up event is built; its down time of 1000 and event time of 1000 plus duration
        // give the press length isTap measures.
        return MotionEvent.obtain(1000, 1000 + duration, MotionEvent.ACTION_UP, x, y, 0);
    }

    @Test
    public void progressSetsComplementaryLevels() {
        SliderView view = cell(1);
        assertLevels(view, 0);
        view.setProgress(2.5f);
        assertLevels(view, 5000);
        view.setProgress(0.25f);
        assertLevels(view, 2500);
        view.setProgress(3f);
        assertLevels(view, 10000);
        view.setEmpty();
        assertLevels(view, 0);
        view.setFull();
        assertLevels(view, 10000);
    }

    private void assertLevels(SliderView view, int fill) {
        // The fill level and the back level always add up to 10000, the maximum drawable level.
        assertEquals(fill, view.fillImage.getDrawable().getLevel());
        assertEquals(10000 - fill, view.backImage.getDrawable().getLevel());
    }

    @Test
    public void stateSurvivesAParcel() {
        // EMPTY_STATE as the super state must come back as that same instance after the
        // round-trip.
        SliderState state = new SliderState(AbsSavedState.EMPTY_STATE);
        state.setProgress(3.5f);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        SliderState copy = SliderState.CREATOR.createFromParcel(parcel);
        assertEquals(3.5f, copy.getProgress(), 0f);
        assertSame(AbsSavedState.EMPTY_STATE, copy.getSuperState());
        // Reading consumed exactly what was written, leaving no bytes behind.
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();
    }
}
