package com.pelmebex.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrencyConversionTest {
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
			assertEquals(titles[i], menu.findItem(i).getTitle().toString());
			assertNotNull(menu.findItem(i).getIcon());
		}
	}
}
