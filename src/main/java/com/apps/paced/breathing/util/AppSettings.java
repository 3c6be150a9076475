/*
 * Keeps app settings in a private SharedPreferences file behind one shared instance, storing every
 * value as a string. Longs and booleans are converted both ways, per-profile values use keys of
 * the form "profileName,key", and profile names and purchaseable ids are kept as comma-joined
 * lists. Reads through getString fall back to a legacy SQLite settings table and then to the
 * caller's default, and write the result back so the next read finds it in preferences. setString
 * marks the settings changed, and saveIfChanged then notifies BackupManager. Static helpers build
 * the profile, volume and upgrade dialogs and turn numeric result codes into error toasts.
 */
package com.apps.paced.breathing.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.apps.paced.breathing.R;
import com.apps.paced.breathing.billing.PurchaseListAdapter;
import com.apps.paced.breathing.billing.PurchaseResultHandler;
import com.apps.paced.breathing.billing.Purchasable;
import com.apps.paced.breathing.profiles.Profile;

public class AppSettings {
	/**
	 * Set by the constructor; readLegacySetting swaps it for the application context if opening
	 * the legacy database throws.
	 */
	private static Context appContext;
	/**
	 * Set by setString and cleared by saveIfChanged, so a batch of writes leads to one backup
	 * request.
	 */
	private boolean changed = false;
	/**
	 * Open only while readLegacySetting runs; closeDatabase closes it and resets it to null after
	 * each lookup.
	 */
	private static SQLiteDatabase database;
	private static AppSettings instance;
	private BackupManager backupManager;
	private static SharedPreferences prefs;
	/**
	 * Static copy of the "selected-profile" preference, filled by the constructor and updated by
	 * selectProfile. It is null until the first getInstance call.
	 */
	private static String selectedProfile;
	
	private AppSettings(Context context) {
		AppSettings.appContext = context;
		prefs = context.getSharedPreferences("paced-breathing-prefs", Context.MODE_PRIVATE);
		backupManager = new BackupManager(context);
		selectedProfile = prefs.getString("selected-profile", 
				context.getString(R.string.default_profile_name));
		
		// getLong reports 0 when nothing is stored, so only the first construction records the
		// install time that getTimeSinceInstall uses.
		if (getLong("install_time", 0) == 0) {
			setLong("install_time", System.currentTimeMillis());
		}
	}
	
	// prevent multi-threads from creating a new instance before it exists
	public static synchronized AppSettings getInstance(Context context) {
		// The context is used only when no instance exists. Until release clears the instance,
		// later calls return the same one whatever context they pass.
		if (instance == null) {
			instance = new AppSettings(context);
		}
		return instance;
	}
	
	public void saveIfChanged() {
		if (changed) {
			// BackupManager.dataChanged asks the Android backup service to schedule a backup of
			// this app's data.
			backupManager.dataChanged();
			changed = false;
		}
	}
	
	public void release() {
		saveIfChanged();
		// The static preferences and the selected profile stay loaded, and the next getInstance
		// builds a new instance that rereads them.
		instance = null;
	}

	public synchronized String getString(String key, String def) {
		// With a null default, a missing key and a stored empty string both count as absent and
		// take the fallback path.
		String setting = prefs.getString(key, null);
		if (TextUtils.isEmpty(setting)) {
			// If SharedPreferences are empty, check old database.
			// This is only applicable to installs made when this Application
			// used a SQLiteDatabase for its settings.
			setting = readLegacySetting(key);
			if (TextUtils.isEmpty(setting)) {
				setting = def;
			}
			// Writing the result back means the legacy table and the default are consulted only
			// once per key. For example, getLong("volume", 100) with nothing stored saves "100",
			// and later reads return it from preferences.
			setString(key, setting);
		}
		return setting;
	}
	
	public synchronized void setString(String key, String value) {
		// commit writes synchronously, so the value is stored before this method returns.
		prefs.edit().putString(key, value).commit();
		changed = true;
	}
	
