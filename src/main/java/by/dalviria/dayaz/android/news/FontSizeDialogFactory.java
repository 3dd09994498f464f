/*
 * Builds the font-size picker dialog in two variants. Both list the font_size_items array with the
 * stored index preselected; a tap saves the new index, restyles the given views and dismisses the
 * dialog. One variant restyles every page inside a ViewAnimator, including its comment rows, while
 * the other restyles a single text view.
 */
package by.dalviria.dayaz.android.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.util.FontSizeUtils;

public class FontSizeDialogFactory {

	public static Dialog createDialog(final Context ctx, final ViewAnimator viewFlipper) {

		String[] fontSizes = ctx.getResources().getStringArray(
				R.array.font_size_items);
		int currentIndex = FontSizeUtils.getCurrentFontSizeIndex(ctx);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.menu_font_size);
		builder.setSingleChoiceItems(fontSizes, currentIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Save the setting
						FontSizeUtils.setCurrentFontSizeIndex(ctx, item);
						// Style ids are looked up after the save above, once for each view, from
						// the context alone.
						int styleID;

						// Set the fonts
						for (int viewIndex = 0; viewIndex < viewFlipper
								.getChildCount(); viewIndex++) {
							View currentView = viewFlipper.getChildAt(viewIndex);
							TextView articleTitle = (TextView) currentView
									.findViewById(R.id.news_title);
							styleID = FontSizeUtils.getCurrentNewsTitleStyle(ctx);
							articleTitle.setTextAppearance(ctx, styleID);
							TextView detailsTextView = (TextView) currentView
									.findViewById(R.id.news_content);
							styleID = FontSizeUtils.getCurrentNewsDetailsContentStyle(ctx);
							detailsTextView.setTextAppearance(ctx, styleID);
							TextView commentsLabel = (TextView) currentView
									.findViewById(R.id.comments_label);
							// The comments header reuses the comment author style rather than a
							// separate one.
							styleID = FontSizeUtils.getCurrentNewsCommentAuthorStyle(ctx);
							commentsLabel.setTextAppearance(ctx, styleID);
							LinearLayout comments = (LinearLayout) currentView
									.findViewById(R.id.comments);

							// Each row in the comments layout must contain author, date and text
							// views, with text being an ExpTextView.
							for (int i = 0; i < comments.getChildCount(); i++) {
								View commentView = comments.getChildAt(i);
								TextView author = (TextView) commentView
										.findViewById(R.id.author);
								TextView date = (TextView) commentView
										.findViewById(R.id.date);
								ExpTextView text = (ExpTextView) commentView
										.findViewById(R.id.text);
								
								styleID = FontSizeUtils.getCurrentNewsCommentAuthorStyle(ctx);
								author.setTextAppearance(ctx, styleID);
								styleID = FontSizeUtils.getCurrentNewsCommentDateStyle(ctx);
								date.setTextAppearance(ctx, styleID);
								styleID = FontSizeUtils.getCurrentNewsCommentTextStyle(ctx);
								text.setTextAppearance(ctx, styleID);
							}
						}
						// Dismissing after applying closes the dialog on the first tap, so no
						// confirm button is needed.
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	/**
	 * Single-view variant: only the given text view is restyled, with the article body style.
	 */
	public static Dialog createDialog(final Context ctx, final TextView textView) {

		String[] fontSizes = ctx.getResources().getStringArray(
				R.array.font_size_items);

		int currentIndex = FontSizeUtils.getCurrentFontSizeIndex(ctx);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.menu_font_size);
		builder.setSingleChoiceItems(fontSizes, currentIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Save the setting
						FontSizeUtils.setCurrentFontSizeIndex(ctx, item);
						int styleID = FontSizeUtils.getCurrentNewsDetailsContentStyle(ctx);
						textView.setTextAppearance(ctx, styleID);
						dialog.dismiss();
					}
				});

		return builder.create();
	}
	
}
