package com.brarinix.zoemob.api.account;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.util.StringUtils;
import com.brarinix.zoemob.api.engine.StatusHolder;
import com.brarinix.zoemob.api.exceptions.ZmCompanyRegisterMissingInfo;
import com.brarinix.zoemob.api.http.HttpRequesterFactory;
import com.brarinix.zoemob.api.http.RequestSender;
import com.brarinix.zoemob.api.http.ResponseHandler;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * This class calls the Company Registration service, to create a new company
 * with all required data to do so, like user name and email.
 * 
 * It also sends some other pieces of info, like Industry type and Trial reason.
 */
public final class CompanySignupRequest
{
	/**
	 * Fields start as "" so register rejects them until they are set. A null passed to a setter
	 * is rejected the same way, because TextUtils.isEmpty treats null as empty.
	 */
	String companyName     = "";
	String userName        = "";
	String userEmail       = "";
	String userPassword    = "";
	String voucher         = "";
	String phoneNumber     = "";
	String industry        = "";
	List<String> trialObjectives = new ArrayList<String>();
	/**
	 * The ordered quantities default to 1 and are sent as decimal strings, for example "1".
	 */
	int orderedPanelUsers  = 1;
	int orderedAppUsers    = 1;
	
	private Context context;
	private SettingsStore settings;
	/**
	 * params is created once and never cleared. Calling register again resends the earlier keys,
	 * including a voucher or trialObjective set before.
	 */
	private Map<String, String> params = null;
	
	
	public CompanySignupRequest(final Context context)
	{
		this.context 	= context;
		this.settings   = SettingsFactory.create(this.context);
		this.params 	= new HashMap<String, String>();
	}

	/**
	 * Handles Callback from Company Signup Request
	 */	
	final class RegisterCallback extends ResponseHandler
	{
		@Override
		public void onError()
		{
			super.onError();
			try
			{
				JSONObject jsonBody = parseJson();
				if (jsonBody != null && jsonBody.length() > 0)
				{
					if (jsonBody.has("status"))
					{
						JSONObject jStatus = jsonBody.getJSONObject("status");
						if (jStatus != null && jStatus.length() > 0)
						{
							if (jStatus.has("code"))
							{
								// When code is missing or not an int, optInt yields 400, which
								// leads to the generic failure (2).
								int code = jStatus.optInt("code", 400);
								if (code == 427)
								{
									StatusHolder msg2 = new StatusHolder();
									msg2.setStatus(3);
									EventBus.getDefault().post(msg2);
									return;
								}
							}
						}
					}
				}
			}
			catch (Exception err)
			{
				// A JSON parse failure falls through to the generic failure post below.
				Logger.error(this.getClass().getName(), "Error to get json property from company signup register!");
			}
			StatusHolder msg = new StatusHolder(2);
			EventBus.getDefault().post(msg);
		}

		@Override
		public void onSuccess()
		{
			super.onSuccess();
			StatusHolder msg = new StatusHolder(1);
			EventBus.getDefault().post(msg);
		}
	}

