/*
 * Robolectric test of the about screen: it builds the activity, checks the version line, then
 * clicks each link found by its visible text and reads back the intent each click started.
 */
package by.dalviria.dayaz.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutActivityTest extends AppTestBase {

    @Test
    public void showsVersionAndOpensFeedbackAndLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The expected text is the version label resource followed by a space and the version name
        // 1.0.
        assertEquals(about.getString(R.string.about_version) + " 1.0",
                text(about, R.id.aboutVersion));

        viewWithText(about.getWindow().getDecorView(), about.getString(R.string.about_leave_comment)).performClick();
        // getNextStartedActivity removes the oldest queued intent, so each click is checked right
        // after it.
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_EMAIL is an array; the feedback address must be its first entry.
        assertEquals("editor@portal-three.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        viewWithText(about.getWindow().getDecorView(), about.getString(R.string.about_terfm_of_use)).performClick();
        assertEquals("http://news.day.az/limitation.html", shadowOf(about).getNextStartedActivity().getDataString());
        // These two links are found by literal label text, so changing those labels in the layout
        // breaks the test.
        viewWithText(about.getWindow().getDecorView(), "Сайт").performClick();
        assertEquals("http://www.day.az", shadowOf(about).getNextStartedActivity().getDataString());
        viewWithText(about.getWindow().getDecorView(), "Разработчик").performClick();
        assertEquals("http://www.developer-studio.example", shadowOf(about).getNextStartedActivity().getDataString());
    }
}
