/*
 * Debug screen whose buttons act directly on the local stores: they clear customers, planned
 * visits and files, create a test customer, start syncs and attachment uploads, and schedule
 * alarms ten seconds ahead. The customer, settings and reading stores are built once in onCreate;
 * other stores are created from their factories at each click. Customer creation, customer sync
 * and attachment upload each run on a new thread and report nothing back to the screen. The dump
 * button joins the text from dumpAppInfo, dumpFiles and dumpPlannedVisits, in that order, and
 * passes it to an email app through a chooser.
 */
package com.renriro.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renriro.app.ZmActivity;
import com.renriro.general.AlarmScheduler;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.google.android.gms.maps.model.LatLng;
import com.brarinix.zoemob.api.company.CompanyStore;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.FileExtensions;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.visitphoto.RecordStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.CountryCoordinates;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DebugActivity extends ZmActivity
{
	/**
	 * This one address fills both EXTRA_EMAIL and the mailto: data URI of the report intent.
	 */
	private String supportEmail = "debug@reports.example";
	private Context context;
	/**
	 * A date format taken from the system's locale settings; it is used only for the date-range
	 * line of the planned-visit dump.
	 */
	private DateFormat dateFormat;
	private CustomerStore customerStore;
	private SettingsStore settings;
	private ReadingStore readingStore;

	/**
	 * The stores and date format are created here before any button can be tapped, because the
	 * field listeners below read customerStore, settings and readingStore at click time.
	 */
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
		settings = SettingsFactory.create(context);
		readingStore = ReadingStoreFactory.create(context);
		customerStore = CustomerStoreFactory.create(context);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		// Initialize the application
		ZmApplication.initialize();
		setContentView(R.layout.debug_activity);		
		LinearLayout languagesLayout = findViewById(R.id.llLanguages);
		languagesLayout.setVisibility(View.GONE);

		Button dumpButton = findViewById(R.id.btnDump);
		Button deleteAllCustomers = findViewById(R.id.btnDeleteAllCustomers);
		Button createCustomerTest = findViewById(R.id.btnCreateCustomer);
		Button syncCustomersBtn = findViewById(R.id.btnSyncCustomers);
		Button deleteAllListsBtn = findViewById(R.id.btnDeleteAllLists);
		Button deleteAllAccompBtn = findViewById(R.id.btnDeleteAllAccomp);
		Button syncAllFilesBtn = findViewById(R.id.btnSyncAllFiles);

		Button createFirstAlarm = findViewById(R.id.btnCreateFirstAlarm);
		Button createSecondAlarm = findViewById(R.id.btnCreateSecondAlarm);
		Button createThirdAlarm = findViewById(R.id.btnCreateThirdAlarm);
		Button run15SecAlarm = findViewById(R.id.btnAlarmsNewTest);

		final CompanyStore companyStore = CompanyStoreFactory.create(context);
		companyStore.countAll();

		Locale locale = GeneralHelper.getLocale(context);
		Logger.log("DebugActivity", "The country is: " + locale.getCountry() + " - and the LatLng: " + CountryCoordinates.coordinatesByCountry.get(locale.getCountry()));
		dumpButton.setOnClickListener(sendEmailListener);
		deleteAllCustomers.setOnClickListener(resetCustomersListener);
		createCustomerTest.setOnClickListener(createCustomerListener);
		syncCustomersBtn.setOnClickListener(syncCustomersListener);
		// Deletes all planned visits, then deletes the files with each of the five listed status
		// codes; files with any other status are kept.
		deleteAllListsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlannedVisitStoreFactory.create(context).deleteAll();

				RecordStoreFactory.create(context).count();

				FileStore fileStore = FileStoreFactory.create(context);
				fileStore.deleteByStatus("n");
				fileStore.deleteByStatus("w");
				fileStore.deleteByStatus("a");
				fileStore.deleteByStatus("d");
				fileStore.deleteByStatus("q");
			}
		});

		deleteAllAccompBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				CompanyStore companyStore = CompanyStoreFactory.create(context);
				companyStore.countAll();
			}
		});

		syncAllFilesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// uploadPendingAttachment runs on its own thread. Failures are only logged under the
				// DebugS3 tag, with nothing shown on screen.
				new Thread(new Runnable(){
					public void run(){

						try {
							SyncFactory.getSettingsSync(getApplicationContext()).uploadPendingAttachment();
						} catch (Exception ex) {
							Logger.log("DebugS3","Error: " + ex.getMessage());
						}
					}
				}).start();

			}
		});

		// The first three alarm buttons each schedule for now plus 1000 * 10 ms, that is 10 000
		// ms, and pass 0, 1 and 3 respectively as the last argument to scheduleAlarm.
		createFirstAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date date = new Date();
				date.setTime(System.currentTimeMillis() + (1000 * 10));
				AlarmScheduler.scheduleAlarm(context, date, 0);
			}
		});

		createSecondAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date date = new Date();
				date.setTime(System.currentTimeMillis() + (1000 * 10));
				AlarmScheduler.scheduleAlarm(context, date, 1);
			}
		});

		createThirdAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				companyStore.countAll();
				Date date = new Date();
				date.setTime(System.currentTimeMillis() + (1000 * 10));
				AlarmScheduler.scheduleAlarm(context, date, 3);
			}
		});

		// Schedules like the first alarm button, 10 000 ms ahead with 0, but first clears all
		// planned visits and sets newInstallShowNotifications to true, so the alarm fires with no
		// visits stored.
		run15SecAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				PlannedVisitStoreFactory.create(context).deleteAll();

				settings.putValue("newInstallShowNotifications", "true");

				Date date = new Date();
				date.setTime(System.currentTimeMillis() + (1000 * 10));
				AlarmScheduler.scheduleAlarm(context, date, 0);
			}
		});

	}

	/**
	 * Sets createCustomerTest to true before deleting every customer in the store.
	 */
	private View.OnClickListener resetCustomersListener = new View.OnClickListener() {
		public void onClick(View v) {			
			settings.putValue("createCustomerTest", "true");
			customerStore.deleteAll();			
		}
	};			

	/**
	 * Builds one test customer on a new thread, so the reading lookup, the address lookup, the add
	 * and syncAll all stay off the main thread.
	 */
	private View.OnClickListener createCustomerListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			new Thread(new Runnable() 
			{
				public void run()
				{	
					// The stored deviceId is the key for the reading lookup. A null reading sends
					// the location to the country fallback; the fallback tries the locale's
					// country entry, then the US entry.
					String deviceId = settings.getValue("deviceId");
					Reading2 reading = readingStore.getReading(deviceId);

					CustomerInfo testInfo = new CustomerInfo();
					testInfo.setName(getString(R.string.my_test_customer));
					testInfo.setStatus("n");
					testInfo.setForeignId(-1L);
					testInfo.setAccountId(10L);
					testInfo.setWeight(0);

					LatLng latLng;
					if (reading != null) 
					{
						latLng= new LatLng(reading.getLocation().getLatitude(), 
								reading.getLocation().getLongitude());
					}
					else 
					{
						// If we cannot get the Device Reading then set the location
						// of the test customer to the coordinates of the device's country
						Locale locale = GeneralHelper.getLocale(context);
						latLng = CountryCoordinates.coordinatesByCountry.get(locale.getCountry());
						if (latLng == null)
						{
							// Fall back to the US coordinates
							latLng = CountryCoordinates.coordinatesByCountry.get("US");
						}
					}

					// The doubles are stored as strings in their Double.toString form, so -23.5 is
					// stored as "-23.5".
					testInfo.setLocationLatitude(latLng.latitude+"");
					testInfo.setLocationLongitude(latLng.longitude+"");

					// A null address leaves every address field unset, but the customer is still
					// added and synced below.
					Address address = GeneralHelper.getAddressFromLatLng(context, new LatLng(latLng.latitude,latLng.longitude));

					// Fill in the address details when the location could be resolved
					if (address != null) 
					{
						testInfo.setAddress(GeneralHelper.valueOrDash(address.getThoroughfare()));
						testInfo.setAddressState(GeneralHelper.valueOrDash(GeneralHelper.getStateAbbreviation(address)));
						testInfo.setAddressNumber(GeneralHelper.valueOrDash(address.getSubThoroughfare()));
						// The city falls back to the sub-admin area when the locality is null.
						testInfo.setAddressCity(GeneralHelper.valueOrDash(address.getLocality() != null ? address.getLocality() : address.getSubAdminArea()));
						testInfo.setAddressArea(GeneralHelper.valueOrDash(address.getSubLocality()));
						testInfo.setAddressZipCode(GeneralHelper.valueOrDash(address.getPostalCode()));
						testInfo.setAddressCountry(GeneralHelper.valueOrDash(address.getCountryName()));
						testInfo.setAddressCountryCode(GeneralHelper.valueOrDash(address.getCountryCode()));
					}
					// A fresh store is created on the worker thread, and add runs before syncAll,
					// so the new record is already stored when the sync starts.
					CustomerStore customerManager = CustomerStoreFactory.create(context);
					customerManager.add(testInfo);
					customerManager.syncAll();
				}
			}).start();
		}
	};


	/**
	 * Runs syncAll on a new thread; no result or error is shown on screen.
	 */
	private View.OnClickListener syncCustomersListener = new View.OnClickListener() {
		public void onClick(View v) {			

			new Thread(new Runnable() 
			{
				public void run()
				{				
					customerStore.syncAll();
				}
			}).start();		
		}
	};			

	/**
	 * ACTION_SENDTO with a mailto: URI narrows the chooser to apps that handle mailto links. The
	 * body is the app info dump, then the files dump, then the planned-visit dump.
	 */
	private View.OnClickListener sendEmailListener = new View.OnClickListener() {

		public void onClick(View v) {		
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
			emailIntent.setData(Uri.parse("mailto:" + supportEmail));
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DEBUG APP - Bee Sellers");

			String emailMessage = "";
			String infoEmail = dumpAppInfo();
			emailMessage += infoEmail;

			String filesTxt = dumpFiles();
			emailMessage += filesTxt;

			String os1 = dumpPlannedVisits();
			emailMessage += os1;

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
			try {
				// If starting the chooser throws ActivityNotFoundException, a short toast is shown
				// instead of the activity crashing.
				startActivityForResult(Intent.createChooser(emailIntent, null), 10005);					
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(DebugActivity.this, "Verifique suas configurações de e-mail.", Toast.LENGTH_SHORT).show();
			}			

		}
	};

	/**
	 * Covers the five days up to now. Calendar.add moves the same instance back, so for example,
	 * at noon on day 10 the range runs from noon on day 5 to noon on day 10.
	 */
	private String dumpPlannedVisits() 
	{

		Calendar currentDateTime = Calendar.getInstance();
		// The end bound is taken before the Calendar is moved back, because the same instance
		// supplies both bounds; reversing the order would make the two bounds equal.
		int currentDate = CommonUtils.longMillisToSeconds(currentDateTime.getTimeInMillis());
		Date end = new Date();
		end.setTime(currentDateTime.getTimeInMillis());

		// How many days back to fetch
		currentDateTime.add(Calendar.DAY_OF_MONTH, -5);
		int startDate = CommonUtils.longMillisToSeconds(currentDateTime.getTimeInMillis());
		Date start = new Date();
		start.setTime(currentDateTime.getTimeInMillis());		

		List<Visit> allVisitsNoLimit = PlannedVisitStoreFactory.create(this).getByTimeRange(startDate, currentDate);

		String returnValue = "\n ======== DUMP PLANNED VISITS ======== \n";
		returnValue += "De  "+dateFormat.format(start)+" - até: "+ dateFormat.format(end)+"\n"; 

		returnValue += "\n\n";

		// A null or empty list prints a single placeholder line instead of rows.
		if (allVisitsNoLimit != null && allVisitsNoLimit.size() > 0) {
			for (Visit visit : allVisitsNoLimit) {

				// Writes one line per visit, with its fields in a fixed order separated by " | ",
				// so the rows line up as columns in the report.
				returnValue += visit.getRowId() + " | " + 
						visit.getPlannedVisitForeignId() + " | " + 
						visit.getCustomerForeignId() + " | " + 
						visit.getScheduledBy() + " | " +
						visit.getCompanyForeignId() + " | " +
						visit.getAccomplishedId() + " | " +
						visit.getPStatus() + " | " +
						visit.getVisitTypeId() + " | " +
						visit.getStartTime(false) + " | " +
						visit.getEndTime(false) + " | "+
						visit.getCheckinTime() + " | "+
						visit.getCheckoutTime() + " | "+
						visit.getReadingCheckin() + " | "+
						visit.getReadingCheckout() + " | "+
						visit.getCheckoutNote() + " | "+
						visit.getSyncStatus() + " | "+
						visit.getWaitTime() + " | "+
						visit.getWaitLastNotif() + "\n";
			}
		} else {
			returnValue += "SEM VISITAS "+ "\n";
		}		

		returnValue += "\n\n";

		return returnValue;
	}


	/**
	 * Reads the device key, device ids and HTTP token from settings, plus the package name and
	 * version. If the package lookup fails, the version stays "-"; otherwise versionName 2.1 with
	 * versionCode 21 prints as "2.1 (21)".
	 */
	private String dumpAppInfo() {
		// General Info
		String returnValue = "";
		SettingsStore settings = SettingsFactory.create(DebugActivity.this);		
		String deviceKey = settings.getValue("deviceKey");
		String deviceId = settings.getValue("deviceId");
		String uid = settings.getValue("deviceUID");
		String token = settings.getValue("httpToken");
		String version = "-";
		String packageName = context.getPackageName();

		int versionCode;

		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
			versionCode = pInfo.versionCode;
			version += " (" + versionCode + ")";

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		returnValue += "\n ======== INFO ======== \n\n";
		returnValue += "PackageName: "+packageName+"\n";
		returnValue += "PackageVersion: "+version+"\n";
		returnValue += "DevicKey: " + deviceKey+"\n";
		returnValue += "DeviceId: "+ deviceId + "\n";
		returnValue += "DeviceUId: " + uid + "\n";
		returnValue += "HttpToken: "+ token + "\n";

		returnValue +="\n\n"; 

		return returnValue;
	}

	/**
	 * Lists every file from fileStore.getAll on its own line, showing its type, status,
	 * description, path and S3 key, between a header and a blank-line footer.
	 */
	private String dumpFiles()
	{
		// FILES
		String returnValue = "";

		returnValue += "\n ======== FILES ======== \n";

		returnValue +="\n"; 

		FileStore fileStore = FileStoreFactory.create(this);
		List<FileExtensions> files = fileStore.getAll();

		for (FileExtensions file: files) {
			returnValue += "VISIT_ID: "+file.getType()+" - ";
			returnValue += "Status: "+file.getStatus()+" - ";			
			returnValue += "Desc: "+file.getDesc()+" - ";			
			returnValue += "Path: "+file.getPath()+" - ";			
			returnValue += "S3Key: "+file.getS3Key()+" - ";			
			returnValue += "Type: "+file.getType()+"\n";			
		}

		returnValue +="\n\n"; 

		return returnValue;
	}
}
