/*
 * Runs a news search screen. Past queries stored through SearchDao feed the autocomplete
 * suggestions. Submitting a query starts MakeSearchTask, which saves the query and asks the remote
 * facade for matching ids, passing the ids of non-hidden categories. The result, the list adapter
 * and the current activity are kept in one State object, which is handed to the next instance
 * through onRetainNonConfigurationInstance when the activity is recreated. NewsAdapter2, wrapped
 * in BaseEndlessAdapter, fetches article data for those ids in portions and binds each row using
 * the matching search metadata and category name. Tapping a row opens the detail screen with every
 * result id, so the user can scroll through the results.
 */
package by.dalviria.dayaz.android.news.menu;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.adapter.BaseEndlessAdapter;
import by.dalviria.dayaz.android.common.adapter.EndlessAdapter;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.DateUtil;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.news.Constants;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.dao.SearchDao;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteException;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.NewsDataRemote;
import by.dalviria.dayaz.android.remote.beans.NewsSearchMetaRemote;
import by.dalviria.dayaz.android.remote.beans.SearchRequest;
import by.dalviria.dayaz.android.remote.beans.SearchResult;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends OrmLiteBaseActivity so that getHelper() gives the DatabaseHelper that the category and
 * search DAOs come from.
 */
public class SearchNewsActivity extends OrmLiteBaseActivity<DatabaseHelper> {
	
	public static final String TAG = SearchNewsActivity.class.getSimpleName();
	
	private TextView title;
	private LinearLayout homeButton;
	private AutoCompleteTextView searchField;
	private ListView newsList;
	private TextView found;
	
	private SearchDao searchDao;
	private RemoteFacade remoteFacade;
    private CategoryDao categoryDao;
	/**
	 * Holds everything that must outlive a rotation. A new activity instance gets the same object
	 * back from getLastNonConfigurationInstance, so plain fields are rebuilt but this is not.
	 */
	private State state;
    /**
     * Loaded once in onCreate, either the video set or all categories. getView also uses it to
     * look up category names.
     */
    private List<Category> categories; 
    /**
     * Contains only the ids of categories that are not hidden, and is sent with every search
     * request.
     */
    private ArrayList<String> categoryIds;
    /**
     * Read from the "newsNewsResource" extra, which defaults to false when absent. It chooses the
     * category set and is forwarded to the detail screen.
     */
    private boolean isVideoNews = false;
	
