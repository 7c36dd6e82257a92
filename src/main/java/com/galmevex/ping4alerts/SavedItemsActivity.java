package com.galmevex.ping4alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.P4D.uxActivity.R;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.galmevex.ping4alerts.data.SavedItem;
import com.galmevex.ping4alerts.utils.DatabaseHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedItemsActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(SavedItemsActivity.class);
    
    private Context mContext;
    private SavedItemCursorAdapter mAdapter;
    private ListView listView;
    String filter = "";

    /**
     * Builds a cursor over saved items whose Title contains the current filter, oldest TimeSaved
     * first. An empty filter becomes "%%", which matches every non-null title. Returns null if the
     * query fails, and callers must accept that.
     */
    public Cursor getFilteredSavedItems() {
        DatabaseHelper helper = MainActivity.getHelper();
        QueryBuilder<SavedItem, Integer> queryBuilder = helper.getSavedItemDao().queryBuilder();
        AndroidCompiledStatement compiledStatement;
        Cursor cursor = null;
        
        try {
            String likeString = "%" + filter + "%";
            queryBuilder.where().like("Title", likeString);
            
            // the results will be ordered by time saved, oldest first
            queryBuilder.orderBy("TimeSaved", true);
            PreparedQuery<SavedItem> statement = queryBuilder.prepare();
            // The cast is needed because getCursor is only on the Android statement type. Only a
            // read-only connection is used, since this query never writes.
            compiledStatement = (AndroidCompiledStatement)statement.compile(
                    helper.getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);

            cursor = compiledStatement.getCursor();
        } catch (SQLException e) {
            log.error( "Error getting filtered saved items", e);
        }
        if (cursor != null) {
            // The count is discarded. The call only makes the cursor run its query here rather
            // than when the list first reads it.
            cursor.getCount();
        }
        return cursor;
    }   
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the ListView using a custom row layout and the ListView Cursor Adapter.
        // Also handles the click listener that opens the detail screen of a saved item.

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saveditems);
        
        mContext = this;
        Cursor cursor = getFilteredSavedItems();
        // Uses the boolean constructor because it checks for a null cursor; the int-flags
        // constructor does not.
        mAdapter = new SavedItemCursorAdapter(mContext, cursor, true /*autoRequery*/);
        
 
        listView = (ListView) findViewById(R.id.listView);
        View emptyView = findViewById(R.id.atip_empty_list_view);
        // The empty view also shows when the cursor is null, since the adapter then reports no
        // rows.
        listView.setEmptyView(emptyView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				try {
					// On selecting the item, show the Item on the detail screen
					SavedItem savedItem =
							MainActivity.getHelper().getSavedItemDao().queryForId((int)id);

			        Intent showDetailActivityIntent = new Intent(view.getContext(), SavedItemDetailActivity.class);
		            // Passing the whole SavedItem as an extra means it must stay Serializable or
		            // Parcelable.
		            showDetailActivityIntent.putExtra("SavedItemInfo", savedItem);
		
		            startActivity(showDetailActivityIntent);
		        } catch (SQLException e) {
		            log.error( "Error getting details for saved item", e);
		        }
			}
        });
    }
    
    //* Creates the Menu xml in the app bar and includes a Search Action with a search box.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        
        /** Search menu item is assigned to a variable */
        final MenuItem item = menu.findItem(R.id.action_search);
        
        /** Search Action bar is assigned to a variable */
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        
        searchView.setQueryHint(getString(R.string.search_hint));
   
        searchView.setIconifiedByDefault(true);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
          
            @Override
            public boolean onQueryTextChange(String newText) {
            	// Every keystroke changes the filter and runs the query again.
            	filter = newText;
            	refreshItems();
                return true;
            }
            
            //if user submits the search query, then onQueryTextSubmit() will be called
            @Override
            public boolean onQueryTextSubmit(String query) {
            	filter = query;
            	refreshItems();
                return true;
            }
         };

         SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
        	 @Override
        	 public boolean onClose() {
        		 searchView.setQuery("", false);
        		 searchView.setIconified(true);
        		 filter = "";
        		 refreshItems();
        		 return true;
        	 }
         };

         View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View v, boolean hasFocus) {
                 // Losing focus shows every item again, but the text in the search box is left as
                 // it is.
                 if (!hasFocus) {
                	 filter = "";
                	 refreshItems();
                 }
             }
         };

         searchView.setOnQueryTextListener(queryTextListener);
         searchView.setOnCloseListener(closeListener);
         searchView.setOnQueryTextFocusChangeListener(focusChangeListener);

         return super.onCreateOptionsMenu(menu);
        
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Home or Up button closes this activity.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // Ensures the list of saved items is refreshed whenever the activity resumes.
    @Override
    public void onResume() {
        super.onResume();
        // This also runs straight after onCreate, so the cursor opened there is replaced at once.
        // It picks up items saved or removed while the activity was in the background.
        refreshItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor closes the adapter's last cursor.
        mAdapter.changeCursor(null);
    }

    public void refreshItems() {
        // changeCursor closes the previous cursor. A null result leaves the list empty.
        mAdapter.changeCursor(getFilteredSavedItems());
        mAdapter.notifyDataSetChanged();
        if (listView != null) {
            listView.invalidate();
        }
    }

    /**
     * Cursor Adapter responsible for populating the list of items.
     */
    public class SavedItemCursorAdapter extends CursorAdapter {
    	private final Logger log = LoggerFactory.getLogger(SavedItemCursorAdapter.class);
    	
    	private Context mContext;
        private int numItems;

        /**
         * This constructor needs a non-null cursor because it calls getCount without checking.
         */
        public SavedItemCursorAdapter(Context context, Cursor cursor, int flags){
        	super(context, cursor, flags);
        	mContext = context;
            numItems = cursor.getCount();
        }

        public SavedItemCursorAdapter(Context context, Cursor cursor, boolean autoRequery){
        	super(context, cursor, autoRequery);
        	mContext = context;
            if(cursor != null){
                numItems =cursor.getCount(); 
            }
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Maps the current cursor row to a SavedItem and shows it in the row's views.
            SavedItemViewHolder itemHolder = (SavedItemViewHolder) view.getTag();
            try {
            	cursor.getPosition(); 
            	// A fresh prepared query is used only for its row mapper, which reads the cursor's
            	// current row. The cursor's column names must match the SavedItem table mapping.
            	SavedItem item = MainActivity.getHelper().getSavedItemDao().queryBuilder().prepare().mapRow(new AndroidDatabaseResults(cursor, null));
            	if (item != null) {
            		itemHolder.populate(item, cursor);
            	}
            } catch (SQLException e) {
            	log.error("Exception trying to populate view", e);
            } 
        }
 
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates the xml used for each row and attaches a view holder for its text views.
            View view = LayoutInflater.from(mContext).inflate(R.layout.saved_item_row, parent, false);
            
        	SavedItemViewHolder itemHolder = new SavedItemViewHolder();
            itemHolder.title = (TextView) view.findViewById(R.id.saved_txt_title);
            itemHolder.subTitle = (TextView) view.findViewById(R.id.saved_txt_subtitle);
            itemHolder.timeSaved = (TextView) view.findViewById(R.id.saved_txt_time_saved);

            // bindView reads this holder back, so every row view must come from newView.
            view.setTag(itemHolder);
 
            return view;
        }     

    }
    
    /**
     * Wrapper/ViewHolder for all the GUI in the row.
     * @see View.setTag(Object)
     * @see View.getTag()
     * Used to avoid using findViewById everytime
     */
    public class SavedItemViewHolder {
        public TextView title;
        public TextView subTitle;
        public TextView timeSaved;
        
        public void populate(SavedItem item, Cursor cursor) throws SQLException {
        	if (item != null) {
                this.title.setText(item.getTitle());
                this.subTitle.setText(item.getSubTitle());
                // TimeSaved must be epoch milliseconds. The span is resolved to the minute, and past
                // a week a date is shown instead of a relative span.
                String relTime = DateUtils.getRelativeDateTimeString(
                		title.getContext(), 
                		item.getTimeSaved(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                this.timeSaved.setText(relTime);
        	}
        }
    } 
}
