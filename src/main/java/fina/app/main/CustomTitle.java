/*
 * Base activity that opens the app database when created, hands it to subclasses through
 * GetDataManager and closes it when destroyed. onCreate sets up the action bar, builds and
 * initializes the DataManager, then applies the language stored in the "lang" parameter, which is
 * why setLanguage must run after the manager exists. The back key and the home arrow both finish
 * the activity, except that four order and payment screens can ask for confirmation first. The
 * current customer is kept as the "curCust" parameter and read back as a name and id map.
 */
package fina.app.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dbgenerator.DataBases;
import dbgenerator.DataManager;
import dbgenerator.DbManager;

import java.util.HashMap;
import java.util.Locale;

public class CustomTitle extends AppCompatActivity
{
	private DataManager m_Dm = null;
	private HashMap<String, String> curCustomer;
	/**
	 * Stays true unless a subclass calls setIsClosing(false); false only takes effect for the four
	 * activity types checked in onActivityBack.
	 */
	private boolean mClosing=true;
	public int mDataBaseCount = 1;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fina);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// FinaActivity gets no up arrow, while every other subclass shows one that
			// onOptionsItemSelected turns into finish().
			if (!(this instanceof FinaActivity)) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			actionBar.setDisplayUseLogoEnabled(true);
		}

		mDataBaseCount=new DataBases(this).getDatabasesCount();

		DbManager dbManager=new DbManager(this);
		dbManager.CreateDatabase();
		m_Dm=new DataManager();
		m_Dm.Initialize(dbManager.m_DataBase);

		setLanguage();
	}

	private void setLanguage() {
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();

		String[]languageKeys= getResources().getStringArray(R.array.languages_keys);
		// "lang" holds an index into languages_keys, so a stored "1" selects the second key; a
		// non-numeric value would throw NumberFormatException here.
		String currentLang= languageKeys[Integer.parseInt(GetDataManager().GetParamValue("lang"))];

		String curLocaleCuntry=conf.locale.getCountry();

		// The configuration is replaced only when the lowercased country code differs from the
		// selected key; otherwise nothing changes.
		if (!curLocaleCuntry.toLowerCase().contentEquals(currentLang)) {
			conf.locale = new Locale(currentLang);
			res.updateConfiguration(conf, dm);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onActivityBack();
			// Returning true consumes the key, so the default back handling does not also finish
			// the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void onActivityBack()
	{

		if(this instanceof CustomerOrderActivity ||
				this instanceof CustomerReturnActivity||
				this instanceof ProductOutActivity||
				this instanceof MoneyInActivity)
		{
			if(!mClosing)
				showClosingModal();
			else
				finish();
		}
		else
			finish();
	}

	public void setHeaderTitle(String title){
		setTitle(title);
	}

	public DataManager GetDataManager(){return m_Dm;}

	/**
	 * When "curCust" is empty, the map from an earlier call is returned, or null if none was ever
	 * built.
	 */
	public HashMap<String, String> getCurCustomer(){
		String curID = GetDataManager().GetParamValue("curCust");
		if(!curID.isEmpty())
		{
			String name = GetDataManager().getCustomerFullNameByID(curID);

			curCustomer = new HashMap<>();
			curCustomer.put("name", name);
			curCustomer.put("id", curID);
		}

		return curCustomer;
	}

	protected void setCurCustomer(String id)
	{
		m_Dm.SetParamValue("curCust", id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setIsClosing(boolean value){mClosing=value;}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The database closes after super.onDestroy, so data calls made after this point cannot
		// use the manager.
		GetDataManager().Close();
	}

	public void ShowHideKeyboard(boolean bShow, EditText editText)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);

		if (bShow)
		{
			// toggleSoftInput flips the keyboard state, so calling it while the keyboard is
			// already shown hides it; editText is only used when hiding.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		else
		{
			imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
		}
	}

	private void showClosingModal()
	{
		AlertDialog dialog=new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.davtovo_activity))
				.setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button leaves the activity, while the negative one only
						// dismisses the dialog.
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		dialog.show();
	}
}