	private OnClickListener onClickListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        ActivityStarter.startHomeActivity(SearchNewsActivity.this);
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_news);
		
		title = (TextView)findViewById(R.id.CT_title);
		title.setText(R.string.label_search);
		
        found = (TextView)findViewById(R.id.CT_found);
        homeButton = (LinearLayout)findViewById(R.id.section);
        homeButton.setOnClickListener(onClickListener);
        
        Intent intent = getIntent();
        isVideoNews = intent.getBooleanExtra("newsNewsResource", false);
        
		// Built once per activity instance. It is shared by the search task and by the adapter's
		// background loading.
		remoteFacade = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(this)));
		try {
	        categoryDao = getHelper().getCategoryDao();
	        categories = isVideoNews ? categoryDao.getAllVideo() : categoryDao.getAll();
			searchDao = getHelper().getSearchDao();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		categoryIds = new ArrayList<String>();
		// Leaves hidden categories out, so search requests only name the categories that are
		// listed.
		for(Category category : categories){
		    if(!category.isHidden()){ 
		        categoryIds.add(category.getCategoryId());
		    
		    }
		}
        
		newsList = (ListView)findViewById(R.id.newsList);
		newsList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The loading row from getPendingView is inflated without a tag, so holder is null
                // there and the tap is ignored.
                NewsAdapter2.ViewHolder holder = (NewsAdapter2.ViewHolder) view.getTag();
                if (holder != null) {
                    // Collects every result id in result order, not only the loaded rows, so the
                    // detail screen can scroll across the whole result.
                    String[] ids = new String[state.list.items.size()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = state.list.items.get(i).id;
                    }
                    ActivityStarter.startNewsDetailsActivityWithScrolling(SearchNewsActivity.this, holder.meta.id, holder.meta.categoryId,  isVideoNews, ids, getString(R.string.label_search));
                }
            }
        });
		
		findViewById(R.id.search_conrols);
		
		// This is non-null only when the previous instance returned its State from
		// onRetainNonConfigurationInstance during a configuration change.
		state = (State)getLastNonConfigurationInstance();
		
		if(state == null){
		    state = new State();
		} else {
		    // Reusing the retained adapter keeps rows that are already loaded, so they need not be
		    // fetched again.
		    if(state.adapter != null){
		        newsList.setAdapter(state.adapter);
		    }
		    // Restores the found label from the number of result ids, or 0 when the search
		    // produced no list.
		    if(state.searchText != null && !"".equals(state.searchText) ){
		        if(state.list != null){
		            found.setText(getString(R.string.label_search_result, (state.list != null && state.list.items != null) ? state.list.items.size() : 0));
		        } else {
                    found.setText(getString(R.string.label_search_result, 0));
                }
		    } 
		}
		// A search still running after a rotation hands its results to this screen.
		state.screen = this;
		
		// Starts empty and is refilled from stored queries on every text change.
		final ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(this, R.layout.list_item_search);
		
		searchField = (AutoCompleteTextView)findViewById(R.id.acSearchField);
		searchField.setAdapter(arrAdapter);
		searchField.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence searchString, int start, int before, int count) {
                // Each change clears the suggestions and queries past requests that match the
                // current text. If the query throws SQLException, the suggestions stay cleared.
                arrAdapter.clear();
                try {
                    List<String> requests = searchDao.getSearchRequests(searchString.toString());
                    for(String req : requests){
                        arrAdapter.add(req);
                    }
                } catch (SQLException e) {
                    Log.e(TAG, "unable to get search requests");
                }
                arrAdapter.notifyDataSetChanged();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
		
        searchField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a search, but returning true consumes every editor
                // action.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    searchClick(null);
                }
                return true;
            }
        });
		
		
        //focus losing listener
        searchField.setOnFocusChangeListener(new OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(view == searchField && !hasFocus){
                    // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
                    InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
                    //hide keyboard
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0); 
                }
            }
        });
	}
	
    /**
     * Also called from the editor listener with a null view; the view argument is not read. Only
     * an exactly empty text is rejected, so text of spaces still starts a search.
     */
    public void searchClick(View view) {
        // The text is stored in state before the task starts, so a recreated screen can tell that
        // a search was made.
        state.searchText = searchField.getText().toString();
        if("".equals(state.searchText)){
            Toast.makeText(this, R.string.msg_type_search_text, Toast.LENGTH_SHORT).show();
        } else {
            InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
            //hide keyboard
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0); 
            new MakeSearchTask().execute(state.searchText);
        }
    }
	
	@Override
	public Object onRetainNonConfigurationInstance(){
	    return state;
	}
	
    /**
     * doInBackground does the database insert and the network call off the UI thread;
     * onPostExecute applies the result on the UI thread. The Long result is always null and never
     * read.
     */
    private class MakeSearchTask extends AsyncTask<String, Integer, Long> {
        private String text = "";
        private SearchResult list;
        @Override
        protected Long doInBackground(String... params) {
            // With no parameters nothing is fetched, so list stays null and onPostExecute shows a
            // count of 0.
            if(!(params == null || params.length < 1)){
                String txt = params[0];
                text = txt;

                try {
                    // The query is saved before the remote call, so it appears among the
                    // suggestions even when the search fails.
                    searchDao.insert(txt);
                    // Handed to state in onPostExecute, together with the new adapter, so rows
                    // shown meanwhile keep their list; on RemoteException it stays null, so no
                    // earlier result stands for this query.
                    list = remoteFacade.searchNews(new SearchRequest(txt, categoryIds));
                } catch (RemoteException e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Long result) {
            // Uses state.screen rather than the enclosing activity, because after a rotation this
            // task's outer instance is the destroyed one.
            SearchNewsActivity screen = state.screen;
            state.list = list;
            // Every search gets a fresh, empty adapter. Its rows arrive only through
            // cacheInBackground and appendCachedData.
            screen.newsList.setAdapter(new BaseEndlessAdapter(screen.new NewsAdapter2(screen, R.layout.list_item_search_news)));
            state.adapter = screen.newsList.getAdapter();
            if(state.list != null){
                // Shows the number of matching ids, not the number of rows loaded so far.
                screen.found.setText(getString(R.string.label_search_result, (state.list != null && state.list.items != null) ? state.list.items.size() : 0));
            } else {
                screen.found.setText(getString(R.string.label_search_result, 0));
            }
        }
    }
	
    /**
     * The adapter holds the fetched NewsDataRemote rows, while state.list holds the ids and
     * metadata (date, category) in result order. cacheInBackground fetches the next portion and
     * appendCachedData adds it to the adapter.
     */
    public class NewsAdapter2 extends ArrayAdapter<NewsDataRemote> implements EndlessAdapter  {
        
        private LayoutInflater layoutInflater;
        private ImageLoader loader;
        /**
         * Written by cacheInBackground and read by appendCachedData.
         */
        private List<NewsDataRemote> dataPortion;
        private int layout;
        
        NewsAdapter2(Context context, int layout) {
            super(context, layout);
            layoutInflater =  LayoutInflater.from(context);
            loader = ImageLoader.getInstance(context);
            this.layout = layout;
        }
        
        /**
         * meta and data are kept so that the list's click handler can read a row's id and category
         * from the view tag.
         */
        class ViewHolder {
            public TextView title;
            public ImageView image;
            public TextView description;
            public ImageView star;
            public NewsSearchMetaRemote meta;
            public NewsDataRemote data;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            NewsDataRemote ndr = getItem(position);
            NewsSearchMetaRemote nmr = null;
            // Finds the metadata by a linear scan over all results, so binding a row costs time
            // proportional to the result size.
            for(NewsSearchMetaRemote meta : state.list.items){
                if(meta.id.equals(ndr.id)){
                    nmr = meta;
                    break;
                }
            }
            
            // A recycled view already carries its ViewHolder in its tag, so only a new view is
            // inflated and wired.
            if (view == null) {
                view = layoutInflater.inflate(layout, null);
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.news_title);
                holder.image = (ImageView) view.findViewById(R.id.news_image);
                holder.description = (TextView) view.findViewById(R.id.news_description);
                holder.star = (ImageView) view.findViewById(R.id.news_star);
                view.setTag(holder);
            } 
            
            final String id = ndr.id;
            final String title = ndr.title;
            final String summary = ndr.summary;
            String imageUrl = ndr.frontImageUrl;
            // The publish date comes from the search metadata, not from the fetched article data.
            final Date publishDate = nmr.pubDate;
            final String shortUrl = ndr.shortUrl;
            
            final ViewHolder viewHolder = (ViewHolder)view.getTag();
            viewHolder.data = ndr;
            viewHolder.meta = nmr;
            
            //Image
            
            if(imageUrl != null && imageUrl.length()>0) {
                viewHolder.image.setVisibility(View.VISIBLE);
            } else {
                viewHolder.image.setVisibility(View.GONE);
            }
            viewHolder.image.setTag(imageUrl);
            // The loader is called even when the URL is null or empty, and the image view is
            // hidden in that case.
            loader.displayImage(imageUrl, viewHolder.image);
            
            
            //Description
            
            String descriptionText = summary;
            // A summary made only of whitespace is treated as absent.
            if(descriptionText != null) {
                descriptionText = descriptionText.trim();
                if("".equals(descriptionText))
                    descriptionText = null;
            }
            
            // The date prefix gets its own color. With the pattern "dd.MM.yy HH:mm" the span
            // covers the first 14 characters. When there is no summary, the whole view is hidden,
            // date included.
            if(publishDate != null) {
                String pubDate = DateUtil.getFormattedDate(publishDate, "dd.MM.yy HH:mm");
                SpannableString text = new SpannableString(pubDate + " " + descriptionText);
                text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_publish_date)), 0, pubDate.length(), 0);
                viewHolder.description.setText(text, TextView.BufferType.SPANNABLE); 
                viewHolder.description.setVisibility(descriptionText != null ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.description.setText(descriptionText);
                viewHolder.description.setVisibility(descriptionText != null ? View.VISIBLE : View.GONE);
            }
            
            //Star
            
            viewHolder.star.setVisibility(View.GONE);
            
            // Category ids are compared ignoring case. With no match the title is shown without a
            // category.
            String categoryTitle = "";
            if(categories != null){
                for(Category cat : categories){
                    if(cat.getCategoryId().equalsIgnoreCase(viewHolder.meta.categoryId)){
                        categoryTitle = cat.getName();
                        break;
                    }
                }
            }

            if(categoryTitle != null && !"".equals(categoryTitle)){
                viewHolder.title.setText(getString(R.string.search_category_title_pattern, categoryTitle, title));
            } else {
                viewHolder.title.setText(title);
            }
            
            return view;
        }
        
        @Override
        public View getPendingView(ViewGroup parent) {
            // The loading row has no ViewHolder tag, which the click handler relies on to ignore
            // taps on it.
            return getLayoutInflater().inflate(R.layout.list_item_loading, null);
        }

        @Override
        public boolean cacheInBackground() {
            try{
                int oldCount = getCount();
                List<String> ids = new ArrayList<String>();
                for(int i = oldCount; i < (oldCount + Constants.NEWS_PORTION_SIZE) && i < state.list.items.size(); i++){
                    ids.add(state.list.items.get(i).id);
                }
                dataPortion = remoteFacade.getData(ids);
                return oldCount + dataPortion.size() < state.list.items.size();
            } catch(RemoteException e) {
                // A RemoteException is rethrown unchecked, because this method's signature
                // declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void appendCachedData() {
            // Adds the portion in fetched order. dataPortion is null until the first fetch has
            // returned.
            if(dataPortion != null){
                for(NewsDataRemote data : dataPortion){
                    add(data);
                }
            }
        }

    }
    
    
    /**
     * Carried across configuration changes. Each onCreate sets screen, and the search task reads
     * it to find the live activity.
     */
    private class State{
        public ListAdapter adapter;
        public SearchResult list;
        public String searchText;
        public SearchNewsActivity screen;
    }
	
}
