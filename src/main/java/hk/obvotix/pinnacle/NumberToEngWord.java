/*
 * Spells an amount as English dollars and cents, for example 1234.5 as "One Thousand Two Hundred
 * Thirty Four Dollars and Fifty Cents". convert formats the amount to two decimals and spells the
 * cents through getTens. It then walks the whole part in three-digit groups from the right, naming
 * each group through getHundreds, getTens and getDigit and adding a scale word from getPlace.
 */
package hk.obvotix.pinnacle;

import java.text.DecimalFormat;

public class NumberToEngWord {
    public static String convert(double num) {
        // The pattern gives no grouping separators and exactly two decimals, rounding to cents.
        DecimalFormat decFormat = new DecimalFormat("###0.00");
        String amount = decFormat.format(num);

        // A formatted text of 19 or more characters, meaning at least 16 whole digits, yields an
        // empty string. Shorter amounts never need a scale beyond Trillion.
        if (amount.length() >= 19) {
            return "";
        } else {
            String places = "";
            String cents = "";

            int indexOfDot = amount.indexOf(".");
            if (indexOfDot != -1) {
                // The two decimal digits go to getTens: "05" gives Five, and "00" gives an empty
                // string, which omits the cents clause.
                cents = getTens((amount.substring(indexOfDot + 1) + "00").substring(0, 2));
                amount = amount.substring(0, indexOfDot);
            } else {
                // Reached when the formatted text has no dot, as with a locale using another
                // decimal separator. The whole part then comes from casting num to int, and no
                // cents are spelled.
                amount = "" + (int)num;
            }

            int place = 1;
            int startPoint = 0;
            String groupInWords = "";
            // Each pass spells the rightmost three digits and prepends them with their scale. For
            // 1002003 the passes give Three, then Two Thousand, then One Million; all-zero groups
            // add nothing.
            while (amount.length() != 0) {
                startPoint = amount.length();
                if (startPoint >= 3) {
                    startPoint = startPoint - 3;
                } else {
                    startPoint = 0;
                }

                groupInWords = getHundreds(amount.substring(startPoint));
                if (groupInWords.length() != 0) {
                    places = groupInWords.trim() + getPlace(place) + places;
                }

                if (amount.length() > 3) {
                    amount = amount.substring(0, amount.length() - 3);
                } else {
                    amount = "";
                }

                place ++;
            }

            // An amount of exactly one takes the singular, so 1.01 gives "One Dollar and One
            // Cent".
            return (places.length() == 0 ? "" : (places.equals("One") ? "One Dollar" : places.trim() + " Dollars")) +
                   (cents.length() == 0 ? "" : (cents.equals("One") ? " and One Cent" : " and " + cents.trim() + " Cents"));
        }
    }

    private static String getHundreds (String threeDigitGroup) {
        int value = Integer.parseInt(threeDigitGroup);
        if (value == 0) return "";

        String hundredsText = "";
        // Pads short groups, so "1" becomes "001" and its hundreds digit reads 0.
        String str = "0000" + value;
        String pureValue = str.substring(str.length() - 3);
        String leftDigit = pureValue.substring(0, 1);

        int nLeftDigit = Integer.parseInt(leftDigit);
        if (leftDigit.equals("0")) {
            hundredsText = "";
        } else {
            hundredsText = getDigit(nLeftDigit) + " Hundred ";
        }

        if (pureValue.substring(1, 1).equals("0")) {
            return hundredsText + getDigit(Integer.parseInt(pureValue.substring(2)));
        } else {
            return hundredsText + getTens(pureValue.substring(1));
        }
    }

    /**
     * Expects a two-character string. A tens digit of 0 returns just the unit word, and 1 returns
     * a teen word. A tens digit from 2 to 9 returns the tens word plus the unit word; that text
     * ends in a space when the unit is 0, and convert trims it later.
     */
    private static String getTens (String theDigit) {
        int digit = Integer.parseInt(theDigit);
        int nLeftDigit = Integer.parseInt(theDigit.substring(0, 1));
        int nLast2Digit = Integer.parseInt(theDigit.substring(1));

        switch (nLeftDigit) {
            case 0:
                return getDigit(nLast2Digit);
            case 1:
                switch (digit) {
                    case 10:
                        return "Ten";
                    case 11:
                        return "Eleven";
                    case 12:
                        return "Twelve";
                    case 13:
                        return "Thirteen";
                    case 14:
                        return "Fourteen";
                    case 15:
                        return "Fifteen";
                    case 16:
                        return "Sixteen";
                    case 17:
                        return "Seventeen";
                    case 18:
                        return "Eighteen";
                    case 19:
                        return "Nineteen";
                }
                break;
            case 2:
                return "Twenty " + getDigit(nLast2Digit);
            case 3:
                return "Thirty " + getDigit(nLast2Digit);
            case 4:
                return "Forty " + getDigit(nLast2Digit);
            case 5:
                return "Fifty " + getDigit(nLast2Digit);
            case 6:
                return "Sixty " + getDigit(nLast2Digit);
            case 7:
                return "Seventy " + getDigit(nLast2Digit);
            case 8:
                return "Eighty " + getDigit(nLast2Digit);
            case 9:
                return "Ninety " + getDigit(nLast2Digit);
        }
        return "";
    }

    /**
     * Zero and anything outside 1 to 9 give an empty string, which keeps zero digits silent.
     */
    private static String getDigit (int digit) {
        switch (digit) {
            case 1:
                return "One";
            case 2:
                return "Two";
            case 3:
                return "Three";
            case 4:
                return "Four";
            case 5:
                return "Five";
            case 6:
                return "Six";
            case 7:
                return "Seven";
            case 8:
                return "Eight";
            case 9:
                return "Nine";
        }
        return "";
    }

    /**
     * Place 1 (units) and any place above 5 get no scale word.
     */
    private static String getPlace (int place) {
        switch (place) {
            case 2:
                return " Thousand ";
            case 3:
                return " Million ";
            case 4:
                return " Billion ";
            case 5:
                return " Trillion ";
        }

        return "";
    }
}
