/*
 * Robolectric tests of the home screen, each started the way the launcher does. One waits for the
 * breaking news to load from the stub server and follows its article, one clicks each button and
 * the about menu item and reads the intent each starts, and one makes the server fail to check the
 * error dialog and its retry. Clicks record intents rather than opening screens, so each check
 * pops the next started intent.
 */
package by.dalviria.dayaz.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import by.dalviria.dayaz.android.news.NewsDetailsWithScrollingActivity;
import by.dalviria.dayaz.android.news.NewsListActivity2;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.tv.channelselector.VideoChannelsActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeActivityTest extends AppTestBase {

    /**
     * Resolves the package's launch intent first, so the test also proves the manifest makes
     * HomeActivity the launcher entry, then starts the activity with that intent.
     */
    private HomeActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherShowsBreakingNewsAndOpensItsArticle() throws Exception {
        HomeActivity home = launch();
        TextView title = home.findViewById(R.id.news_title);
        ImageView image = home.findViewById(R.id.news_image);
        // Waits for text and image together, so the assertions below never see a half-filled item.
        waitUntil(() -> title.getText().length() > 0 && image.getDrawable() != null);

        assertEquals("Storm warning for tonight", title.getText().toString());
        assertEquals("Forecasters expect strong wind and heavy rain after sunset.",
                text(home, R.id.news_subtitle));
        // The loaded item is also read back from the database, through the same cached helper the
        // screen uses.
        DatabaseHelper helper = OpenHelperManager.getHelper(home, DatabaseHelper.class);
        assertEquals("Storm warning for tonight", helper.getNewsDataDao().getByNewsId("105").getTitle());

        home.findViewById(R.id.breaking_news).performClick();
        Intent article = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsDetailsWithScrollingActivity.class.getName(), article.getComponent().getClassName());
        // The article gets the id both as newsId and as the only entry of the search results
        // array.
        assertEquals("105", article.getStringExtra("newsId"));
        assertEquals("105", article.getStringArrayExtra("news_search_results")[0]);
    }

    @Test
    public void buttonsAndAboutMenuOpenTheirScreens() {
        HomeActivity home = launch();

        viewWithText(home.getWindow().getDecorView(), home.getString(R.string.home_open_news)).performClick();
        Intent news = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsListActivity2.class.getName(), news.getComponent().getClassName());
        // With true as the default the assert fails on a missing extra, so the news button must
        // set it to false explicitly.
        assertFalse(news.getBooleanExtra("newsNewsResource", true));

        viewWithText(home.getWindow().getDecorView(), home.getString(R.string.home_open_videonews)).performClick();
        // Here the default is false, so the video news button must set the extra to true.
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("newsNewsResource", false));

        viewWithText(home.getWindow().getDecorView(), home.getString(R.string.home_open_tv)).performClick();
        Intent tv = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoChannelsActivity.class.getName(), tv.getComponent().getClassName());
        // The TV button must ask the channels screen to reload, again with a default that fails
        // when the extra is missing.
        assertTrue(tv.getBooleanExtra("tv.reload.channels", false));

        // clickMenuItem invokes the options menu handler for the About item without showing the
        // menu.
        shadowOf(home).clickMenuItem(R.id.About);
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedLoadOffersRetryThatLoadsAgain() {
        // Failing is switched on before launch, so the very first load fails.
        server.setFailing(true);
        HomeActivity home = launch();
        // The dialog appears only after the background load fails, so the test waits for it
        // instead of checking at once.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // The message is compared with the string resource, so a change of wording in resources
        // does not break the test.
        assertEquals(home.getString(R.string.tv_error_load_chanels), shadowOf(error).getMessage().toString());

        // Failing is cleared before the retry click, so the second load succeeds and fills the
        // title.
        server.setFailing(false);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView title = home.findViewById(R.id.news_title);
        waitUntil(() -> title.getText().length() > 0);
        assertEquals("Storm warning for tonight", title.getText().toString());
    }
}
