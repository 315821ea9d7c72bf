/*
 * Mutable description of one subscription offer, holding a product id, price, title and period
 * code set through chained setters that return this. The period code is parsed again on each
 * getPeriodMillis or getPeriodText call. The characters between the first and the last are read as
 * a count, and the last character picks the unit.
 */
package shop;

import com.belsatro.sdk.R;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.core.BelsatroSettings;

import app.resources2.StringRes;

public class SubscriptionPeriod {

	private String productId;

	private long priceMicros;

	private String title;

	// Period such as "P1M": a leading letter, a count and a unit (W, M or Y)
	private String period;

	/**
	 * Approximates a year as 365 days, a month as 30 days and a week as 7 days. For example, "P3M"
	 * gives 3 × 2,592,000,000 = 7,776,000,000 ms. The int count times a long keeps the product in
	 * long range. Any other unit leaves Date(0), so getPeriodMillis returns 0. A null period, a
	 * code shorter than two characters or a non-numeric middle throws.
	 */
	private static Date periodToDate(String s) {
		int index = Integer.parseInt(s.substring(1, s.length() - 1));
		char c = s.charAt(s.length() - 1);
		Date time = new Date(0l);
		switch (c) {
			case 'Y':
				time.setTime(index * TimeUnit.DAYS.toMillis(365));
				break;
			case 'M':
				time.setTime(index * TimeUnit.DAYS.toMillis(30));
				break;
			case 'W':
				time.setTime(index * TimeUnit.DAYS.toMillis(7));
				break;
		}
		return time;
	}

	private static String periodToText(String s) {
		int index = Integer.parseInt(s.substring(1, s.length() - 1));
		char c = s.charAt(s.length() - 1);
		switch (c) {
			case 'Y':
				// A count of exactly one year uses its own string, while every other year count
				// goes to the plural resource.
				if (index == 1) {
					return BelsatroSettings.getResourceString(R.string.oneYear);
				} else {

					// getQuantityString picks the plural form for the count and also formats the
					// count into the text.
					return BelsatroSettings.getContext().getResources().getQuantityString(R.plurals.years, index, index);
				}
			case 'M':
				return BelsatroSettings.getContext().getResources().getQuantityString(R.plurals.months, index, index);
			case 'W':
				return BelsatroSettings.getContext().getResources().getQuantityString(R.plurals.weeks, index, index);
		}
		// Reached only for an unknown unit letter, so getPeriodText can return null.
		return null;
	}

	public String getPeriodText() {
		return periodToText(this.period);
	}

	public long getPriceMicros() {
		return this.priceMicros;
	}

	public String getTitle() {
		return this.title;
	}

	public long getPeriodMillis() {
		return periodToDate(period).getTime();
	}

	public SubscriptionPeriod setProductId(String productId) {
		this.productId = productId;
		return this;
	}

	public SubscriptionPeriod setPeriod(String period) {
		this.period = period;
		return this;
	}

	public SubscriptionPeriod setPriceMicros(long priceMicros) {
		this.priceMicros = priceMicros;
		return this;
	}

	public SubscriptionPeriod setTitle(String title) {
		this.title = title;
		return this;
	}
}