	/**
	 * Makes the Call to the Company Registration service.
	 * 
	 * Checks that the required data is filled, prepares the Registration request
	 * parameters, defines the Callback handler for Company Registration, and
	 * sends the request.
	 * 
	 * @throws ZmCompanyRegisterMissingInfo
	 */
	public void register() throws ZmCompanyRegisterMissingInfo
	{
		// The checks run in this order, so the exception names the first missing field. Industry,
		// voucher and objectives are optional.
		if (TextUtils.isEmpty(companyName)) throw new ZmCompanyRegisterMissingInfo("Missing Company Name");
		if (TextUtils.isEmpty(userName))    throw new ZmCompanyRegisterMissingInfo("Missing User Name");
		if (TextUtils.isEmpty(userEmail))   throw new ZmCompanyRegisterMissingInfo("Missing User Email");
		if (TextUtils.isEmpty(userPassword)) 
			throw new ZmCompanyRegisterMissingInfo("Missing User Password");
		if (TextUtils.isEmpty(phoneNumber)) throw new ZmCompanyRegisterMissingInfo("Missing Phone Number");
		
		params.put("companyName", companyName);
		params.put("userName", userName);
		params.put("userEmail", userEmail);
		params.put("userPassword", userPassword);
		params.put("phoneNumber", phoneNumber);

		// Company name, user name and email are each sent twice under two different keys.
		params.put("tradingName", companyName);
		params.put("appUserName", userName);
		params.put("appUserEmail", userEmail);
		params.put("industry", industry);
		
		Locale currentLocation = Locale.getDefault();
		// Only the language part of the locale is sent, for example "pt" for pt_BR.
		String TxtLanguage = currentLocation.getLanguage();
		params.put("languageCode", TxtLanguage);

		String url = null;
		
		// Choose the service and url by the application package
		final String _package = context.getPackageName();
		// Only these two package names choose a URL and a zfServiceId. For any other package, url
		// stays null when it reaches HttpRequesterFactory.create.
		if (_package.equalsIgnoreCase("com.renriro"))
		{
			url = settings.getValue("workforceNewCompanyURL");
			params.put("zfServiceId", "3");
			if (TextUtils.isEmpty(url))
			{
				// The default URL is used right away and also saved for later calls.
				url = "https://panel.serviceone.example/ss/attendants/newCompany.php";
				settings.putValue("workforceNewCompanyURL", "https://panel.serviceone.example/ss/attendants/newCompany.php");
			}
		}
		else if (_package.equalsIgnoreCase("com.zlifecare"))
		{
			url = settings.getValue("lifecareNewCompanyURL");
			params.put("zfServiceId", "2");
			if (TextUtils.isEmpty(url))
			{
				url = "https://panel.servicetwo.example/ss/attendants/newCompany.php";
				settings.putValue("lifecareNewCompanyURL", "https://panel.servicetwo.example/ss/attendants/newCompany.php");
			}
		}
		
		// Post on the website the trial voucher if any was provided
		if (!TextUtils.isEmpty(voucher))
		{
			params.put("voucher", voucher);
		}
		// Set the ordered paid quantities for panel and appUsers
		String u1 = "" + this.orderedPanelUsers;
		String u2 = "" + this.orderedAppUsers;
		params.put("orderedPanelUsers", u1);
		params.put("orderedAppUsers", u2);
		// Set the trial objectives if we have some..
		if (this.trialObjectives != null && this.trialObjectives.size() > 0)
		{
			String txt = "";
			String[] arr = trialObjectives.toArray(new String[] {});
			// Objectives are joined with ",", so ["a","b"] is sent as "a,b".
			txt = StringUtils.join(",", arr);
			params.put("trialObjective", txt);
		}
		
		// Try to send request
		try
		{
			RequestSender req = HttpRequesterFactory.create(this.context, url);
			req.setHandler(new RegisterCallback());
			req.addParam("cmd", "");
			for (String p : params.keySet())
			{
				req.addParam(p, params.get(p));
			}
			// Send with a longer timeout
			req.sendWithTimeout(240000);
		}
		catch (Exception err)
		{
			// Failures here are only logged. No StatusHolder is posted, so subscribers get no
			// event.
			Logger.error(this.getClass().getName(), "-> register() ERROR: " + err.getMessage());
		}
	}
	
	/*---------------------------------------------------------------------------------------------
	 * Public Setters
	 * ---------------------------------------------------------------------------------------------
	 */
	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setUserEmail(String userEmail)
	{
		this.userEmail = userEmail;
	}
	
	/**
	 * Set the trial voucher code if any.
	 * @param voucher
	 */
	public void setVoucher(String voucher)
	{
		this.voucher = voucher;
	}

	public void setUserPassword(String userPassword)
	{
		this.userPassword = userPassword;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}
	
	/**
	 * Set the industry when creating the account.
	 * @param industry
	 */
	public void setIndustry(String industry)
	{
		this.industry = industry;
	}
	
	/**
	 * Given a List of String, set the trial objectives to be sent to the
	 * server when creating the company account.
	 * @param objectives
	 */
	public void setTrialObjectives(List<String> objectives)
	{
		this.trialObjectives = objectives;
	}
	
}