	/**
	 * Reads a setting from the legacy SQLiteDatabase settings store,
	 * creating the settings table if it does not exist.
	 * 
	 * @param key The key of the entry to return
	 * @return A String containing the desired setting's value, or an empty
	 * String if it could not be found
	 */
	@Deprecated
	private String readLegacySetting(String key) {
		String value = "";
		
		try {
			if (database == null) {
				// Opened lazily. Because closeDatabase runs at the end of each lookup, the
				// database is reopened on every legacy read.
				database = appContext.openOrCreateDatabase("PACEDBREATHINGSETTINGS", Context.MODE_PRIVATE, null);
			}
		} catch (Exception e) {
			// If the first open throws, the open is tried once more with the application context
			// outside the try, so a second failure reaches the caller of getString.
			appContext = appContext.getApplicationContext();
			if (database == null) {
				database = appContext.openOrCreateDatabase("PACEDBREATHINGSETTINGS", Context.MODE_PRIVATE, null);
			}
		}
		Cursor check = database.rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' AND name='settings'", null);
		// The table is created when it is missing, so the SELECT below finds a table even on a
		// fresh install.
		if (check.getCount() > 0) {
			//Do Nothing
		} else {
			//Table doesn't exist...create it
			database.execSQL("CREATE TABLE IF NOT EXISTS settings (id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "key VARCHAR(50), " + "value VARCHAR(50));");
		}
		check.close();
		
		// The key is bound as a query parameter rather than joined into the SQL text.
		Cursor c = database.rawQuery("SELECT value FROM settings WHERE settings.key = ?", 
				new String[] {key});
		
		try
		{					
			// When several rows share the key, only the first row's value is returned.
			c.moveToFirst();
			if (c.getCount() > 0) {
				int columnIndex = c.getColumnIndex("value");		
				value =  c.getString(columnIndex);
			} else {
				value = "";
			}
		}catch (Exception e) {
			// Any error while reading the cursor is treated as a missing setting.
			value = "";
		}
		c.close();
		closeDatabase();
		
		return value;
	}

	public void setLong(String key, long value) {
		setString(key, "" + value);
	}
	
	public long getLong(String key, long def) {
		// Long.parseLong throws NumberFormatException if the stored text is not a decimal number;
		// loadProfile catches this.
		return Long.parseLong(getString(key, "" + def));
	}

	public boolean getBoolean(String key, boolean def) {
		// Boolean.parseBoolean returns true only for "true", ignoring case, so any other stored
		// text reads as false.
		return Boolean.parseBoolean(getString(key, "" + def));
	}

	public void setBoolean(String key, boolean value) {
		setString(key, "" + value);
	}
	
	public boolean getBoolean(String profileName, String key, boolean def) {
		// The profile name and key are joined with a comma, so a profile named "Work" stores its
		// inhale start under "Work,startin".
		return getBoolean(profileName + "," + key, def);
	}
	
	public long getLong(String profileName, String key, long def) {
		return getLong(profileName + "," + key, def);
	}
	
	public void setBoolean(String profileName, String key, boolean value) {
		setBoolean(profileName + "," + key, value);
	}
	
	public void setLong(String profileName, String key, long value) {
		setLong(profileName + "," + key, value);
	}
	
	@Deprecated
	private static void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
	
	private synchronized String getProfilesList() {
		// With no stored list, the list holds only the default profile name, so a fresh install
		// has exactly one profile.
		return prefs.getString("profiles-list", 
				appContext.getString(R.string.default_profile_name));
	}
	
	private synchronized String getPurchaseablesList() {
		return prefs.getString("purchaseables-list", "");
	}
	
	public int getTheme() {
		int setting = (int)getLong("theme", 2);
		
		// Stored code 1 gives the dark theme; 2 and every other value give the light theme.
		switch (setting) {
		case 1:
			return R.style.Theme_Paced_Dark;
		case 2:
		default:
			return R.style.Theme_Paced_Light;
		}
	}
	
	public void setTheme(int value) {
		// Every style other than the dark theme is saved as code 2.
		setLong("theme", value == R.style.Theme_Paced_Dark ? 1 : 2);
	}
	
