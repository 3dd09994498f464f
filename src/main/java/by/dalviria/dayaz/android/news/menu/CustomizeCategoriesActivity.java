/*
 * Lets the user choose which news categories are shown, listing either regular or video categories
 * as a multi-choice checklist according to an intent flag. A row is checked when its Category is
 * not hidden. Row clicks and the select-all and select-none handlers change only the in-memory
 * list, and onPause writes the whole list back through the DAO. The header button returns to the
 * home screen.
 */
package by.dalviria.dayaz.android.news.menu;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.entities.Category;

import com.j256.ormlite.android.apptools.OrmLiteBaseListActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CustomizeCategoriesActivity extends OrmLiteBaseListActivity<DatabaseHelper> {

    public static final String TAG = CustomizeCategoriesActivity.class.getSimpleName();

    private TextView title;

    private LinearLayout homeButton;

    private List<Category> categories;

    private CategoryDao categoryDao;

    private boolean isVideoNews = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(R.layout.activity_customize_categories);
       title = (TextView) findViewById(R.id.CT_title);
	title.setText(R.string.label_categories);
       homeButton = (LinearLayout) findViewById(R.id.section);
	homeButton.setOnClickListener(onClickListener);
	// Unlike getExtras(), getBooleanExtra returns false when the intent has no extras at all.
	isVideoNews = getIntent().getBooleanExtra("newsNewsResource", false);
	try {
	    categoryDao = getHelper().getCategoryDao();
	    // The list is loaded once here. Its positions are the list-view positions that
	    // onListItemClick and refreshListView use.
	    categories = isVideoNews ? categoryDao.getAllVideo() : categoryDao.getAll();
	} catch (SQLException e) {
	    Log.e(TAG, e.getMessage(), e);
	}
       List<String> categoryNames = new ArrayList<String>();
       for (Category category : categories) {
          categoryNames.add(category.getName());
       }
       ListView listView = getListView();
       // Names are added in the same order as categories, so row i always shows categories.get(i).
       setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, categoryNames));
       listView.setItemsCanFocus(false);
       listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
       // Must run after the adapter is set, to apply the saved hidden flags as the initial check
       // marks.
       refreshListView();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
       super.onListItemClick(l, v, position, id);
       // The ListView has already toggled the row, so its new checked state is mapped straight to
       // hidden.
       categories.get(position).setHidden(!getListView().isItemChecked(position));
    }

    @Override
    protected void onPause() {
       super.onPause();
	try {
	    // All categories are saved together on every pause, so changes persist when the screen is
	    // left; a failure is only logged.
	    categoryDao.update(categories);
	} catch (Exception e) {
	    Log.e(TAG, "Unable to save categories' 'disabled' value", e);
	}
    }


    /**
     * The View parameter matches the click-handler signature that Android expects.
     */
    public void onSelectAll(View v) {
       markAll(true);
    }

    public void onSelectNone(View v) {
       markAll(false);
    }

    /**
     * The model is changed first, and then refreshListView copies it into the check marks.
     */
    private void markAll(boolean checked) {
       for (Category category : categories) {
          category.setHidden(!checked);
       }
       refreshListView();
    }

    private void refreshListView() {
       ListView listView = getListView();
       for (int i = 0; i < categories.size(); i++) {
          listView.setItemChecked(i, !categories.get(i).isHidden());
       }
    }
    
    private OnClickListener onClickListener = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
	    ActivityStarter.startHomeActivity(CustomizeCategoriesActivity.this);
	}
    };
    

}
