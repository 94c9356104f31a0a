/*
 * Drives the merge flow end to end. Two generated clips appear in VideoChooserFragment's left
 * (available) list; tapping moves a clip to the right (selected) list and back, and the search
 * screen adds a clip to the selection. The toolbar's select action then opens VideoMergerFragment
 * in selection order. Saving names the output, Host.runService runs the conversion, and the file
 * is probed for length and size before My Studio must list it. names and tap lay a RecyclerView
 * out at 1000 by 1000 so its rows exist as children before they are read or clicked.
 */
package app.video;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.videoeditorv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import amazigh.lockscreen.zipper.R;
import app.video.convert.ExportFragment;
import app.video.convert.VideoChooserFragment;
import app.video.convert.VideoListFragment;
import app.video.convert.VideoMergerFragment;

/** Merge videos: Home -> merger -> chooser (lists, search) -> VideoMergerFragment -> ConvertService. */
@RunWith(RobolectricTestRunner.class)
public class MergeTest {

    @Test
    public void chooseTwoAndMerge() throws Exception {
        Host host = new Host(RuntimeEnvironment.getApplication());
        // The clips differ so the result can be traced: 2 s + 3 s gives the 5 s total, and the
        // output is expected at the first clip's 160x120.
        host.video("a.mp4", 2, "160x120", true);
        host.video("b.mp4", 3, "320x240", true);
        MainActivity main = host.launch();
        main.findViewById(R.id.iv_merger).performClick();
        VideoChooserFragment chooser = (VideoChooserFragment) Host.shown(main);
        // The two lists are the first and second children of viewDetailsSelectFolder's first
        // child; a change to that nesting breaks these casts.
        ViewGroup lists = (ViewGroup) ((ViewGroup) chooser.getView().findViewById(R.id.viewDetailsSelectFolder)).getChildAt(0);
        RecyclerView left = (RecyclerView) lists.getChildAt(0), right = (RecyclerView) lists.getChildAt(1);
        // Sorted because only the contents of the left list are asserted here, not its order.
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), sorted(names(left)));

        // Tapping moves a clip between lists in both directions; after the round trip both clips
        // are on the left again.
        tap(left, "a.mp4");
        assertEquals(Arrays.asList("b.mp4"), names(left));
        assertEquals(Arrays.asList("a.mp4"), names(right));
        tap(right, "a.mp4");
        assertEquals(Arrays.asList(), names(right));
        assertEquals(2, names(left).size());
        // a.mp4 is selected again, leaving a single clip, which the select action refuses with
        // you_need_to_have while the chooser stays shown.
        tap(left, "a.mp4");

        Toolbar toolbar = chooser.getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_select_file, 0);
        assertEquals(chooser.getString(R.string.you_need_to_have), ShadowToast.getTextOfLatestToast());
        assertSame(chooser, Host.shown(main));

        // Search lists only clips not yet selected, so b.mp4 alone; tapping it returns to the
        // chooser with b appended after a and the left list empty.
        toolbar.getMenu().performIdentifierAction(R.id.item_search, 0);
        Fragment search = Host.shown(main);
        assertTrue(search instanceof VideoListFragment);
        RecyclerView found = search.getView().findViewById(R.id.rv_video);
        assertEquals(Arrays.asList("b.mp4"), names(found));
        tap(found, "b.mp4");
        assertSame(chooser, Host.shown(main));
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), names(right));
        assertEquals(Arrays.asList(), names(left));

        toolbar.getMenu().performIdentifierAction(R.id.action_select_file, 0);
        VideoMergerFragment merger = (VideoMergerFragment) Host.shown(main);
        // The merger keeps the selection order, and its total 2 s + 3 s is formatted as 00:05.
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), names(merger.getView().findViewById(R.id.rv_video)));
        assertEquals(merger.getString(R.string.total_duration, "00:05"),
                ((TextView) merger.getView().findViewById(R.id.tv_total_duration)).getText().toString());

        ((Toolbar) merger.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_save, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edt_save_name)).setText("joined");
        d.findViewById(R.id.btn_save_ok).performClick();
        // runService runs the job the save started; the output goes under BsVideoEditor with the
        // typed name and .mp4.
        host.runService();
        File out = new File(Environment.getExternalStorageDirectory(), "BsVideoEditor/joined.mp4");
        // Length is compared within 0.3 s of the 5 s sum; width and height come back on separate
        // lines.
        assertEquals(5.0, Double.parseDouble(Host.probe(out, "format=duration")), 0.3);
        assertEquals("160\n120", Host.probe(out, "stream=width,height"));

        // After the run the shown screen is My Studio, which lists the file by name without its
        // extension.
        ExportFragment studio = (ExportFragment) Host.shown(main);
        assertEquals(Arrays.asList("joined"), names(studio.getView().findViewById(R.id.rv_studio)));
    }

    /** Names shown in a list's rows (each row's first TextView), after laying the list out. */
    private static List<String> names(RecyclerView rv) {
        // Idle first so adapter updates from the last tap are applied before layout.
        Host.idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each row's first child must be the name TextView; rows shaped otherwise fail the
            // cast.
            names.add(((TextView) ((ViewGroup) rv.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return names;
    }

    private static void tap(RecyclerView rv, String name) {
        // indexOf gives -1 for an absent name and getChildAt(-1) returns null, so a missing row
        // fails with a NullPointerException.
        rv.getChildAt(names(rv).indexOf(name)).performClick();
        Host.idle();
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place by natural order and returns the same list.
        list.sort(null);
        return list;
    }
}
