/*
 * Shows the customers stored for appUserId in a RecyclerView, lets the user filter them with a
 * SearchView, and hands the tapped customer back to the caller. Each onResume reloads the list
 * from the CustomerStore. When the list is empty, the first time starts a background sync; after
 * that, the empty-state layout is shown. The sync thread reports back through syncHandler, which
 * shows a toast, reloads the list and ends the loading state. The syncing flag, written only in
 * setLoading, blocks the Up button, the Back key and the refresh icon while a sync runs, and the
 * chosen customer is passed back through the static selectedCustomer field rather than an Intent.
 */
package com.renriro.ui.activities;

import android.app.Activity;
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

import com.renriro.adapters.CustomerSelectAdapter;
import com.renriro.app.ZmActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity responsible for showing the list of customers to pick one from. 
 * From this list it's possible to search for a customer.
 */
public class CustomersSelectActivity extends ZmActivity {
	private FloatingActionButton addButton;
	private AppCompatActivity activity;
	private RecyclerView customersList;
	private LinearLayout noCustomersLayout;
	private Context context;
	private SearchView searchView;
	private CustomerSelectAdapter adapter;
	private List<CustomerInfo> customers;
	private ImageView syncImage;
	private Animation rotateAnimation;
	private boolean syncing;
	private FrameLayout progressLayout;
	private ProgressBar progressBar;
	private CustomerStore customerManager;
	private Toast toast;
	/**
	 * Set by the card click listener just before RESULT_OK is returned; being static, it outlives
	 * this activity and holds the last pick until it is overwritten.
	 */
	public static CustomerInfo selectedCustomer;
	/**
	 * This id and accountId stay -1 unless the launching Intent carries zfAppUserId, and both are
	 * passed unchanged to syncAllCustomers.
	 */
	private long selectedAppUserId = -1;
	private long accountId =  -1;
	/**
	 * Static; refreshCustomers passes it to listByAccount, so whatever value it holds when
	 * onResume runs decides which customers appear.
	 */
	public static long appUserId;
	/**
	 * Limits the automatic sync on an empty list to once per activity instance; after that, an
	 * empty result shows the empty-state layout instead of syncing again.
	 */
	private boolean syncRequested = false;

