package com.jalbetra.tictacbomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final int IDLE_COLOUR = 0xFFC0C0FF;

    @Before
    public void registerSounds() {
        // Robolectric's MediaPlayer plays only data sources it has been told about.
        for (int id : new int[]{R.raw.reloj, R.raw.alarmayexplosion, R.raw.errorsound, R.raw.shooting}) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://com.jalbetra.tictacbomba/" + id),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the colour timer tick once, on the real clock that java.util.Timer reads and on the app's. */
    private static void colourTick() throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int background(MainActivity activity) {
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
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = start();

        List<Dialog> pages = ShadowDialog.getShownDialogs();
        assertEquals(10, pages.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(activity.getString(R.string.instruc0) + " " + (10 - i),
                    text(pages.get(i), R.id.alertTitle).trim());
        }
        AlertDialog top = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.instruc1), text(top, android.R.id.message).trim());

        top.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer shooting = players.get(0);
        assertEquals(DataSource.toDataSource("android.resource://com.jalbetra.tictacbomba/" + R.raw.shooting),
                shooting.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shooting.getState());

        start();
        assertEquals("the second launch shows no page", 10, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void repetirStacksAllPagesAgain() {
        MainActivity activity = start();
        AlertDialog seventh = (AlertDialog) ShadowDialog.getShownDialogs().get(3);

        assertEquals(activity.getString(R.string.entendido),
                seventh.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        seventh.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(20, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.instruc0) + " 1",
                text(ShadowDialog.getLatestDialog(), R.id.alertTitle).trim());
    }
}
