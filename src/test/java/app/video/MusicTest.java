/*
 * Exercises adding music to a clip. openMusicTab makes a clip and one or more 4 s tracks, opens
 * the clip in TrimVideoFragment and selects its third tab. chooseMusic opens MusicTrimFragment and
 * waits for its track list, drag shortens the picked range, and done trims the track and hands it
 * back to the trim screen. host and main are set by openMusicTab, so every test calls it first and
 * the helpers use that MainActivity. Private players and paths are read by reflection as
 * mediaPlayer and musicPath, and the saved file is checked by probing its streams after
 * Host.runService.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import amazigh.lockscreen.zipper.R;
import app.video.convert.ExportFragment;
import app.video.convert.MusicTrimFragment;
import app.video.convert.SpeedFragment;
import app.video.convert.TrimVideoFragment;

/** Add music to a video (TrimVideoFragment's music tab, MusicTrimFragment, ConvertService). */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private Host host;
    /**
     * Set by openMusicTab; assertToast and the back presses act on this activity.
     */
    private MainActivity main;

    /** The video keeps its own sound mixed with the 3 s picked from a 4 s track. */
    @Test
    public void musicIsMixedIntoTheVideo() throws Exception {
        // Both cases end with one video and one audio stream; only the command chosen by the
        // clip's own sound differs.
        assertEquals("video\naudio", addMusic(true));
    }

    /** A silent clip takes the other command: the music becomes its only audio. */
    @Test
    public void silentVideoGetsTheMusicAsItsAudio() throws Exception {
        assertEquals("video\naudio", addMusic(false));
    }

    /** The job from Home; returns the stream types of the saved file. */
    private String addMusic(boolean withAudio) throws Exception {
        TrimVideoFragment trim = openMusicTab(withAudio, "tone.m4a");
        MusicTrimFragment music = chooseMusic(trim);
        // Tapping the first track starts its preview, read back through the private mediaPlayer
        // field.
        tap(music.findView(R.id.rvMusicList), 0);
        MediaPlayer preview = ReflectionHelpers.getField(music, "mediaPlayer");
        assertTrue(preview.isPlaying());
        // 0.75 of a 4 s track leaves a 0–3 s range, which the trimmed file must match within 0.1
        // s.
        drag(music, 0.75f);
        music.getToolbar().getMenu().performIdentifierAction(R.id.item_done, 0);
        // done trims in the background; the trim screen's player is set only when the trimmed
        // track is back, so that is what the wait polls, with a limit of 60.
        Host.waitUntil(() -> ReflectionHelpers.getField(trim, "mediaPlayer") != null, 60);
        // musicPath holds the trimmed file, not the original track.
        String track = ReflectionHelpers.getField(trim, "musicPath");
        assertEquals(3, Double.parseDouble(Host.probe(new File(track), "format=duration")), 0.1);
        MediaPlayer player = ReflectionHelpers.getField(trim, "mediaPlayer");
        assertTrue(player.isPlaying());

        // Save opens a name dialog; its OK starts the service that runService then runs.
        trim.getToolbar().getMenu().performIdentifierAction(R.id.item_save, 0);
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_ok).performClick();
        host.runService();
        // This job's outputs start with VA_, so exactly one such file must exist in the folder.
        File[] out = new File(Environment.getExternalStorageDirectory(), "BsVideoEditor")
                .listFiles((d, n) -> n.startsWith("VA_"));
        assertEquals(1, out.length);
        ExportFragment studio = (ExportFragment) Host.shown(main);
        RecyclerView rows = studio.findView(R.id.rv_studio);
        assertEquals(1, rows.getAdapter().getItemCount());
        TextView row = row(rows, 0).findViewById(R.id.tv_name);
        // My Studio shows the file's name without the .mp4 extension.
        assertEquals(out[0].getName(), row.getText() + ".mp4");
        return Host.probe(out[0], "stream=codec_type");
    }

    /** Save and done without a track, search, next/previous, and a range under a second. */
    @Test
    public void musicRules() throws Exception {
        // Two tracks, with beta at list position 1 and alpha at 0, which the next and previous
        // checks depend on.
        TrimVideoFragment trim = openMusicTab(true, "alpha.m4a", "beta.m4a");
        // Saving before any track is chosen is refused with you_not_add_music.
        trim.getToolbar().getMenu().performIdentifierAction(R.id.item_save, 0);
        assertToast(R.string.you_not_add_music);

        MusicTrimFragment music = chooseMusic(trim);
        ShadowToast.reset();
        // done on the music screen with nothing tapped gives the same refusal.
        music.getToolbar().getMenu().performIdentifierAction(R.id.item_done, 0);
        assertToast(R.string.you_not_add_music);

        RecyclerView list = music.findView(R.id.rvMusicList);
        TextView name = music.findView(R.id.tv_name_song);
        // Next from the last track wraps round to alpha, while previous from the first track stays
        // on alpha.
        tap(list, 1);
        assertEquals("beta", name.getText().toString());
        music.findView(R.id.iv_next).performClick();
        assertEquals("alpha", name.getText().toString());
        music.findView(R.id.iv_previous).performClick();
        assertEquals("alpha", name.getText().toString());

        SearchView search = (SearchView) music.getToolbar().getMenu().findItem(R.id.item_search).getActionView();
        // Typing without submitting keeps both tracks listed; only the submitted query filters the
        // list down to beta.
        search.setQuery("bet", false);
        assertEquals(2, list.getAdapter().getItemCount());
        search.setQuery("bet", true);
        assertEquals(1, list.getAdapter().getItemCount());

        // 0.2 of 4 s is 0.8 s, under one second, so done shows time_fail and the music screen
        // stays shown.
        drag(music, 0.2f);
        ShadowToast.reset();
        music.getToolbar().getMenu().performIdentifierAction(R.id.item_done, 0);
        assertToast(R.string.time_fail);
        assertSame(music, Host.shown(main));
    }

    /** A trimmed track that the player can't open is let go, so leaving the screen is safe. */
    @Test
    public void unplayableMusicIsReleased() throws Exception {
        TrimVideoFragment trim = openMusicTab(true, "tone.m4a");
        MusicTrimFragment music = chooseMusic(trim);
        tap(music.findView(R.id.rvMusicList), 0);
        // The new track can't be opened, and players misused afterwards throw as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // ASSERT makes any call on a player in the wrong state throw, so using the player that
        // failed to open, such as on leaving the screen, fails the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        music.getToolbar().getMenu().performIdentifierAction(R.id.item_done, 0);
        Host.idle();
        // The progress dialog must close when the trim ends even though its result can't be
        // played.
        Host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 60);
        // The trimmed file is still kept; back must then return to SpeedFragment without touching
        // the released player.
        assertTrue(new File((String) ReflectionHelpers.getField(trim, "musicPath")).isFile());
        main.onBackPressed();
        assertTrue(Host.shown(main) instanceof SpeedFragment);
    }

    /** The track list changes only on the main thread, and leaving before it loads is harmless. */
    @Test
    public void musicListLoadsBehindTheScreen() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Captures AsyncTask work instead of running it, so the test decides when the track list
        // loads.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        TrimVideoFragment trim = openMusicTab(true, "tone.m4a");
        trim.findView(R.id.view_choose_music).performClick();
        MusicTrimFragment music = (MusicTrimFragment) Host.shown(main);
        RecyclerView list = music.findView(R.id.rvMusicList);
        // Running the background part alone must not change the adapter; its result reaches the
        // list only when the main looper idles.
        loads.remove(0).run();
        assertEquals(0, list.getAdapter().getItemCount());
        Host.idle();
        assertEquals(1, list.getAdapter().getItemCount());

        // Second visit: reopen the music screen so a new load is queued, leave before it runs,
        // then run it with the screen gone; it must not throw.
        main.onBackPressed();
        trim.findView(R.id.view_choose_music).performClick();
        Host.idle();
        main.onBackPressed();
        assertSame(trim, Host.shown(main));
        loads.remove(0).run();
        Host.idle();
    }

    private TrimVideoFragment openMusicTab(boolean withAudio, String... tracks) throws Exception {
        host = new Host(RuntimeEnvironment.getApplication());
        host.video("clip.mp4", 3, "160x120", withAudio);
        // Each track is 4 s long, the length the drag fractions are measured against.
        for (String t : tracks) host.audio(t, 4);
        main = host.launch();
        main.findViewById(R.id.iv_video_editor).performClick();
        Host.idle();
        // The editor button's clip list; row 0 is the single clip and opens TrimVideoFragment.
        tap(Host.shown(main).requireView().findViewById(R.id.rv_video), 0);
        TrimVideoFragment trim = (TrimVideoFragment) Host.shown(main);
        ((TabLayout) trim.findView(R.id.tabLayout)).getTabAt(2).select();
        Host.idle();
        return trim;
    }

    private MusicTrimFragment chooseMusic(TrimVideoFragment trim) throws Exception {
        trim.findView(R.id.view_choose_music).performClick();
        MusicTrimFragment music = (MusicTrimFragment) Host.shown(main);
        RecyclerView list = music.findView(R.id.rvMusicList);
        // The list fills in the background, so the wait polls for a first row, with a limit of 10.
        Host.waitUntil(() -> list.getAdapter().getItemCount() > 0, 10);
        return music;
    }

    private static View row(RecyclerView list, int position) {
        // Laid out at 1000 by 1000 so a holder exists for the position; without one
        // findViewHolderForAdapterPosition returns null and the caller fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(RecyclerView list, int position) {
        row(list, position).performClick();
        Host.idle();
    }

    /** Drags the range bar's right thumb from the end to the given fraction of the track. */
    private static void drag(MusicTrimFragment music, float fraction) {
        View bar = music.findView(R.id.rangeSeekbar);
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 48);
        // The bar's thumbs sit 8 dp in from each edge; at density 1 and fraction 0.75 the drop
        // point is 8 + 0.75 × 984 = 746.
        float pad = 8 * bar.getResources().getDisplayMetrics().density;
        float x = pad + fraction * (1000 - 2 * pad);
        // The press starts on the right thumb at the end, 1000 − pad, at the bar's vertical
        // middle, 24.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000 - pad, 24, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 24, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 24, 0));
        Host.idle();
    }

    private void assertToast(int text) {
        // Idle so a toast the action posted is shown before it is read.
        Host.idle();
        assertEquals(main.getString(text), ShadowToast.getTextOfLatestToast());
    }
}
