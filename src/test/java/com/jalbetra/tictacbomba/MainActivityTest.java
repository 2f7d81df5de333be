/*
 * Robolectric tests that build MainActivity and check its game screen, its stacked instruction
 * pages, the arming, defusing and exploding of the bomb, and its exit when paused. Each test
 * launches the activity itself, then clicks the bomb, idles the main looper, or moves the app
 * clock and sleeps so that timers on real threads can fire. The four raw sounds are registered
 * before every test. The shown-dialog list, the media players and the clocks are Robolectric-wide
 * state, and the tests read that state after each step.
 */
package com.jalbetra.tictacbomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Background colour that assertIdle expects while no bomb is armed.
     */
    private static final int IDLE_COLOUR = 0xFFC0C0FF;

    @Before
    public void registerSounds() {
        // Robolectric's MediaPlayer plays only data sources it has been told about.
        for (int id : new int[]{R.raw.reloj, R.raw.alarmayexplosion, R.raw.errorsound, R.raw.shooting}) {
            // Each sound is registered with a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(sound(id), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private static DataSource sound(int rawId) {
        // Built from the package and the numeric resource id, so it equals the data source the
        // activity's players report, as the shooting check compares.
        return DataSource.toDataSource("android.resource://com.jalbetra.tictacbomba/" + rawId);
    }

    private MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully on
        // screen when returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the colour timer tick once, on the real clock that java.util.Timer reads and on the app's. */
    private static void colourTick() throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        // The sleep runs past the 600 ms advance so the timer thread has time to fire; idle then
        // runs what is queued on the main looper.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int background(MainActivity activity) {
        // Throws ClassCastException unless the background is a plain ColorDrawable.
        return ((ColorDrawable) activity.fondo.getBackground()).getColor();
    }

    private static void assertIdle(MainActivity activity) {
        assertEquals(activity.getString(R.string.tictacbomba), activity.palabra.getText().toString());
        assertEquals(IDLE_COLOUR, background(activity));
    }

    /** A Random whose every bounded draw is the highest, or the lowest. */
    private static Random fixedDraws(boolean highest) {
        return new Random() {
            @Override
            public int nextInt(int bound) {
                // Only nextInt(int) is overridden: with bound 5, highest gives 4 and lowest gives
                // 0.
                return highest ? bound - 1 : 0;
            }
        };
    }

    @Test
    public void startShowsTheGameScreen() {
        MainActivity activity = start();

        assertFalse(activity.getSupportActionBar().isShowing());
        assertIdle(activity);
        assertEquals(activity.getString(R.string.bomba), activity.bomba.getHint().toString());
    }

    @Test
    public void firstLaunchStacksTenPagesOnce() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created during the test is collected. The assertion below requires the
        // first one to be the shooting sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = start();

        List<Dialog> pages = ShadowDialog.getShownDialogs();
        assertEquals(10, pages.size());
        for (int i = 0; i < 10; i++) {
            // Pages count down in show order: index 0 is titled 10 and index 9 is titled 1, so the
            // top page is page 1.
            assertEquals(activity.getString(R.string.instruc0) + " " + (10 - i),
                    text(pages.get(i), R.id.alertTitle).trim());
        }
        AlertDialog top = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.instruc1), text(top, android.R.id.message).trim());

        top.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer shooting = players.get(0);
        assertEquals(sound(R.raw.shooting), shooting.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shooting.getState());

        // The shown-dialog list keeps growing across launches within a test, so an unchanged count
        // of 10 proves the relaunch showed nothing.
        start();
        assertEquals("the second launch shows no page", 10, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void repetirStacksAllPagesAgain() {
        MainActivity activity = start();
        // Index 3 is the page titled 7, since titles are 10 minus the index.
        AlertDialog seventh = (AlertDialog) ShadowDialog.getShownDialogs().get(3);

        assertEquals(activity.getString(R.string.entendido),
                seventh.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Pressing the negative button shows all ten pages again: 20 in total, with page 1 on top.
        seventh.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(20, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.instruc0) + " 1",
                text(ShadowDialog.getLatestDialog(), R.id.alertTitle).trim());
    }

    @Test
    public void firstTapArmsTheBomb() throws InterruptedException {
        MainActivity activity = start();
        // Moving the player off zero lets the check of position 0 below prove that arming rewinds
        // it.
        shadowOf(activity.reloj).setCurrentPosition(400);
        activity.bomba.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the rewind completes

        String prefix = activity.getString(R.string.objetivo) + " ";
        String shown = activity.palabra.getText().toString();
        assertTrue(shown, shown.startsWith(prefix));
        String silaba = shown.substring(prefix.length());
        // One listed consonant, one vowel, and an optional N, L or R.
        assertTrue(silaba, silaba.matches("[BCDFLMNPRSTV][AEIOU][NLR]?"));
        assertEquals((activity.getString(R.string.objetivo_tts) + " " + silaba).toLowerCase(),
                shadowOf(activity.tts.mTTS).getLastSpokenText());
        // The speech rate is read by reflection from the parameters the shadow engine kept.
        assertEquals(150, ((Bundle) ReflectionHelpers.getField(activity.tts.mTTS, "mParams")).getInt("rate"));
        assertTrue(activity.reloj.isPlaying() && activity.reloj.isLooping());
        assertEquals(0, activity.reloj.getCurrentPosition());

        colourTick();
        assertNotEquals(IDLE_COLOUR, background(activity));
    }

    @Test
    public void topDrawsGiveTheSyllableAFinalConsonant() {
        MainActivity activity = start();
        activity.rnd = fixedDraws(true);
        activity.bomba.performClick();

        // With every draw at bound - 1, the test expects VUR, and the R shows the final-consonant
        // case is taken.
        assertEquals(activity.getString(R.string.objetivo) + " VUR", activity.palabra.getText().toString());
    }

    @Test
    public void secondTapDefusesAndTheNextArmsAgain() throws InterruptedException {
        MainActivity activity = start();
        // The first click arms the bomb; the second and third together defuse it, which pauses the
        // ticking and plays the error sound.
        activity.bomba.performClick();
        activity.bomba.performClick();
        activity.bomba.performClick();

        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(activity.reloj).getState());
        assertTrue(activity.error.isPlaying());
        colourTick();
        assertIdle(activity);

        activity.bomba.performClick();
        assertTrue(activity.reloj.isPlaying());
        assertTrue(activity.palabra.getText().toString().startsWith(activity.getString(R.string.objetivo)));
    }

    @Test
    public void aColourTickClearsALoneTap() throws InterruptedException {
        MainActivity activity = start();
        activity.bomba.performClick();
        // One tap followed by a colour tick is forgotten, so the next lone tap leaves the bomb
        // armed and only a second tap defuses it.
        activity.bomba.performClick();
        colourTick();

        activity.bomba.performClick();
        assertTrue("still armed", activity.reloj.isPlaying());
        activity.bomba.performClick();
        assertIdle(activity);
    }

    @Test
    public void withTouchExplorationOneTapDefuses() {
        // Set before the activity is built.
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(true);
        MainActivity activity = start();
        activity.bomba.performClick();
        activity.bomba.performClick();

        assertFalse(activity.reloj.isPlaying());
        assertIdle(activity);
    }

    @Test
    public void theBombExplodesWhenTheHiddenTimeRunsOut() throws InterruptedException {
        MainActivity activity = start();
        activity.rnd = fixedDraws(false); // the shortest delay, 20 s
        activity.bomba.performClick();
        assertEquals(activity.getString(R.string.objetivo) + " BA", activity.palabra.getText().toString());

        // The delay runs on real time, so the test sleeps 20.5 s, half a second past the shortest
        // delay.
        Thread.sleep(20500);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowVibrator vibrator = shadowOf(activity.vibrator);
        assertFalse(activity.reloj.isPlaying());
        assertTrue(activity.explota.isPlaying());
        assertTrue(vibrator.isVibrating());
        // Vibration lasts 4000 ms, and the bomb shows the explosion image with an empty hint.
        assertEquals(4000, vibrator.getMilliseconds());
        assertIdle(activity);
        assertEquals("", activity.bomba.getHint().toString());
        assertEquals(R.drawable.exploit, shadowOf(activity.bomba.getBackground()).getCreatedFromResId());

        // At 4.5 s, past the vibration, the bomb's hint and image are restored.
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vibrator.isCancelled());
        assertEquals(activity.getString(R.string.bomba), activity.bomba.getHint().toString());
        assertEquals(R.drawable.bomba1, shadowOf(activity.bomba.getBackground()).getCreatedFromResId());
    }

    @Test
    public void leavingTheScreenStopsTheTickingAndEndsTheProcess() {
        // The controller is kept so the test can drive pause itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.bomba.performClick();
        // An array, so the anonymous manager can write the status.
        int[] exitStatus = {-1};
        SecurityManager before = System.getSecurityManager();
        // Java 17 still lets a SecurityManager refuse System.exit, which would end the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Records the status and throws, so the exit cannot end the test JVM.
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Pausing reaches System.exit, whose SecurityException is expected here; finally
            // always puts back the previous manager.
            controller.pause();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }

        assertEquals(0, exitStatus[0]);
        // The player is already stopped although the exit threw, so the stop ran before the exit
        // call.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.reloj).getState());
    }
}
