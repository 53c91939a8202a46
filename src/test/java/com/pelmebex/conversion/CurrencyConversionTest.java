/*
 * Robolectric tests drive the currency conversion activity through its spinners, amount field,
 * calculate button and options menu, and check the result text, dialogs, toasts and saved
 * preferences. A conversion runs in steps: convert picks the currencies, enters the amount and
 * clicks calculate, and then finishConversion waits for the background lookup and runs its result
 * on the main looper. The RateSite server is started once for the whole class, and every lookup is
 * answered by it.
 */
package com.pelmebex.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ratesite.RateSite;

@RunWith(RobolectricTestRunner.class)
public class CurrencyConversionTest {
	/**
	 * Spinner positions passed to choose; the expected result strings assume these positions hold
	 * USD and EUR.
	 */
	private static final int USD = 1, EUR = 2;
	private static HttpServer rateSite;

	@BeforeClass
	public static void startRateSite() throws Exception {
		// Integer.getInteger gives null when http.proxyPort is not set, and unboxing it for start
		// then throws, so the run must set that property for requests routed through the proxy to
		// reach this server.
		rateSite = RateSite.start(Integer.getInteger("http.proxyPort"));
	}

	@AfterClass
	public static void stopRateSite() {
		rateSite.stop(0);
	}

