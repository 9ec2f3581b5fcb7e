/*
 * Shows the items of one list, chosen by the "listId" extra, and returns the row the user taps.
 * onResume waits 400 ms, then reads cached items through CustomerStore. If none are cached,
 * loadItemsFromServer runs syncCustomer on a new thread and reports back through resultHandler.
 * Code 58 rereads the cache and builds the list, while 57 and 59 only end loading with a toast.
 * The loading flag, changed through setLoading, switches between the progress view and the list,
 * spins the sync icon, and blocks Back and Up. A tap finishes with result code 12 and the item
 * under "selectedItem".
 */
package com.renriro.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.ListItemAdapter;
import com.renriro.app.ZmActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.ListItem;
import com.brarinix.zoemob.api.db.ListItemLoader;
import com.brarinix.zoemob.api.lists.CustomerStore;
import com.brarinix.zoemob.api.lists.CustomerStoreFactory;
import com.brarinix.zoemob.api.lists.ListItemStore;
import com.brarinix.zoemob.api.lists.ListItemStoreFactory;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

public class ListSelectActivity extends ZmActivity {
    /**
     * Set either by setupList, from selectedListId, or by a row tap; it is the item highlighted in
     * the adapter.
     */
    public ListItem selectedItem = null;
    /**
     * Id of the item to preselect; null or a negative value skips preselection.
     */
    public Long selectedListId = null;
    private Handler resultHandler;
    private List<ListItem> items;
    /**
     * True from setLoading(true) until a result code or the cache read ends the load; it is read
     * by onResume, onDestroy, the sync icon and the back handling.
     */
    private boolean loading;
    private Animation rotateAnimation;
    private ImageView syncIcon;
    private CustomerStore listManager;
    private FrameLayout progressContainer;
    private ProgressBar progressBar;
    private ListItemAdapter adapter;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private Long listId = null;
    private Context context;
    private Toast toast;
    private AppCompatActivity activity;
    /**
     * Passed to the adapter, and decides whether the column header stays visible.
     */
    private boolean showValue = false;
    private boolean returnDesc = false;
    private LinearLayout headerLayout;
    private FloatingActionButton addButton;

