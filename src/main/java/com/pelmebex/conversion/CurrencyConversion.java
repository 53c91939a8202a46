/*
 * Converts an amount typed by the user between two currencies picked in spinners, by fetching a
 * rate web page and reading a table from its HTML. onCreate wires the views, restores the last
 * spinner positions from the activity's preferences and keeps from and to in step with the
 * selections. The button and the swap menu item both go through calculate, which starts a
 * SwitchCurrency task. That task opens its progress dialog in the constructor, parses the page off
 * the UI thread, and in onPostExecute shows the text or an error toast. onDestroy cancels the last
 * task started.
 */
package com.pelmebex.conversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class CurrencyConversion extends Activity {
	private EditText input;
	private Button cal;
	private TextView result;
	private Spinner source;
	private Spinner target;
	private String[] mCurrencies;
	/**
	 * Currency codes used in the query; they stay CNY until a spinner reports its selection, after
	 * which each listener overwrites them with the code from the chosen label.
	 */
	private String from = "CNY";
	private String to = "CNY";
	private final String FROM = "from";
	private final String TO = "to";
	private static final String URL = "http://www.123cha.com/hl/?";
	private SwitchCurrency mSwitchCurrency;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		UmengUpdateAgent.update(this);

		input = (EditText) findViewById(R.id.input);
		cal = (Button) findViewById(R.id.cal);
		result = (TextView) findViewById(R.id.result);
		source = (Spinner) findViewById(R.id.source);
		target = (Spinner) findViewById(R.id.target);
		mCurrencies = getResources().getStringArray(R.array.currencies);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mCurrencies);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		source.setAdapter(adapter);
		target.setAdapter(adapter);
		// Positions survive restarts: the defaults 0 and 1 give different source and target
		// currencies on first run, and the listeners below store every later choice under the same
		// keys.
		SharedPreferences saves = getPreferences(Activity.MODE_PRIVATE);
		source.setSelection(saves.getInt(FROM, 0));
		target.setSelection(saves.getInt(TO, 1));

		source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onNothingSelected(AdapterView<?> parent) {
			}

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner shows full labels, so only the code inside the parentheses is kept
				// for the query; commit writes the position at once.
				from = FormatString(mCurrencies[position]);
				SharedPreferences saves = getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = saves.edit();
				editor.putInt(FROM, position);
				editor.commit();
			}
		});

		target.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				to = FormatString(mCurrencies[position]);
				SharedPreferences saves = getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = saves.edit();
				editor.putInt(TO, position);
				editor.commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		cal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calculate();
			}
		});
	}
	
	private void calculate() {
		System.out.println(" currency ");
		String strUrl = URL + "from=" + from + "&to=" + to + "&q="
				+ input.getText().toString();
		// input text can't be empty.
		if (!TextUtils.isEmpty(input.getText().toString())) {
			// A new task is made on each request because an AsyncTask can run only once;
			// mSwitchCurrency holds just the latest one for onDestroy.
			mSwitchCurrency = new SwitchCurrency(
					CurrencyConversion.this);
			mSwitchCurrency.execute(strUrl);
		}
	}

	class SwitchCurrency extends AsyncTask<String, Void, String> {
		ProgressDialog mProgressDialog;
		// The codes are taken when the lookup starts, so that a later choice can't relabel its result.
		String mFrom = from;
		String mTo = to;

		public SwitchCurrency(Context context) {
			mProgressDialog = ProgressDialog.show(context, "", context.getResources()
					.getString(R.string.loading));
			mProgressDialog.setCancelable(true);
		}

		protected String doInBackground(String... params) {
			String parseUrl = params[0];
			try {
				// Waits up to 60 seconds, then takes the third row of the first table body and
				// reads its first three cells as the source amount, the rate and the target
				// amount. A page with no tbody or too few rows or cells throws a runtime
				// exception, which the second catch absorbs.
				Element element = Jsoup.connect(parseUrl).timeout(60000).get().select(
						"tbody").first().select("tr").get(2);
				String fromResult = element.select("td").get(0).text();
				String current = element.select("td").get(1).text();
				String toResult = element.select("td").get(2).text();
				return getResources().getString(R.string.show1) + mFrom + " :  "
						+ fromResult + getResources().getString(R.string.show2)
						+ "   " + current + "\n" + mTo + " :  " + toResult;
			} catch (IOException IOE) {
				if (BuildConfig.DEBUG) {
					IOE.printStackTrace();
				}
			} catch (Exception e) {
				if (BuildConfig.DEBUG) {
					e.printStackTrace();
				}
			}
			// Null is the failure signal that onPostExecute turns into the network error toast.
			return null;
		}

		protected void onPostExecute(String text) {
			mProgressDialog.dismiss();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden whether the lookup succeeded or not.
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			if (text != null){
				result.setText(text);
			} else {
				showMessage(getString(R.string.network_error));
			}
			super.onPostExecute(text);
		}
	}

	/**
	 * Returns the text between the first "(" and the last ")", e.g. "Euro (EUR)" gives startIndex
	 * 5, endIndex 9 and "EUR". A label without both parentheses makes substring throw, so every
	 * entry of the currencies array must contain them.
	 */
	public String FormatString(String currency) {
		int startIndex = currency.indexOf("(");
		int endIndex = currency.lastIndexOf(")");
		return currency.substring(startIndex + 1, endIndex);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 3 must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, Menu.NONE,
				getResources().getString(R.string.exit)).setIcon(
				R.drawable.ic_menu_exit);
		menu.add(Menu.NONE, 1, Menu.NONE,
				getResources().getString(R.string.mswitch)).setIcon(
				R.drawable.ic_menu_rotate);
		menu.add(Menu.NONE, 2, Menu.NONE,
				getResources().getString(R.string.clear)).setIcon(
				R.drawable.ic_menu_clear);
		menu.add(Menu.NONE, 3, Menu.NONE,
				getResources().getString(R.string.about)).setIcon(
				R.drawable.ic_menu_about);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			CurrencyConversion.this.finish();
			break;
		case 1:
			switchCurrency();
			break;
		case 2:
			input.setText("");
			result.setText("");
			break;
		case 3:
			showDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Swaps the two spinners and recomputes. from and to are set directly because the selection
	 * listeners may not have run yet when calculate reads them.
	 */
	private void switchCurrency() {
		int oriPosition = source.getFirstVisiblePosition();
		int desPosition = target.getFirstVisiblePosition();
		source.setSelection(desPosition);
		target.setSelection(oriPosition);
		from = FormatString(mCurrencies[desPosition]);
		to = FormatString(mCurrencies[oriPosition]);
		calculate();

	}

	private void showDialog() {
		new AlertDialog.Builder(CurrencyConversion.this).setTitle(
				getResources().getString(R.string.about)).setMessage(
				getResources().getString(R.string.software_info)).setPositiveButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// doNothing
					}
				}).show();
	}

	private void showMessage(String message) {
		Toast.makeText(CurrencyConversion.this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// A lookup still running is cancelled with its dialog, so that it never ends on a closed screen.
		if (mSwitchCurrency != null) {
			mSwitchCurrency.cancel(true);
			// Dismissing here matters because a cancelled task never reaches onPostExecute, where
			// the dialog is otherwise closed.
			mSwitchCurrency.mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
}
