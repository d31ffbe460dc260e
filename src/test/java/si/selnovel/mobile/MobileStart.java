/*
 * The start: runs the real MobileActivity under Robolectric, this app's host here, and prints
 * what its screen shows. Run it with `mvn -q test -Dtest=MobileStart`.
 */
package si.selnovel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Prints the screen state instead of asserting it, so the run fails only if building the activity
 * throws.
 */
@RunWith(RobolectricTestRunner.class)
public final class MobileStart
{

    @Test
    public void start()
    {
        // setup() takes the activity through create, start and resume, the same as the tests'
        // start method.
        MobileActivity activity = Robolectric.buildActivity(MobileActivity.class).setup().get();
        View child = ((ViewGroup) activity.findViewById(R.id.mobile_root)).getChildAt(0);
        boolean error = activity.findViewById(R.id.load_error).getVisibility() == View.VISIBLE;

        System.out.println(activity.getString(R.string.app_name));
        // The root's first child is a WebView only when its creation succeeded; otherwise the load
        // line is skipped.
        if (child instanceof WebView) {
            System.out.println("WebView loads: " + shadowOf((WebView) child).getLastLoadedUrl());
        }
        System.out.println("page_progress shows: "
                + (activity.findViewById(R.id.page_progress).getVisibility() == View.VISIBLE));
        System.out.println("load_error shows: " + error);
        // Title and detail are printed only while the error panel is visible.
        if (error) {
            System.out.println(((TextView) activity.findViewById(R.id.load_error_title)).getText()
                    + ": " + ((TextView) activity.findViewById(R.id.load_error_detail)).getText());
        }
    }
}
