package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test; run by .ci/start): a fresh install with its storage permissions granted,
 * opened from the launcher, followed from screen to screen; each screen reached is saved as a PNG
 * under target/screens and named on the console.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final int SECONDS_TO_WAIT_FOR_A_SCREEN = 20;

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity screen = host.launch();
            // The walk ends when no further activity starts within 20 s.
            for (int n = 1; screen != null; n++) {
                host.followUntilIdle();
                // The number keeps the files in visit order, even when the same activity is shown
                // twice.
                String name = n + "-" + screen.getClass().getSimpleName();
                System.out.println("screen: " + screen.getClass().getName() + "  ->  " + host.screenshot(screen, name));
                screen = host.followUntilNextActivity(SECONDS_TO_WAIT_FOR_A_SCREEN);
            }
        } finally {
            // The backend is static and shared, so it is stopped even when a screen fails.
            host.backend.stop();
        }
    }
}
