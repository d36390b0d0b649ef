/*
 * Starts the app through the intent the package manager gives as its launcher and waits for the
 * track list to fill. It then prints the toolbar title, the list rows and the now-playing line,
 * and checks them against the bundled tracks and an idle player.
 */
package com.melratia.fullsongwalkeraladin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does, through its launcher intent, and prints what the player screen
 * shows. This is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartScreenTest {

    @Test
    public void launcherOpensPlayerScreenWithBundledTracks() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The launcher's class is loaded by name and narrowed with asSubclass, so a launcher entry
        // that points at any activity other than an Audio498803 fails here with a
        // ClassCastException.
        Audio498803 screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Audio498803.class), launch)
                .setup().get();
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The list fills after setup returns, so the test waits for all five rows to be laid out
        // before it reads rows 0 and 4.
        host.runUntil(() -> recycler.getChildCount() == 5);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Each row is cast straight to TextView, so a row built from any other view type
            // throws here.
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        String title = screen.getSupportActionBar().getTitle().toString();
        String nowPlaying = ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
        // The current and total times are joined with " / ", so an idle player with no track reads
        // "0:00 / 0:00".
        String times = ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.time_total)).getText();
        System.out.println("Screen: " + title);
        for (String row : rows) {
            System.out.println("  track: " + row);
        }
        System.out.println("Now playing: " + nowPlaying + "  " + times);

        assertEquals("Full Song Walker Aladin", title);
        assertEquals("Walk in the Sand", rows.get(0));
        assertEquals("Aladin Radio", rows.get(4));
        assertEquals("No track", nowPlaying);
        assertEquals("0:00 / 0:00", times);
        // The controls below the list take the toolbar's colour once the screen is set up.
        assertEquals(screen.getResources().getColor(R.color.primary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }
}