	public void setVolume(int value) {
		setLong("volume", value);
	}
	
	public int getVolume() {
		return (int)getLong("volume", 100);
	}
	
	public void saveProfile(Profile p) {
		// Saves under the currently selected profile name.
		saveProfile(selectedProfile, p);
	}

	public void saveProfile(String profileName, Profile p) {
		// Only the initial and final phase lengths are stored; loadProfile rebuilds the current
		// phase lengths from the initial ones.
		setLong(profileName, "startin", p.initialInhale);
		setLong(profileName, "startinhold", p.initialHoldIn);
		setLong(profileName, "startout", p.initialExhale);
		setLong(profileName, "startouthold", p.initialHoldOut);
		setLong(profileName, "finishin", p.finalInhale);
		setLong(profileName, "finishinhold", p.finalHoldIn);
		setLong(profileName, "finishout", p.finalExhale);
		setLong(profileName, "finishouthold", p.finalHoldOut);
		setBoolean(profileName, "screenAwake", p.keepScreenOn);
		setBoolean(profileName, "vibrateEnabled", p.vibrationEnabled);
		setLong(profileName, "sound", p.soundResId);
		setLong(profileName, "totaltime", p.sessionTimeLimit);
		setLong(profileName, "ramptime", p.completionDuration);
	}
	
	public Profile loadProfile(String profileName) {
		// Each default is the value a new Profile already holds, so a profile with no saved keys
		// loads with the Profile defaults.
		Profile p = new Profile();
		
		try {
			// The current phase lengths start equal to the initial ones.
			p.inhale = p.initialInhale = 
					getLong(profileName, "startin", p.initialInhale);
			p.holdIn = p.initialHoldIn =
					getLong(profileName, "startinhold", p.initialHoldIn);
			p.exhale = p.initialExhale =
					getLong(profileName, "startout", p.initialExhale);
			p.holdOut = p.initialHoldOut =
					getLong(profileName, "startouthold", p.initialHoldOut);
			
			p.finalInhale = getLong(profileName, "finishin", p.finalInhale);
			p.finalHoldIn = getLong(profileName, "finishinhold", p.finalHoldIn);
			p.finalExhale = getLong(profileName, "finishout", p.finalExhale);
			p.finalHoldOut = getLong(profileName, "finishouthold", p.finalHoldOut);
			
			p.keepScreenOn = getBoolean(profileName, "screenAwake", 
					p.keepScreenOn);
			p.vibrationEnabled = getBoolean(profileName, "vibrateEnabled", 
					p.vibrationEnabled);

			// A value of -1 marks a profile saved before the sound field existed.
			p.soundResId = (int)getLong(profileName, "sound", -1);
			
			if (p.soundResId < 0) {
				// Upgrading old profile to the new Profile model.
				p.setSoundMode(getBoolean(profileName, "soundEnabled",
						p.soundOn), getBoolean(profileName, "binauralEnabled", 
						p.binauralSound));
				// Saving the converted value makes later loads skip this upgrade step.
				setLong(profileName, "sound", p.soundResId);
			}
			
			p.sessionTimeLimit = getLong(profileName, "totaltime",
					p.sessionTimeLimit);
			p.completionDuration = getLong(profileName, "ramptime",
					p.completionDuration);
		} catch (Exception e) {
			// A parse failure stops loading at that field. The fields after it keep their Profile
			// defaults, and the partly loaded profile is still returned.
			e.printStackTrace();
		}
		
		return p;
	}
	
	public static String getSelectedProfile() {
		return selectedProfile;
	}
	
	public static void showNewProfileDialog(Activity activity, ProfileCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.new_profile_dialog, null);
		EditText input = (EditText)v.findViewById(R.id.name);
		
		builder.setTitle(R.string.new_profile_dialog_title)
			.setView(v)
			.setPositiveButton(R.string.new_profile_dialog_button, 
					new NewProfileClickListener(input, callback, activity));
		
		builder.show();