	@Test
	public void launchShowsMainScreenAndMenu() {
		CurrencyConversion activity = Robolectric.setupActivity(CurrencyConversion.class);
		Spinner source = activity.findViewById(R.id.source);
		Spinner target = activity.findViewById(R.id.target);
		assertEquals(27, source.getCount());
		assertEquals(27, target.getCount());
		assertEquals("Chinese Yuan(CNY)", source.getSelectedItem());
		assertEquals("US Dollar(USD)", target.getSelectedItem());
		Menu menu = shadowOf(activity).getOptionsMenu();
		String[] titles = { "Exit", "Switch", "Clear", "About" };
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			// findItem looks items up by id, so this needs ids 0 to 3 in this order; clickMenuItem
			// calls in later tests use the same ids.
			assertEquals(titles[i], menu.findItem(i).getTitle().toString());
			assertNotNull(menu.findItem(i).getIcon());
		}
	}

	@Test
	public void convertShowsTheSiteFigures() throws Exception {
		CurrencyConversion activity = convert(USD, EUR, "100");
		// The server's rate is 0.92 / 1.0, printed as 0.9200, and 100 × 0.92 gives 92.00.
		assertEquals(resultText(activity, "USD", "100.00", "0.9200", "EUR", "92.00"), resultOf(activity));
		// A dialog must have been shown during the lookup and then closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void emptyAmountSendsNoRequest() throws Exception {
		CurrencyConversion activity = convert(USD, EUR, "");
		// Null means no dialog was ever opened, so an empty amount stops before any lookup starts.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("", resultOf(activity));
	}

	@Test
	public void pageWithoutFiguresEndsInNetworkError() throws Exception {
		// Double.parseDouble(".") throws, so the server sends a page without figures and the
		// activity shows the network error toast.
		CurrencyConversion activity = convert(USD, EUR, ".");
		assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", resultOf(activity));
	}

	@Test
	public void closingDuringLookupDismissesDialogAndDropsResult() throws Exception {
		ActivityController<CurrencyConversion> controller = Robolectric.buildActivity(
				CurrencyConversion.class).setup();
		CurrencyConversion activity = controller.get();
		choose(activity, USD, EUR);
		((EditText) activity.findViewById(R.id.input)).setText("100");
		activity.findViewById(R.id.cal).performClick();
		// The activity is destroyed while the lookup is still pending; the dialog must already be
		// gone, and the late result that finishConversion delivers must not reach the result view.
		controller.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		finishConversion();
		assertEquals("", resultOf(activity));
	}

	@Test
	public void switchSwapsCurrenciesAndConvertsBack() throws Exception {
		CurrencyConversion activity = convert(USD, EUR, "100");
		// Item 1 is Switch; it starts a new lookup, so finishConversion must run before the
		// checks.
		shadowOf(activity).clickMenuItem(1);
		finishConversion();
		assertEquals(EUR, ((Spinner) activity.findViewById(R.id.source)).getSelectedItemPosition());
		assertEquals(USD, ((Spinner) activity.findViewById(R.id.target)).getSelectedItemPosition());
		// The reverse rate is 1.0 / 0.92 = 1.08696, printed as 1.0870, and 100 × 1.08696 = 108.696
		// rounds to 108.70.
		assertEquals(resultText(activity, "EUR", "100.00", "1.0870", "USD", "108.70"), resultOf(activity));
	}

	@Test
	public void clearEmptiesAmountAndResult() {
		CurrencyConversion activity = Robolectric.setupActivity(CurrencyConversion.class);
		EditText input = activity.findViewById(R.id.input);
		input.setText("12");
		((TextView) activity.findViewById(R.id.result)).setText("old result");
		shadowOf(activity).clickMenuItem(2);
		assertEquals("", input.getText().toString());
		assertEquals("", resultOf(activity));
	}

	@Test
	public void aboutShowsSoftwareInfoUntilOk() {
		CurrencyConversion activity = Robolectric.setupActivity(CurrencyConversion.class);
		shadowOf(activity).clickMenuItem(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.about), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.software_info), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The OK click dismisses the dialog through a message on the main looper, so the dialog
		// only closes once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void exitFinishesActivity() {
		CurrencyConversion activity = Robolectric.setupActivity(CurrencyConversion.class);
		shadowOf(activity).clickMenuItem(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void choicesAreSavedAndRestored() {
		CurrencyConversion activity = Robolectric.setupActivity(CurrencyConversion.class);
		choose(activity, 3, 5);
		// The default of -1 makes a key that was never saved fail the check instead of matching a
		// real position.
		assertEquals(3, activity.getPreferences(Activity.MODE_PRIVATE).getInt("from", -1));
		assertEquals(5, activity.getPreferences(Activity.MODE_PRIVATE).getInt("to", -1));
		// A second activity reads the same preferences, so its spinners must start at positions 3
		// and 5.
		CurrencyConversion next = Robolectric.setupActivity(CurrencyConversion.class);
		assertEquals(3, ((Spinner) next.findViewById(R.id.source)).getSelectedItemPosition());
		assertEquals(5, ((Spinner) next.findViewById(R.id.target)).getSelectedItemPosition());
	}

	private static void choose(CurrencyConversion activity, int from, int to) {
		((Spinner) activity.findViewById(R.id.source)).setSelection(from);
		((Spinner) activity.findViewById(R.id.target)).setSelection(to);
		// Spinner selection callbacks reach the activity through the main looper, so idling is
		// what lets them run before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static CurrencyConversion convert(int from, int to, String amount) throws Exception {
		CurrencyConversion activity = Robolectric.setupActivity(CurrencyConversion.class);
		choose(activity, from, to);
		((EditText) activity.findViewById(R.id.input)).setText(amount);
		activity.findViewById(R.id.cal).performClick();
		finishConversion();
		return activity;
	}

	/** Waits for the background lookup, then runs its result on the main looper. */
	private static void finishConversion() throws Exception {
		// The serial executor runs one task at a time in submission order, so this empty task
		// finishes only after any lookup queued earlier on it has finished; this relies on the
		// activity starting its lookup on that executor.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		// Throws TimeoutException if the lookup takes longer than 30 seconds.
		after.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String resultText(Activity activity, String from, String fromAmount, String rate,
			String to, String toAmount) {
		// For example, USD, 100.00, 0.9200, EUR and 92.00 give show1 + "USD :  100.00" + show2 + "
		// 0.9200", then a newline and "EUR :  92.00".
		return activity.getString(R.string.show1) + from + " :  " + fromAmount
				+ activity.getString(R.string.show2) + "   " + rate + "\n" + to + " :  " + toAmount;
	}

	private static String resultOf(Activity activity) {
		return ((TextView) activity.findViewById(R.id.result)).getText().toString();
	}
}
