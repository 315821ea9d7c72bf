/*
 * Text helpers: keyboard calls forwarded to KeyboardEngineUtil, list joining, HTML wrapping, URL
 * encoding, regex validation, a case-insensitive similarity score, compact number formatting with
 * k/M/G suffixes, and sp/px conversion against the app context's display metrics. The similarity
 * score is built on a single-row edit distance. Number formatting relies on a static sorted map of
 * suffix thresholds.
 */
package com.belsatro.sdk.util.engine;

import android.app.Activity;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.widget.EditText;

import util.StringUtils;

import app.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.BelsatroSettings;

public class SimpleTextUtilEngine implements KeyboardUtilEngine {

    private static final String EMAIL_PATTERN = "^[\\w+-.]+@[\\w+-.]+\\.[A-Za-z]{2,}$";
    private static final String TAG = "SimpleTextEngine";

    SimpleTextUtilEngine() {}

    @Override
    public void toggleKeyboard(View view, boolean open) {
        KeyboardEngineUtil.toggleKeyboard(this, view, open);
    }

    @Override
    public void openKeyboard(Activity activity) {
        KeyboardEngineUtil.openKeyboard(this, activity);
    }

    @Override
    public void hideKeyboard(View view) {
        KeyboardEngineUtil.hideKeyboard(this, view);
    }

    /**
     * Joins items with ", " and no trailing separator; an empty list gives "". Elements go through
     * StringBuilder.append, so a null element prints as "null".
     */
    public String printList(List<?> list) {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < list.size(); i++) {
            builder.append(list.get(i));
            if(i < list.size() - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    public String underlineText(String text) {
        // Returns null instead of empty tags for null or empty text; boldText does the same.
        if(StringUtils.isNullOrEmpty(text)) return null;
        return String.format("<u>%s</u>", text);
    }

    public String boldText(String text) {
        if(StringUtils.isNullOrEmpty(text)) return null;
        return String.format("<b>%s</b>", text);
    }

    public CharSequence fromHtml(String html) {
        return Html.fromHtml(html);
    }

    public String urlEncode(String string) {
        try {
            // A literal '+' is encoded to %2B first, so the replace below only touches the '+'
            // that stood for a space: "a b+c" becomes "a%20b%2Bc".
            string = URLEncoder.encode(string, "utf-8");
        } catch (UnsupportedEncodingException ignored) {}
        //Show all spaces with '%20' instead of '+' in Url
        return string.replace("+","%20");
    }

    //region Validation
    public boolean isEmailValid(String email) {
        // Uses isRegexValid, so the whole address must match the pattern, not just a part of it.
        return isRegexValid(EMAIL_PATTERN, email);
    }

    /**
     * The pattern must match the whole value. An empty regex or value, or a pattern that fails to
     * compile, gives false.
     */
    public boolean isRegexValid(String regex, String value) {
        if(StringUtils.isNullOrEmpty(regex)) return false;
        if(StringUtils.isNullOrEmpty(value)) return false;

        boolean matches;
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(value);
            matches = matcher.matches();
        } catch(Exception err) {
            Logger2.logDebugThrowable(err, TAG, "Unable to validate regex[%s] for value[%s]", regex, value);
            return false;
        }

        return matches;
    }

    /**
     * Unlike isRegexValid, this succeeds when the pattern occurs anywhere in the value, so "abc"
     * hits "xabcx". An empty input or a bad pattern gives false.
     */
    public boolean isRegexHit(String regex, String value) {
        if(StringUtils.isNullOrEmpty(regex)) return false;
        if(StringUtils.isNullOrEmpty(value)) return false;

        boolean matches = false;
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(value);
            matches = matcher.find();
        } catch(Exception err) {
            Logger2.logDebugThrowable(err, TAG, "Unable to confirm hit regex[%s] for value[%s]", regex, value);
        }

        return matches;
    }

    //endregion

    //region String Distance

