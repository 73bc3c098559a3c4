/*
 * afterTextChanged runs the text through format, which keeps only digits, drops leading zeros and
 * groups the integer part with commas. It then writes the result back with this watcher detached
 * and restores the cursor at the same distance from the end.
 */
package hk.obvotix.pinnacle;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows the number in an EditText with thousands separators as the user types, e.g. 5000000
 * becomes 5,000,000. Digits after a decimal point are left as typed. The cursor keeps its
 * distance from the end of the text.
 */
public class NumberTextWatcher implements TextWatcher {
    private final EditText editText;

    public NumberTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String formatted = format(text);
        // Text that is already formatted is left alone, which also stops the cycle after the
        // watcher's own edit.
        if (formatted.equals(text)) {
            return;
        }

        int selection = editText.getSelectionEnd();
        // The cursor is measured from the end because commas shift positions before it. For
        // example, "12345" with the cursor at 4 is 1 from the end, and in "12,345" it goes to 6 -
        // 1 = 5.
        int fromEnd = (selection < 0) ? 0 : Math.max(0, text.length() - selection);

        // The watcher is detached so its own replace doesn't re-enter afterTextChanged; the
        // finally block reattaches it even if setSelection throws.
        editText.removeTextChangedListener(this);
        try {
            s.replace(0, s.length(), formatted);
            int newSelection = formatted.length() - fromEnd;
            if (newSelection < 0) {
                newSelection = 0;
            } else if (newSelection > formatted.length()) {
                newSelection = formatted.length();
            }
            editText.setSelection(newSelection);
        } finally {
            editText.addTextChangedListener(this);
        }
    }

    static String format(String text) {
        String integerPart = text;
        String fractionPart = null;
        int point = text.indexOf('.');
        if (point >= 0) {
            integerPart = text.substring(0, point);
            fractionPart = digitsOf(text.substring(point + 1));
        }

        String digits = digitsOf(integerPart);
        int firstNonZero = 0;
        // The last digit is never stripped, so "007" becomes "7" and "000" stays "0".
        while (firstNonZero < digits.length() - 1 && digits.charAt(firstNonZero) == '0') {
            firstNonZero++;
        }
        digits = digits.substring(firstNonZero);

        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before a digit when a multiple of three digits follow it, so "1234567"
            // gives "1,234,567".
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                grouped.append(',');
            }
            grouped.append(digits.charAt(i));
        }

        if (fractionPart != null) {
            // ".5" becomes "0.5". Because only digits are kept after the first point, "1.2.3"
            // becomes "1.23".
            if (grouped.length() == 0) {
                grouped.append('0');
            }
            grouped.append('.').append(fractionPart);
        }
        return grouped.toString();
    }

    private static String digitsOf(String s) {
        StringBuilder digits = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }
}
