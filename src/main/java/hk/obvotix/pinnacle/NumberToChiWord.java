/*
 * Spells the whole part of an amount in Chinese financial numerals, simplified or traditional,
 * ending in 圆整 or 圓整. Fractions are dropped, and amounts at or below zero or from 9999999999999 up
 * give an empty string.
 */
package hk.obvotix.pinnacle;

public class NumberToChiWord {
    public static String convert(double num, boolean isSimplified) {
        // The upper bound keeps the amount within 13 digits, matching the 13 entries of chiUnit.
        if (num <= 0 || num >= 9999999999999d) {
            return "";
        }

        String chiUnit[] = null;
        String chiWord[] = null;

        if (isSimplified) {
            chiWord = new String[]{"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
            chiUnit = new String[]{"元", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿", "拾", "佰", "仟", "万"};
        } else {
            chiWord = new String[]{"零", "壹", "貳", "叁", "肆", "伍", "陸", "柒", "捌", "玖"};
            chiUnit = new String[]{"元", "拾", "佰", "仟", "萬", "拾", "佰", "仟", "億", "拾", "佰", "仟", "萬"};
        }

        String financial = "" + (long)num;
        int nIndex = financial.length();

        String result = "";
        int j = 0;

        // Digits are taken right to left, and each gets its place unit; for example, 105 becomes
        // 壹佰零拾伍元.
        while (financial.length() != 0) {
            result = chiUnit[j] + result;
            j++;
            result = chiWord[(Integer.parseInt(financial.substring(--nIndex))) % 10] + result;
            financial = financial.substring(0, nIndex);
        }

        if (isSimplified) {
            // The rewrites run in order, so 壹佰零拾伍元 becomes 壹佰零伍 before 圆整 is appended. 亿万
            // collapses to 亿 when the ten-thousands group is all zero.
            String regex[] = {"零[拾佰仟]", "零+亿", "零+万", "零+元", "零+", "元", "亿万"};
            String replace[] = {"零", "亿", "万", "", "零", "", "亿"};

            for (int k = 0; k < regex.length; k++) {
                result = result.replaceAll(regex[k], replace[k]);
            }

            result = result.trim() + "圆整";
        } else {
            String regex[] = {"零[拾佰仟]", "零+億", "零+萬", "零+元", "零+", "元", "億萬"};
            String replace[] = {"零", "億", "萬", "", "零", "", "億"};

            for (int k = 0; k < regex.length; k++) {
                result = result.replaceAll(regex[k], replace[k]);
            }

            result = result.trim() + "圓整";
        }

        return result;
    }
}