    /**
     * Get how similar the two strings are
     * @param str1 String one to compare against each other
     * @param str2 String two to compare against each other
     * @return Returns 1.0 when the values are equal. Returns value between 1.0 and 0.0 based on how similar the two values are.
     */
    public double stringDistance(String str1, String str2) {
        // Neither argument may be null. Swapping makes str1 the longer one, so the result is the
        // share of the longer string left unchanged: "kitten" and "sitting" have distance 3,
        // giving (7-3)/7 ≈ 0.571.
        if(str1.length() < str2.length()) { // str1 should always be longer
            String swap = str1;
            str1 = str2;
            str2 = swap;
        }
        int longerLength = str1.length();

        if (longerLength == 0) { return 1.0; /* both strings are zero length */ }
        return (longerLength - editDistance(str1, str2)) / (double) longerLength;
    }

    /**
     * Computes Levenshtein distance on lower-cased copies, kept in one row of costs. lastValue
     * holds the value for the current column of this row before it is written into costs[j-1].
     */
    private int editDistance(String str1, String str2) {
        str1 = str1.toLowerCase();
        str2 = str2.toLowerCase();

        int[] costs = new int[str2.length() + 1];
        for (int i = 0; i <= str1.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= str2.length(); j++) {
                if (i == 0) {
                    // In the first row, turning an empty prefix into j characters costs j
                    // insertions.
                    costs[j] = j;
                }
                else {
                    if (j > 0) {
                        int newValue = costs[j - 1];
                        // On a mismatch, the cost is the cheapest of substitute, insert or delete,
                        // plus one. On a match, the diagonal value carries over unchanged.
                        if (str1.charAt(i - 1) != str2.charAt(j - 1))
                            newValue = Math.min(Math.min(newValue, lastValue),
                                    costs[j]) + 1;
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            if (i > 0) {
                // Stores the last cell of the row, which the j loop never writes back itself.
                costs[str2.length()] = lastValue;
            }
        }
        return costs[str2.length()];
    }
    //endregion

    //region Number Format
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();
    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
    }

    /**
     * Output keeps at most three significant digits. 1500 gives truncated 15 and "1.5k". 1000
     * gives 10, whose tenth is whole, so "1k". 12000 gives 120, which is at or over 100, so "12k".
     * Values of a trillion or more stay in G, e.g. "5000G".
     */
    public String formatNumber(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatNumber(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatNumber(-value);
        // Below 1000 floorEntry would find no threshold, so these values are returned as they are.
        if (value < 1000) return Long.toString(value); //deliberately using long for comparison

        // The floor lookup picks the largest threshold at or below the value.
        Map.Entry<Long, String> entry = suffixes.floorEntry(value);
        long divideBy = 0;
        String suffix = null;
        if(entry != null) {
            divideBy = entry.getKey();
            suffix = entry.getValue();
        }
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        // Shows a decimal only below 10 of a unit, and only when the tenth is not zero. The
        // integer division on the right is widened to double for the comparison.
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        String formatted = hasDecimal ? Double.toString(truncated / 10d) : Long.toString(truncated / 10);
        return formatted + suffix;
    }
    //endregion

    /**
     * Change px units to sp units.
     */
    public float pxToSp(float sp) {
        // Divides by scaledDensity, so font scaling is included along with screen density.
        return sp / BelsatroSettings.getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Change sp units to px units.
     */
    public int spToPx(int px) {
        // Adding 0.5 before the cast rounds to nearest for non-negative results: 15 at
        // scaledDensity 1.5 gives 22.5, then 23.
        return (int) (px * BelsatroSettings.getContext().getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public int getPercentage(double value, double maxValue) {
        // Returns a rounded percent capped at 100 with no lower bound. A maxValue of 0 gives 0
        // instead of dividing by zero, and 1 of 3 gives 33.
        return maxValue == 0 ? 0 : (int) Math.min((Math.round(value/maxValue*100)), 100);
    }

    public String getText(EditText editText) {
        if(editText == null) return null;
        Editable editable = editText.getText();
        if(editable == null) return null;
        return editable.toString();
    }

    public String optString(String string) {
        // Maps null to "" and leaves other strings as they are.
        return string == null ? "" : string;
    }
}
