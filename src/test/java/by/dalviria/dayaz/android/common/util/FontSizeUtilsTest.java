/*
 * Checks that the font size index stored in shared preferences picks the text styles for news
 * titles, article text and the three parts of a comment. With nothing saved, the index reads as 2,
 * and the five styles are the Normal set. Each index from 0 to 4 chooses a set, from ExtraSmall to
 * Large. An index outside that range falls back to the Normal styles. Every getter reads the saved
 * index again, so a set call is visible to the next getter call without any other refresh.
 */
package by.dalviria.dayaz.android.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FontSizeUtilsTest extends AppTestBase {

    /**
     * Gathers the five getters in a fixed order (title, article text, comment author, comment
     * date, comment text), so that one array comparison checks a whole style set.
     */
    private static int[] styles(Context context) {
        return new int[] {
                FontSizeUtils.getCurrentNewsTitleStyle(context),
                FontSizeUtils.getCurrentNewsDetailsContentStyle(context),
                FontSizeUtils.getCurrentNewsCommentAuthorStyle(context),
                FontSizeUtils.getCurrentNewsCommentDateStyle(context),
                FontSizeUtils.getCurrentNewsCommentTextStyle(context) };
    }

    @Test
    public void eachSizeIndexPicksItsStylesAndUnknownOnesFallBackToNormal() {
        Context context = RuntimeEnvironment.getApplication();
        // No value has been saved yet, so this is the default index, and it matches the Normal
        // set.
        assertEquals(2, FontSizeUtils.getCurrentFontSizeIndex(context));
        assertArrayEquals(new int[] {R.style.NewsDescriptionTitleNormal, R.style.NewsDetailsContentNormal,
                R.style.NewsCommentAuthorNormal, R.style.NewsCommentDateNormal, R.style.NewsCommentTextNormal}, styles(context));

        FontSizeUtils.setCurrentFontSizeIndex(context, 0);
        // The index is stored in the private preferences file VIEW_SETTINGS under FONT_SIZE. The
        // default of -1 makes the assertion fail if nothing was written.
        assertEquals(0, context.getSharedPreferences("VIEW_SETTINGS", Context.MODE_PRIVATE).getInt("FONT_SIZE", -1));
        assertArrayEquals(new int[] {R.style.NewsDescriptionTitleExtraSmall, R.style.NewsDetailsContentExtraSmall,
                R.style.NewsCommentAuthorExtraSmall, R.style.NewsCommentDateExtraSmall, R.style.NewsCommentTextExtraSmall}, styles(context));
        FontSizeUtils.setCurrentFontSizeIndex(context, 1);
        assertArrayEquals(new int[] {R.style.NewsDescriptionTitleSmall, R.style.NewsDetailsContentSmall,
                R.style.NewsCommentAuthorSmall, R.style.NewsCommentDateSmall, R.style.NewsCommentTextSmall}, styles(context));
        // Index 2 is Normal, so the index after Small is 3, which is Medium.
        FontSizeUtils.setCurrentFontSizeIndex(context, 3);
        assertArrayEquals(new int[] {R.style.NewsDescriptionTitleMedium, R.style.NewsDetailsContentMedium,
                R.style.NewsCommentAuthorMedium, R.style.NewsCommentDateMedium, R.style.NewsCommentTextMedium}, styles(context));
        FontSizeUtils.setCurrentFontSizeIndex(context, 4);
        assertArrayEquals(new int[] {R.style.NewsDescriptionTitleLarge, R.style.NewsDetailsContentLarge,
                R.style.NewsCommentAuthorLarge, R.style.NewsCommentDateLarge, R.style.NewsCommentTextLarge}, styles(context));
        // Seven is outside 0 to 4. The index is still stored, but every style getter falls back to
        // the Normal set instead of failing.
        FontSizeUtils.setCurrentFontSizeIndex(context, 7);
        assertArrayEquals(new int[] {R.style.NewsDescriptionTitleNormal, R.style.NewsDetailsContentNormal,
                R.style.NewsCommentAuthorNormal, R.style.NewsCommentDateNormal, R.style.NewsCommentTextNormal}, styles(context));
    }
}
