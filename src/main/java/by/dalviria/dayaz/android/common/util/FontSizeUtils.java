/*
 * Saves a font size index in the private "VIEW_SETTINGS" preferences and turns it into text style
 * resources for news details, comment text, comment authors, comment dates and news titles. Each
 * style getter reads the stored index again and picks one of five styles, so a new value applies
 * on the next call with no cache to refresh. Index 2, the default, has no case of its own in any
 * switch and gets the Normal style.
 */
package by.dalviria.dayaz.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import by.dalviria.dayaz.android.R;

public class FontSizeUtils {

    /**
     * Index 2 means Normal because each getter starts from its Normal style and no switch has a
     * case 2.
     */
    private static final int DEFAULT_FONT_SIZE_INDEX = 2;

    private static final String FONT_SIZE = "FONT_SIZE";

    /**
     * Returns the saved index, or 2 when nothing has been saved yet.
     */
    public static int getCurrentFontSizeIndex(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("VIEW_SETTINGS", ctx.MODE_PRIVATE);
        return preferences.getInt(FONT_SIZE, DEFAULT_FONT_SIZE_INDEX);
    }

    /**
     * Stores the index as given, with no range check. commit writes synchronously, so the value is
     * saved when this returns. A value outside 0 to 4 makes every getter return its Normal style.
     */
    public static void setCurrentFontSizeIndex(Context ctx, int index) {
        SharedPreferences preferences = ctx.getSharedPreferences("VIEW_SETTINGS", ctx.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FONT_SIZE, index);
        editor.commit();
    }

    /**
     * Mapping used by all five getters: 0 gives ExtraSmall, 1 Small, 3 Medium, 4 Large, and 2 or
     * any other value, such as 7, keeps Normal. If you add a size, change all five switches the
     * same way.
     */
    public static int getCurrentNewsDetailsContentStyle(Context ctx) {
        int style = R.style.NewsDetailsContentNormal;
        int idx = getCurrentFontSizeIndex(ctx);
        switch (idx) {
            case 0:
                style = R.style.NewsDetailsContentExtraSmall;
                break;
            case 1:
                style = R.style.NewsDetailsContentSmall;
                break;
            case 3:
                style = R.style.NewsDetailsContentMedium;
                break;
            case 4:
                style = R.style.NewsDetailsContentLarge;
                break;
        }
        return style;
    }

    /**
     * Same index-to-size mapping as the details style, applied to comment body text.
     */
    public static int getCurrentNewsCommentTextStyle(Context ctx) {
        int style = R.style.NewsCommentTextNormal;
        int idx = getCurrentFontSizeIndex(ctx);
        switch (idx) {
            case 0:
                style = R.style.NewsCommentTextExtraSmall;
                break;
            case 1:
                style = R.style.NewsCommentTextSmall;
                break;
            case 3:
                style = R.style.NewsCommentTextMedium;
                break;
            case 4:
                style = R.style.NewsCommentTextLarge;
                break;
        }
        return style;
    }

    /**
     * Same mapping, applied to the comment author line.
     */
    public static int getCurrentNewsCommentAuthorStyle(Context ctx) {
        int style = R.style.NewsCommentAuthorNormal;
        int idx = getCurrentFontSizeIndex(ctx);
        switch (idx) {
            case 0:
                style = R.style.NewsCommentAuthorExtraSmall;
                break;
            case 1:
                style = R.style.NewsCommentAuthorSmall;
                break;
            case 3:
                style = R.style.NewsCommentAuthorMedium;
                break;
            case 4:
                style = R.style.NewsCommentAuthorLarge;
                break;
        }
        return style;
    }

    /**
     * Same mapping, applied to the comment date line.
     */
    public static int getCurrentNewsCommentDateStyle(Context ctx) {
        int style = R.style.NewsCommentDateNormal;
        int idx = getCurrentFontSizeIndex(ctx);
        switch (idx) {
            case 0:
                style = R.style.NewsCommentDateExtraSmall;
                break;
            case 1:
                style = R.style.NewsCommentDateSmall;
                break;
            case 3:
                style = R.style.NewsCommentDateMedium;
                break;
            case 4:
                style = R.style.NewsCommentDateLarge;
                break;
        }
        return style;
    }

    /**
     * Same mapping, but it picks from the NewsDescriptionTitle family of styles.
     */
    public static int getCurrentNewsTitleStyle(Context ctx) {
        int style = R.style.NewsDescriptionTitleNormal;
        int idx = getCurrentFontSizeIndex(ctx);
        switch (idx) {
            case 0:
                style = R.style.NewsDescriptionTitleExtraSmall;
                break;
            case 1:
                style = R.style.NewsDescriptionTitleSmall;
                break;
            case 3:
                style = R.style.NewsDescriptionTitleMedium;
                break;
            case 4:
                style = R.style.NewsDescriptionTitleLarge;
                break;
        }
        return style;
    }
}