    /**
     * Each row view carries its ListItem as the tag; a null tag leaves the screen open, and a
     * failed cast is only logged.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ListItem item = (ListItem) v.getTag();
                selectedItem = item;
                if (selectedItem != null) {
                    Intent intent = new Intent();
                    intent.putExtra("selectedItem", selectedItem);
                    // The caller reads the item from the "selectedItem" extra when the result code
                    // is 12.
                    setResult(12, intent);
                    ListSelectActivity.this.finish();
                }
            } catch (Exception e) {
                Logger.error(this.getClass().getName(), "onCustomerClicked: " + e.getMessage());
            }
        }
    };

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        // Receives the result codes of the list sync started in loadItemsFromServer()
        resultHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // All branches update the action bar, the views and toasts, so they run on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (msg.what) {
                            case 58:
                                setLoading(false);

                                // Reset first, so a null loader leaves an empty list and goes on
                                // to the sync branch below.
                                items = new ArrayList<ListItem>();

                                ListItemLoader loader = listManager.getCustomer(listId);
                                if (loader != null) {
                                    loader.load(context);

                                    items = loader.getItems();
                                    getSupportActionBar().setTitle(loader.getTitle());
                                    if (!TextUtils.isEmpty(loader.getCode())) {
                                        getSupportActionBar().setSubtitle(loader.getCode());
                                    } else {
                                        // With no code and 7 items, the subtitle reads "7 "
                                        // followed by the items string; a null list counts as 0.
                                        int countProduct = items == null ? 0 : items.size();

                                        getSupportActionBar().setSubtitle(countProduct + " " + getString(R.string.items));
                                    }
                                }

                                // If the cache is still empty after a sync reports code 58,
                                // another sync is started here.
                                if (items == null || items.size() <= 0) {
                                    loadItemsFromServer();
                                } else {
                                    setLoading(false);
                                    setupList();
                                }

                                // Cancelling the previous toast keeps messages from queueing up
                                // behind each other.
                                if (toast != null) {
                                    toast.cancel();
                                }
                                toast = Toast.makeText(context, R.string.updated, Toast.LENGTH_SHORT);
                                toast.show();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            // Code 59 means the sync returned no data and code 57 means it could
                            // not reach the server; both only end loading and show a message.
                            case 59:
                                setLoading(false);
                                if (toast != null) {
                                    toast.cancel();
                                }
                                toast = Toast.makeText(context, R.string.updated_list_no_data, Toast.LENGTH_SHORT);
                                toast.show();
                                break;
                            case  57:
                                setLoading(false);
                                if (toast != null) {
                                    toast.cancel();
                                }
                                toast = Toast.makeText(context, R.string.error_connect_to_server, Toast.LENGTH_SHORT);
                                toast.show();
                                break;
                        }
                    }
                });

            }
        };

        context = this;
        activity = this;

        // Source of both the cached list (getCustomer) and the server sync (syncCustomer).
        listManager = CustomerStoreFactory.create(context);

        setContentView(R.layout.list_picker_activity);

        progressContainer = findViewById(R.id.flProgressList);
        progressBar = findViewById(R.id.pgbListLayout);
        // Tints the indeterminate spinner with the primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_IN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.loading));
        getSupportActionBar().setSubtitle(getString(R.string.wait));

        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_refresh);
        // Repeats forever until setLoading(false) sets the repeat count to 0.
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        addButton = findViewById(R.id.fab);
        IconicsDrawable shopIcon = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_add)
                .color(ContextCompat.getColor(context, R.color.white))
                .sizeDp(20);
        addButton.setImageDrawable(shopIcon);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(context, AddCustomerActivity.class);
                startActivity(intent);
            }
        });

        // Each value is replaced only when its key is present, so missing keys keep the defaults
        // declared on the fields.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                if (data.containsKey("listId")) {
                    listId = data.getLong("listId");
                }

                if (data.containsKey("selectedListId")) {
                    selectedListId = data.getLong("selectedListId");
                }

                if (data.containsKey("showValue")) {
                    showValue = data.getBoolean("showValue", false);
                }

                if (data.containsKey("returnDesc")) {
                    returnDesc = data.getBoolean("returnDesc", false);
                }
            }
        }

        // Without a list id, a toast is shown and setup stops early, leaving the add button
        // visible and the header as laid out.
        if (listId == null) {
            Toast.makeText(context, getString(R.string.error_list), Toast.LENGTH_LONG).show();
            return;
        }

        // The add button is set up above but hidden for every list that has an id.
        addButton.setVisibility(View.GONE);

        headerLayout = findViewById(R.id.llItensHeader);
        if (!showValue) {
            headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        // A null menu item is reported as handled without any action.
        if (mi == null) {
            return true;
        }

        switch (mi.getItemId()) {
            case android.R.id.home:
                // While loading, Up shows a toast instead of leaving.
                if (!showLoadingToast())
                    onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(mi);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A load still running from before the pause only restores the loading view, and its
        // result arrives through resultHandler.
        if (loading) {
            setLoading(true);

        } else {
            setLoading(true);
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    items = new ArrayList<ListItem>();

                    ListItemLoader loader = listManager.getCustomer(listId);
                    if (loader != null) {
                        loader.load(context);

                        items = loader.getItems();
                        getSupportActionBar().setTitle(loader.getTitle());
                        if (!TextUtils.isEmpty(loader.getCode())) {
                            getSupportActionBar().setSubtitle(loader.getCode());
                        } else {
                            int countProduct = items == null ? 0 : items.size();

                            getSupportActionBar().setSubtitle(countProduct + " " + getString(R.string.items));
                        }
                    }

                    if (items == null || items.size() <= 0) {
                        loadItemsFromServer();
                    } else {
                        setLoading(false);
                        setupList();
                    }

                }
            }, 400);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If the screen is destroyed mid-load and the cached list holds items, countByList is
        // called for that list's id.
        if (loading) {
            ListItemStore listItemStore = ListItemStoreFactory.create(context);
            ListItemLoader listLoader = listManager.getCustomer(listId);
            if (listLoader != null && listLoader.getCount() > 0) {
                listItemStore.countByList(listLoader.getListId());
            }
        }
    }

    private void setupList() {
        if (selectedListId != null && selectedListId >= 0) {

            // Every item is checked, so if several items match, the last match wins.
            for (ListItem l : items) {
                if (l.getId() == selectedListId) {
                    selectedItem = l;
                }
            }
        }

        recyclerView = findViewById(R.id.rvList);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);

        // A new adapter is built on each call from the current items, which replaces any filter
        // applied earlier.
        adapter = new ListItemAdapter(activity, showValue,itemClickListener, items);

        if (selectedItem != null) {
            adapter.setSelectedItem(selectedItem);
        }

        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_customer_picker, menu);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated image replaces the refresh menu item's view so it can spin; a tap starts a
        // sync unless one is already running.
        syncIcon = (ImageView) inflater.inflate(R.layout.imageview_sync_rotate, null);
        menu.findItem(R.id.refreshDates).setActionView(syncIcon);
        syncIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loading) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, R.string.processing_customers_info, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    loadItemsFromServer();
                }
            }
        });

        // If the menu is created while a load is already running, the icon starts spinning at
        // once.
        if (loading && syncIcon != null && rotateAnimation != null) {
            syncIcon.startAnimation(rotateAnimation);
        }

        MenuItem menuSearch = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuSearch.getActionView();
        searchView.setQueryHint(context.getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filters on every keystroke; returning false on submit leaves the default search
                // handling in place.
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }
                return false;
            }
        });

        return true;
    }

    /**
     * There is no guard here against a sync that is already running; only the sync icon checks
     * loading before calling.
     */
    private void loadItemsFromServer() {
        setLoading(true);

        Runnable run = new Runnable() {
            @Override
            public void run() {
                // syncCustomer runs on the new thread and replies to resultHandler with code 57,
                // 58 or 59.
                listManager.syncCustomer(listId, resultHandler);
            }
        };

        Thread t = new Thread(run);
        t.start();
    }

    private void setLoading(boolean is) {
        loading = is;

        if (!is) {
            // A repeat count of 0 lets the current turn of the icon finish instead of stopping it
            // mid-rotation.
            if (rotateAnimation != null)
                rotateAnimation.setRepeatCount(0);

            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }

            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
            }

        } else {
            // Starting a load also resets the action bar to the loading title and subtitle, which
            // the cache read replaces later.
            getSupportActionBar().setTitle(getString(R.string.loading));
            getSupportActionBar().setSubtitle(getString(R.string.wait));

            if (syncIcon != null && rotateAnimation != null) {
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                syncIcon.startAnimation(rotateAnimation);
            }

            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }

            if (progressContainer != null) {
                progressContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of the back key is tracked and consumed, so onKeyUp sees
        // isTracking(); repeated events go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Super is not called. While loading, this consumes the release; otherwise the screen
        // goes back.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            if (!showLoadingToast()) {
                onBackPressed();
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    // Blocks leaving the screen while a load is running
    private boolean showLoadingToast() {
        // Returns true while loading so callers skip going back; it reuses the error_list string
        // as its message.
        if (loading) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, getString(R.string.error_list), Toast.LENGTH_SHORT);
            toast.show();
            return true;
        }

        return false;
    }
}
