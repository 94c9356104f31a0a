package app.video;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.video.convert.HomeFragment;

import com.dallavan.videoeditorv2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: SplashScreen with both storage permissions granted ends on MainActivity's Home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashOpensMainActivityWithHome() throws Exception {
        Host host = new Host(RuntimeEnvironment.getApplication());
        MainActivity main = host.launch();
        assertTrue(Host.shown(main) instanceof HomeFragment);
    }
}