		// Posting to the input's queue makes the keyboard request run after show() has returned,
		// not during dialog setup.
		if (input != null) {
			// Show software keyboard for the name input
			input.post(new ShowKeyboardRunnable(activity, input));
		}
	}
	
	public static void showDeleteProfileDialog(Activity activity, ProfileCallback callback,
			String[] profileNames) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		// A click reports the item's index, and DeleteProfileClickListener maps it back to a name
		// in this same array.
		builder.setTitle(R.string.delete_profile_dialog_title)
			.setItems(profileNames, 
					new DeleteProfileClickListener(callback, profileNames, activity));
		
		builder.show();
	}
	
	public static void showVolumeDialog(Activity activity, VolumeCallback callback,
			int startValue) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.volume_dialog, null);
		SeekBar volumeBar = (SeekBar)v.findViewById(R.id.value);
		
		if (volumeBar != null) {
			volumeBar.setProgress(startValue);
		}
		
		builder.setTitle(R.string.volume_dialog_title)
			.setView(v)
			.setPositiveButton(android.R.string.ok, 
					new VolumeClickListener(volumeBar, callback));
		
		builder.show();
	}
	
	public static void dismissAndShowError(Context c, DialogInterface d, int resultCode) {
		// With a null dialog, nothing is dismissed and no error is shown. Result code 0 means
		// success and also shows nothing.
		if (d != null) {
			d.dismiss();

			if (resultCode != 0) {
				showErrorMessage(c, resultCode);
			}
		}
	}
	
	static void showErrorMessage(Context context, int resultCode) {
		int messageId = 0;
		
		// The codes come from addProfile, selectProfile, deleteProfile and showUpgradeDialog: 1 is
		// a comma in the name, 2 a name over 15 characters, 3 a duplicate, 4 an empty name, 5 not
		// found, 6 the last profile, 7 the selected profile and 8 nothing to buy. Any other code,
		// 0 included, leaves messageId at 0 and shows no toast.
		switch (resultCode) {
		case 1:
			messageId = R.string.illegal_char_error_message;
			break;
		case 2:
			messageId = R.string.name_length_error_message;
			break;
		case 3:
			messageId = R.string.duplicate_name_error_message;
			break;
		case 5:
			messageId = R.string.not_found_error_message;
			break;
		case 4:
			messageId = R.string.null_name_error_message;
			break;
		case 6:
			messageId = R.string.last_profile_error_message;
			break;
		case 7:
			messageId = R.string.current_profile_error_message;
			break;
		case 8:
			messageId = R.string.no_purchaseables_error_message;
			break;
		}
		
		if (messageId != 0) {
			ToastHelper.getInstance(context).showMessage(context.getString(messageId));
		}
	}
	
	public String[] getProfileNames() {
		String profiles = getProfilesList();
		
		// String.split drops trailing empty strings; an empty list gives an empty array.
		if (profiles.length() > 0) {
			return profiles.split(",");
		} else {
			return new String[0];
		}
	}
	
	public int addProfile(String profileName) {
		int result = 0;
		
		// The checks run in this order, so an empty name reports 4 before any other check. A comma
		// is rejected because it separates the names in the stored list.
		if (TextUtils.isEmpty(profileName)) {
			result = 4;
		} else if (profileName.contains(",")) {
			result = 1;
		} else if (profileName.length() > 15) {
			result = 2;
		} else {			
			String[] existingProfiles = getProfileNames();
			
			// Check if a duplicate profile name exists
			for (String profile : existingProfiles) {
				if (profileName.equals(profile)) {
					result = 3;
					break;
				}
			}
			
			if (result == 0) {
				// Valid name! Wew!
				// Save this profile name to the end of the list.
				String profileNames = getProfilesList();
				// For example, the list "Default" and the new name "Evening" store
				// "Default,Evening". The new profile is not selected here.
				setString("profiles-list", profileNames + "," + profileName);
			}
		}
		return result;
	}

	public int createOrSelectProfile(String profileName) {
		// A profile is selected only when addProfile returned 0. Otherwise addProfile's code is
		// returned, so a name already in the list gives 3 and nothing is selected.
		int result = addProfile(profileName);
		
		if (result == 0) {
			// profile created successfully -- select it
			result = selectProfile(profileName);
		}
		
		return result;
	}
	
	public int selectProfile(String profileName) {
		int result = 0;
		
		if (!TextUtils.isEmpty(profileName)) {
			String[] profiles = getProfileNames();
			boolean found = false;
			
			for (String profile : profiles) {
				if (profileName.equals(profile)) {
					found = true;
					break;
				}
			}
			
			if (found) {
				// Both the static copy and the preference are updated, so getSelectedProfile and
				// the next construction agree.
				selectedProfile = profileName;
				setString("selected-profile", profileName);
			} else {
				result = 5;
			}
		} else {
			result = 4;
		}
		
		return result;
	}
	
	public int deleteProfile(String profileName) {
		int result = 0;

			// The checks report, in order, 4 for an empty name, 7 for the selected profile, 6 when
			// at most one profile exists and 5 when the name is not in the list.
			if (TextUtils.isEmpty(profileName)) {
				result = 4;
			} else if (profileName.equals(selectedProfile)) {
				result = 7;
			} else {				
				String[] profiles = getProfileNames();
				
				if (profiles.length > 1) {
					boolean found = false;
					int index = 0;
					
					// Find the profile to be deleted in the list of profiles
					for (int count = 0; count < profiles.length; count++) {
						if (profileName.equals(profiles[count])) {
							found = true;
							index = count;
							break;
						}
					}
					
					if (found) {
						// Remove the deleted profile from the list
						StringBuilder newList = new StringBuilder();
						boolean first = true;
						
						// Rebuilds the list without the entry at index, so "A,B,C" minus "B"
						// becomes "A,C". Only the name leaves the list; keys stored under
						// "name,..." are not removed here.
						for (int count = 0; count < profiles.length; count++) {
							if (count != index) {
								if (!first) {
									newList.append(",");
								}
								newList.append(profiles[count]);
								first = false;
							}
						}
						
						setString("profiles-list", newList.toString());						
					} else {
						result = 5;
					}
				} else {
					result = 6;
				}
			}
		return result;
	}
	
	public boolean isAdFree() {
		return isPurchaseableEnabled("sku_ad_free");
	}
	
	public boolean isPurchaseableEnabled(String sku) {
		// The flag is stored under sku + ",purchaseableEnabled", and an unknown sku reads as
		// false.
		return getBoolean(sku + ",purchaseableEnabled", false);
	}
	
	private boolean containsPurchaseable(String sku) {
		boolean contains = false;
		String[] purchaseables = getPurchaseableIds();
		
		for (String id : purchaseables) {
			if (sku.equals(id)) {
				contains = true;
				break;
			}
		}
		
		return contains;
	}
	
	public void addPurchaseable(String sku, String title, String descrip, String price) {
		// Title, description and price are overwritten on every call, but the id is appended to
		// the list only once.
		setString(sku + ",purchaseableTitle", title);
		setString(sku + ",purchaseableDescrip", descrip);
		setString(sku + ",purchaseablePrice", price);
		
		if (!containsPurchaseable(sku)) {
			String savedList = getPurchaseablesList();
			
			if (!TextUtils.isEmpty(savedList)) {
				savedList += ",";
			}
			
			setString("purchaseables-list", savedList + sku);
		}
	}
	
	public void removePurchaseable(String sku) {
		// The four per-sku keys are removed in a single commit.
		prefs.edit().remove(sku + ",purchaseableTitle")
		.remove(sku + ",purchaseableDescrip")
		.remove(sku + ",purchaseablePrice")
		.remove(sku + ",purchaseableEnabled")
		.commit();
		
		if (containsPurchaseable(sku)) {
			String newList = getPurchaseablesList();
			
			if (!TextUtils.isEmpty(newList)) {
				// For example, removing "b" from "a,b,c" gives "a,,c" and then "a,c".
				newList = newList.replace(sku, "");
				newList = newList.replace(",,", ",");
				// A removed first or last id leaves a comma at an end, read back as an empty id.
				newList = newList.replaceAll("^,|,$", "");
				setString("purchaseables-list", newList);
			}
		}
	}
	
	public Purchasable[] getPurchaseables() {
		String purchaseables = getPurchaseablesList();
		String[] ids;
		
		if (purchaseables.length() > 0) {
			ids = purchaseables.split(",");
		} else {
			ids = new String[0];
		}
		
		Purchasable[] result = new Purchasable[ids.length];
		
		for (int count = 0; count < ids.length; count++) {
			// An empty id leaves a null at that position, so callers can receive null elements.
			if (!TextUtils.isEmpty(ids[count])) {
				result[count] = new Purchasable(ids[count], getPurchaseableTitle(ids[count]),
						getPurchaseableDescription(ids[count]), getPurchaseablePrice(ids[count]),
						isPurchaseableEnabled(ids[count]));
			}
		}
		
		return result;
	}
	
	public String[] getPurchaseableIds() {
		String purchaseables = getPurchaseablesList();
		
		if (purchaseables.length() > 0) {
			return purchaseables.split(",");
		}
		
		return new String[0];
	}
	
	public String getPurchaseableTitle(String sku) {
		return getString(sku + ",purchaseableTitle", "N/A");
	}
	
	public String getPurchaseableDescription(String sku) {
		return getString(sku + ",purchaseableDescrip", "N/A");
	}
	
	/**
	 * @param sku The id of the purchaseable
	 * @return A string, formatted for display to the user,
	 * indicating the given purchaseable's price
	 */
	public String getPurchaseablePrice(String sku) {
		return getString(sku + ",purchaseablePrice", "N/A");
	}

	public boolean isProPurchased() {
		// Either of the two purchases counts as Pro.
		return isPurchaseableEnabled("sku_forever_pro")
				|| isPurchaseableEnabled("sku_intro_package");
	}

	public boolean isPro() {
		return isProPurchased();
	}

	public void enablePurchaseable(String sku, boolean enabled) {
		if (TextUtils.equals(sku, "sku_intro_package")) {
			// Intro Package includes Pro
			enablePurchaseable("sku_forever_pro", true);
		}
		setBoolean(sku + ",purchaseableEnabled", true);
	}

	public static void showUpgradeDialog(AnalyticsTracker analytics, Activity activity,
			Purchasable[] purchaseables, PurchaseResultHandler purchaseResultHandler) {
		// A null or empty array shows error 8 as a toast and no dialog.
		if (purchaseables != null && purchaseables.length != 0) {
			analytics.trackUpgradeShown();
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			
			View contents = activity.getLayoutInflater().inflate(R.layout.upgrade_dialog, null);
			ListView purchaseablesList = (ListView)contents.findViewById(R.id.purchaseables_list);
			// The adapter lists the purchaseables. The positive button passes the same array to
			// PurchaseDialogClickListener, which starts buying the selected ones that are not yet
			// purchased.
			PurchaseListAdapter listAdapter = new PurchaseListAdapter(activity, purchaseables);
			purchaseablesList.setAdapter(listAdapter);
			PacingUtils.enableLinkMovement(contents.findViewById(R.id.instructions));
			
			dialog.setTitle(R.string.menu_upgrade)
				.setView(contents)
				.setNegativeButton(R.string.upgrade_cancel_button, new DismissClickListener())
				.setPositiveButton(R.string.upgrade_confirm_button, 
						new PurchaseDialogClickListener(purchaseables, purchaseResultHandler));
			
			dialog.show();
		} else {
			showErrorMessage(activity, 8);
		}
	}
	
	public static void animateOutAndHide(View target, View parent) {
		// A null target does nothing. The listener hides parent when the ad_out animation ends, so
		// parent must not be null.
		if (target != null) {
			Context c = target.getContext();
			Animation out = AnimationUtils.loadAnimation(c, R.anim.ad_out);
			
			out.setAnimationListener(new HideOnAnimationEndListener(target, parent));
			target.startAnimation(out);
		}
	}

	public long getTimeSinceInstall() {
		// Milliseconds since the install time that the constructor recorded.
		return System.currentTimeMillis() - getLong("install_time", 0);
	}
}
