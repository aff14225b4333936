/*
 * Shows the product_shipping rows for one day, which defaults to today, together with the total of
 * their amounts. Rows are loaded through a cursor loader whose SQL text sits in SQL_QUERY. Picking
 * another date rebuilds that text and restarts the loader, and every finished load recomputes the
 * total. Tapping a row offers to delete it locally, to close its waybill through SyncModule in the
 * background, or to dismiss the menu. The new-document button uploads shipping data for the
 * current user in the background, then product amounts, and reloads the list if the upload
 * succeeded.
 */
package fina.app.main;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import sync.SyncModule;

import utils.CursorDataLoader;
import utils.Functions;

public class DistributionsListActivity extends CustomTitle implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Formats totals with the number of decimals taken from the "round" parameter, English decimal
	 * symbols and no grouping separators.
	 */
	private DecimalFormat df;
	private TextView summTxt;
	private ListView lvMain;
	private SimpleCursorAdapter adapter;
	/**
	 * Row id captured on each tap and read later by the dialog's delete choice.
	 */
	private String selected_id;
	/**
	 * Always in yyyy-MM-dd form; FindOper reads the year, month and day at fixed character
	 * positions.
	 */
	String Date;	
	/**
	 * Read by onCreateLoader, so it must be set before initLoader or restartLoader runs.
	 */
	private String SQL_QUERY = "";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.distributions);

		setHeaderTitle(getResources().getString(R.string.distribuciebi));
		summTxt = (TextView) findViewById(R.id.txt_OperFullSum);
		lvMain = (ListView) findViewById(R.id.lvDistributions);

		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		int round = Functions.tryParse(this.GetDataManager().GetParamValue("round")).intValue();

		String roundString = Functions.getDecimaNumberZeros(round);
		df = new DecimalFormat(roundString);
		// Borrowing the English symbols keeps '.' as the decimal separator whatever the device
		// locale is.
		df.setDecimalFormatSymbols(((DecimalFormat) nf).getDecimalFormatSymbols());
		df.setGroupingUsed(false);

		Calendar d = Calendar.getInstance();
		Date = new SimpleDateFormat("yyyy-MM-dd").format(d.getTime());
		
		fillShippings();

	}

	/* Creating the Options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.operations, menu);
		return true;
	}

	/**
	 * Event Handling for Individual menu item selected Handle item selection
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.action_operation_date:
			FindOper();
			return true;
		default:
			return false;
		}
	}

	private void onUpdateRow() {
		// Restarting makes the loader manager call onCreateLoader again, so the current SQL_QUERY
		// and date take effect.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	private void setSumm() {
		Cursor cursor = adapter.getCursor();
		double summ = 0;
		// A missing or empty cursor leaves the total at 0; otherwise every row's amount is added.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				summ += cursor.getDouble(cursor.getColumnIndex("amount"));
			} while (cursor.moveToNext());
		}

		summTxt.setText(getResources().getString(R.string.grid_full_sum_title_2)
				+ df.format(summ));
	}

	private void fillShippings() {
		// The query returns the literal 'img' in this column; the view binder replaces it with an
		// icon.
		String[] msgFrom = { "img", "tdate", "amount", "wabel_num" };
		int[] msgTo = { R.id.shipp_list_img, R.id.shipp_list_txtDate,
				R.id.shipp_list_txtAmount, R.id.shipp_list_txtNum };
		adapter = new SimpleCursorAdapter(this, R.layout.shippings_list, null,
				msgFrom, msgTo, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		adapter.setViewBinder(vBinder);
		lvMain.setAdapter(adapter);

		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long id) {
				CharSequence[] items = new CharSequence[3];
				items[0] = getResources().getString(
						R.string.cashla);
				items[1] = getResources().getString(
						R.string.rs_gauqmeba);
				items[2] = getResources().getString(
						R.string.daxurva);

				// With a cursor adapter the click id is the row's _id, which the delete and
				// waybill choices use.
				selected_id = String.valueOf(id);
				// Create and show the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(DistributionsListActivity.this, R.style.FinaAlertDialog);
				builder.setCancelable(true);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						AlertDialog alert = (AlertDialog) dialog;
						String item_txt = (String) alert.getListView()
								.getItemAtPosition(item);
						// The choice is matched by its displayed text rather than by its index.
						if (item_txt.contentEquals(getResources().getString(
								R.string.cashla))) {
							boolean result = DistributionsDel(selected_id);
							if (result)
								onUpdateRow();
						} else if (item_txt.contentEquals(getResources()
								.getString(R.string.rs_gauqmeba))) {
							// Looks up the tapped row's waybill number and closes it in the
							// background.
							new SendCloseWaybill().execute(new String[] {GetDataManager().GetStringValue(
									"select wabel_num from product_shipping where _id=? limit 1",
									new String[] { String.valueOf(id) }) });
						} else {
							dialog.cancel();
						}
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		};
		lvMain.setOnItemClickListener(itemListener);

		// Matches rows whose tdate, reduced to its day, equals Date, newest first; built before
		// initLoader because the loader reads it.
		SQL_QUERY = "select _id,wabel_num,amount,tdate,'img' as img from product_shipping where strftime('%Y-%m-%d',tdate)='"
				+ Date + "' order by tdate desc";
		getSupportLoaderManager().initLoader(0, null, DistributionsListActivity.this);
	}

	public void FindOper() {
		int mYear = Integer.valueOf(Date.substring(0, 4));
		// DatePickerDialog counts months from zero, hence the minus one here and the plus one in
		// the callback.
		int mMonth = Integer.valueOf(Date.substring(5, 7)) - 1;
		int mDay = Integer.valueOf(Date.substring(8, 10));

		DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Pads month and day to two digits, e.g. month index 2 and day 5 give "-03-05",
				// keeping the yyyy-MM-dd form FindOper parses.
				Date = year + "-"
						+ ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1)
								: (monthOfYear + 1)) + "-"
						+ (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
				SQL_QUERY = "select _id,wabel_num,amount,tdate,'img' as img from product_shipping where strftime('%Y-%m-%d',tdate)='"
						+ Date + "' order by tdate desc";
				onUpdateRow();
			}
		};

		DatePickerDialog datedlg = new DatePickerDialog(this, R.style.FinaAlertDialog, callBack, mYear, mMonth, mDay);
		datedlg.show();
	}

	private boolean DistributionsDel(String id) {
		// The list is reloaded only when this returns true.
		return GetDataManager().ExecuteDeleteSql("product_shipping", "_id=?",
				new String[] { id });
	}

	public void img_view_New_Doc_Click(View v) {
		// Passes the stored "user" parameter as the only argument to the upload task.
		new setproductShipping().execute(new String[] { this.GetDataManager().GetParamValue("user") });
	}

	SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
			if (aView != null) {
				// Status image column always shows the uploaded icon
				if (aView.getId() == R.id.shipp_list_img) {
					ImageView imageView = (ImageView) aView;

					int image_draw = R.drawable.uploaded;

					imageView.setImageResource(image_draw);
					return true;
				}
			}
			// Returning false lets the adapter bind the text columns normally.
			return false;
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// Captures SQL_QUERY as it stands when the loader is created.
		return new CursorDataLoader(this, this.GetDataManager(), SQL_QUERY);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		adapter.swapCursor(cursor);
		// The total is recomputed on every load, so deletes and date changes update it as well.
		setSumm();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's reference to the old cursor once the loader resets.
		adapter.swapCursor(null);
	}

	private class SendCloseWaybill extends AsyncTask<String, Void, String> {

		private ProgressDialog Dialog = new ProgressDialog(
				DistributionsListActivity.this, R.style.FinaAlertDialog);

		@Override
		protected void onPreExecute() {
			Dialog.setMessage(DistributionsListActivity.this.getResources()
					.getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null if SyncModule throws; onPostExecute then shows the generic failure
			// message.
			String result = null;
			SyncModule sync_module = null;
			try {
				sync_module = new SyncModule(
						DistributionsListActivity.this.GetDataManager(),
						DistributionsListActivity.this);
				result = sync_module.SyncCloseWaybil(params[0], "DISTRIBUTION");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Dialog.dismiss();
			// A non-null result is shown to the user as it is.
			if (result != null) {
				Toast.makeText(DistributionsListActivity.this, result,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(DistributionsListActivity.this,
						getString(R.string.rs_daxurva_ver_shesrulda),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private class setproductShipping extends
			AsyncTask<String, Void, ArrayList<Boolean>> {

		private ProgressDialog Dialog = new ProgressDialog(
				DistributionsListActivity.this, R.style.FinaDialog);

		@Override
		protected void onPreExecute() {
			Dialog.setMessage(DistributionsListActivity.this.getResources()
					.getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		protected ArrayList<Boolean> doInBackground(String... data) {
			ArrayList<Boolean> result = null;
			SyncModule sync_module = new SyncModule(
					DistributionsListActivity.this.GetDataManager(),
					DistributionsListActivity.this);
			// Product amounts are synced only after a successful shipping upload; a null result
			// means the upload itself failed.
			boolean shipped = sync_module.SyncProductShipping(data[0]);
			boolean amounts = false;
			if (shipped) {
				result = new ArrayList();
				result.add(shipped);
				amounts = sync_module.SyncProductsAmounts();
				result.add(amounts);
			}
			return result;
		}

		@SuppressWarnings("rawtypes")
		protected void onPostExecute(ArrayList<Boolean> result) {
			Dialog.dismiss();
			String zeroProducts = "";
			if (result != null) {
				// Index 1 holds the amounts flag; when it is false a warning line is appended to
				// the success message.
				zeroProducts = (result.get(1)) ? "" 
						: DistributionsListActivity.this.getResources().getString(
								R.string.saqonlis_nashtebis_chamotvirtva_ver_moxerxda);
				Toast.makeText(
						DistributionsListActivity.this,
						DistributionsListActivity.this
								.getString(R.string.atvirtva_shesrulda) + "\n"
								+ zeroProducts, Toast.LENGTH_SHORT).show();
				// Reloads the day's list so newly uploaded shipments appear.
				onUpdateRow();
			} else {
				Toast.makeText(
						DistributionsListActivity.this,
						DistributionsListActivity.this
								.getString(R.string.distribuciis_zednadebis_gamocera_ver_moxerxda),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