	/**
	 * Only wires views and icons; the list itself is first loaded in onResume, which follows
	 * onCreate, so customers and adapter are still null when this method ends.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		activity = this;
		customerManager = CustomerStoreFactory.create(context);
		// Set the correct layout for this activity
		setContentView(R.layout.customer_picker_activity);

		progressLayout = findViewById(R.id.flProgressList);
		progressBar = findViewById(R.id.pgbListLayout);
		// SRC_IN keeps the spinner drawable's shape and replaces its colour with the primary
		// colour.
		progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_IN);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(context.getString(R.string.customers));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		getSupportActionBar().setHomeButtonEnabled(true);
		rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_refresh);
		// Infinite repeat keeps the refresh icon spinning until setLoading(false) sets the count
		// to 0, which stops it after the current turn.
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		addButton = findViewById(R.id.fab);

		// Add icon of the FloatingActionButton
		IconicsDrawable iconDrawableAdd = new IconicsDrawable(context)
				.icon(GoogleMaterial.Icon.gmd_add)
				.color(ContextCompat.getColor(context, R.color.white)).sizeDp(20);
		addButton.setImageDrawable(iconDrawableAdd);		

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {					
				Intent intent = new Intent(context, AddCustomerActivity.class);
				startActivity(intent);					
			}
		});
		// The button is hidden right after its listener is set, so AddCustomerActivity cannot be
		// opened from here unless something makes the button visible.
		addButton.setVisibility(View.GONE);

		// Get the application user and account id of the selected application user
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			// accountId is read only when zfAppUserId is present; if accountId itself is missing
			// from the extras, Bundle.getLong returns 0 for it.
			if (bundle.containsKey("zfAppUserId"))
			{
				selectedAppUserId = bundle.getLong("zfAppUserId");
				accountId = bundle.getLong("accountId");
			}
		}

		customersList = findViewById(R.id.rvCustomers);
		noCustomersLayout = findViewById(R.id.llNoCustomers);

		ImageView customerIcon = findViewById(R.id.ivCustomerIcon);
		IconicsDrawable iconCustomers = new IconicsDrawable(context).icon(FontAwesome.Icon.faw_briefcase)
				.colorRes(R.color.white).paddingDp(5).sizeDp(80);

		customerIcon.setImageDrawable(iconCustomers);
	}	

	/**
	 * Up is refused while syncing: the toast is shown and false is returned. Other items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null){
			return true;
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			if(syncing)
			{
				showProcessingToast();
				return false;
			}
			// for back button on top of the activity
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshCustomers();
	}

	/**
	 * A first Back press is tracked and consumed here, so the decision to leave is made in
	 * onKeyUp, where the syncing flag is checked.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0) {
				event.startTracking();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Only a tracked, not cancelled release is swallowed while syncing. Any other release
			// goes to the superclass, which for a tracked Back ends in onBackPressed.
			if (event.isTracking() && !event.isCanceled()  && syncing) {
				showProcessingToast();
				return true;
			}
			return super.onKeyUp(keyCode, event);
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Called from onResume and after every sync result. Example: on the first resume with no
	 * stored customers, this starts syncCustomers and sets syncRequested; when the handler calls
	 * back here and the list is still empty, the empty-state layout is shown instead of a second
	 * sync.
	 */
	private void refreshCustomers() 
	{
		customers = new ArrayList<CustomerInfo>(); 
		customers = this.customerManager.listByAccount(appUserId, true);
		if (customers != null && customers.size() > 0)
		{
			// A new adapter is built each time rather than updating the old one, so any filter
			// typed earlier is dropped.
			showCustomerList();
		}
		else 
		{
			if (!syncRequested) 
			{
				syncCustomers();
				syncRequested = true;
			}
			else {
				customersList.setVisibility(View.GONE);
				progressLayout.setVisibility(View.GONE);
				noCustomersLayout.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	/**
	 * Installs a fresh layout manager and adapter over the current customers list; this adapter is
	 * the one the search box filters and the sync handler notifies.
	 */
	private void showCustomerList()
	{
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
		customersList.setLayoutManager(linearLayoutManager);
		adapter = new CustomerSelectAdapter(activity,customerClickListener, customers);
		customersList.setAdapter(adapter);
	} 
	
	/**
	 * Click Listener code for the card on the list of customers, sets the selected customer 
	 * and finishes the activity. 
	 */
	private View.OnClickListener customerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{

				// The card's tag must hold a CustomerInfo. A tag of another type throws
				// ClassCastException, which is caught and logged, and a null tag leaves the
				// activity open.
				selectedCustomer = (CustomerInfo) v.getTag();
				
				if (selectedCustomer != null) 
				{
					setResult(Activity.RESULT_OK);
					finish();
				}
			}catch (Exception ex){
				// Inside the listener, this is the anonymous listener object, so the log tag is
				// its class name rather than the activity's.
				Logger.log(this.getClass().getName(), "onCustomerClicked: "+ex.getMessage());
			}
		}
	};

	/**
	 * This may run after a sync has already started, so the spin is restarted on the newly
	 * inflated refresh view when syncing is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_customer_picker, menu);

		// Inflate the refresh menu item. 
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// This ImageView becomes the refresh item's action view; setLoading can only animate it
		// once this has run, because syncImage is null before.
		syncImage = (ImageView)inflater.inflate(R.layout.imageview_sync_rotate, null);

		MenuItem itemRefresh = menu.findItem(R.id.refreshDates);
		itemRefresh.setActionView(syncImage);

		syncImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Disable click while updating
				if (syncing)
				{
					showProcessingToast();
				}
				else {
					syncCustomers();
				}					
			}
		});

		if (syncing && syncImage != null && rotateAnimation != null)
		{
			syncImage.startAnimation(rotateAnimation);
		}

		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setQueryHint(context.getString(R.string.customer_search_hint));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(final String newText) {
				// Every path returns false, so SearchView keeps its default handling. An empty
				// query rebuilds the adapter to drop any filter; a missing adapter leaves the list as it is.
				if (TextUtils.isEmpty(newText)) {
					if (adapter != null && customers != null) {
						showCustomerList();
					}
					return false;
				} 
				else {

					if (adapter == null){
						return false;
					}

					if (adapter.getFilter() == null){
						return false;
					}

					// Filtering is delegated to the adapter's own Filter, and the null checks
					// above leave the list untouched when no adapter or Filter exists.
					adapter.getFilter().filter(newText);

					return false;
				}
			}
		});
		return true;
	}


	/**
	 * The previous toast is cancelled first, so repeated taps during a sync replace the message
	 * instead of queueing several.
	 */
	private void showProcessingToast()
	{
		if (toast != null)
		{
			toast.cancel();			
		}
		toast = Toast.makeText(context, R.string.processing_customers_info, Toast.LENGTH_SHORT);
		toast.show();
	} 
	
	// Handler for the results of the customers synchronization
		private Handler syncHandler = new Handler()
		{
			// The handler is built with the no-argument Handler constructor while the activity is
			// being constructed, so it is bound to the main looper; handleMessage can therefore
			// update views even though the sync runs on a worker thread.
			@Override
			public void handleMessage(Message msg) 
			{
				// Codes other than the four listed show no toast, but they still reload the list
				// and end the loading state below.
				switch (msg.what)
				{
					// Sync succeeded
					case 49:
						// Show success toast
						if (toast != null)
						{
							toast.cancel();
						}
						toast = Toast.makeText(context, R.string.updated, Toast.LENGTH_SHORT);
						toast.show();						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						break;
					// Sync returned no customers
					case 50:
						// Show error message toast
						if (toast != null)
						{
							toast.cancel();
						}
						toast = Toast.makeText(context, R.string.update_customers_no_data, Toast.LENGTH_SHORT);
						toast.show();
						break;
					// Sync failed
					case 51:
					case 52:
						// Show error message toast
						if (toast != null)
						{
							toast.cancel();
						}
						toast = Toast.makeText(context, R.string.error_connect_to_server, Toast.LENGTH_SHORT);
						toast.show();
						break;
				}        	
				// The reload comes first so the list matches the store after the sync;
				// setLoading(false) then hides the progress layout and makes the RecyclerView
				// visible.
				refreshCustomers();
				setLoading(false);
			}
		};
		
		/**
		 * Requests all the customers in the background from a thread.
		 */
		private void syncCustomers()
		{
			// The loading state is set on the calling thread before the worker starts, so syncing
			// is already true by the time any result reaches the handler.
			setLoading(true);
			// The sync runs on a plain thread and gets syncHandler, so its results come back on
			// the main looper rather than the worker thread.
			new Thread(new Runnable() 
			{
				public void run()
				{	
					customerManager.syncAllCustomers(accountId, selectedAppUserId, syncHandler);
				}
			}).start();
		}
		
		/**
		 * Helper method to make it easier to show the progress, given a set of 
		 * conditions and visibility for the widgets involved.
		 * @param isLoading Boolean that determines if the progress needs to be shown.
		 */
		private void setLoading(boolean isLoading)
		{		
			// syncing is the flag that the Back, Up and refresh paths all check.
			this.syncing = isLoading;
			if (!isLoading)
			{
				if (rotateAnimation != null)
				{
					// A repeat count of 0 lets the rotation finish its current turn and stop,
					// instead of cutting it off mid-spin.
					rotateAnimation.setRepeatCount(0);
				}								
				if (customersList != null)
				{
					customersList.setVisibility(View.VISIBLE);
				}
				if (progressLayout != null)
				{
					progressLayout.setVisibility(View.GONE);
				}				
			}
			else {
				if (syncImage != null)
				{
					if (rotateAnimation != null)
					{
						// The count is set back to INFINITE because an earlier setLoading(false)
						// left it at 0.
						rotateAnimation.setRepeatCount(Animation.INFINITE);
						syncImage.startAnimation(rotateAnimation);
					}					
				}	
				// The empty state and the list are hidden so that only the progress layout shows
				// while loading.
				if (noCustomersLayout != null)
				{
					noCustomersLayout.setVisibility(View.GONE);
				}
				if (customersList != null)
				{
					customersList.setVisibility(View.GONE);
				}
				if (progressLayout != null)
				{
					progressLayout.setVisibility(View.VISIBLE);
				}				
			}			
		}
}
