/*
 * Spells a money amount as Georgian words. getNumberGeorgianString formats the amount to two
 * decimals and splits it at the separator. It then builds whole words, wholeNumberName, wordJoin,
 * coin words and amountNumberName, separated by spaces. The integer part descends through
 * getNumberFullName, getBillionString, getMillionString, getAtaseuliString and getAseulebiString,
 * each peeling off its digit group and passing the rest down, while getAteuliString names 1 to 99.
 * Words are assembled from the static tables and ending constants, which no method changes.
 */
package utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberString {

    private static final String asi = "\u10d0\u10e1";
    private static final String atasi = "\u10d0\u10d7\u10d0\u10e1\u10d8";
    private static final String miliard = "\u10db\u10d8\u10da\u10d8\u10d0\u10e0\u10d3\u10d8";
    private static final String milion = "\u10db\u10d8\u10da\u10d8\u10dd\u10dc\u10d8";
    /**
     * wordEnda and wordEndi are suffixes that finish a bare stem; wordJoin links a base word to
     * its remainder and also sits between the whole and coin parts of the result.
     */
    private static final String wordEnda = "\u10d0";
    private static final String wordEndi = "\u10d8";
    private static final String wordJoin = "\u10d3\u10d0";
    /**
     * Base words for a 20-based count: index k serves 20*(k+1), that is 20, 40, 60 and 80, and a
     * remainder of 1 to 19 is attached with wordJoin.
     */
    private static String[] ateulebi = {"\u10dd\u10ea", "\u10dd\u10e0\u10db\u10dd\u10ea",
            "\u10e1\u10d0\u10db\u10dd\u10ea", "\u10dd\u10d7\u10ee\u10db\u10dd\u10ea"};
    /**
     * Stems for 1 to 19 in order, so the stem for n sits at index n-1; hundreds reuse the first
     * nine as their leading digit.
     */
    private static String[] ricxvebi = {"\u10d4\u10e0\u10d7", "\u10dd\u10e0", "\u10e1\u10d0\u10db",
            "\u10dd\u10d7\u10ee", "\u10ee\u10e3\u10d7", "\u10d4\u10e5\u10d5\u10e1", "\u10e8\u10d5\u10d8\u10d3",
            "\u10e0\u10d5", "\u10ea\u10ee\u10e0", "\u10d0\u10d7", "\u10d7\u10d4\u10e0\u10d7\u10db\u10d4\u10e2",
            "\u10d7\u10dd\u10e0\u10db\u10d4\u10e2", "\u10ea\u10d0\u10db\u10d4\u10e2",
            "\u10d7\u10dd\u10d7\u10ee\u10db\u10d4\u10e2", "\u10d7\u10ee\u10e3\u10d7\u10db\u10d4\u10e2",
            "\u10d7\u10d4\u10e5\u10d5\u10e1\u10db\u10d4\u10e2", "\u10e9\u10d5\u10d8\u10d3\u10db\u10d4\u10e2",
            "\u10d7\u10d5\u10e0\u10d0\u10db\u10d4\u10e2", "\u10ea\u10ee\u10e0\u10d0\u10db\u10d4\u10e2"};

    /*
     *convert number to string in Georgian language
     */
    public static String getNumberGeorgianString(double amount, String decimalSeperator, String wholeNumberName, String amountNumberName) {

        // A null argument, or a separator that is not exactly one character, yields an empty
        // string instead of an exception.
        if (decimalSeperator == null)
            return "";

        if (decimalSeperator.isEmpty() || decimalSeperator.length() > 1)
            return "";

        if (wholeNumberName == null)
            return "";

        if (amountNumberName == null)
            return "";

        // Plain digits with the caller's separator and two fraction digits (rounded), so the coins
        // are hundredths, e.g. 12.5 -> "12.50" -> 50 coins and 12.346 -> "12.35" -> 35 coins.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setDecimalSeparator(decimalSeperator.charAt(0));
        // The pattern has no grouping, so the integer part is a plain run of digits that the later
        // Double parse accepts.
        String strAmount = new DecimalFormat("0.00", symbols).format(amount);
        int index = strAmount.indexOf(decimalSeperator);

        String strCoins;
        // "0.00" writes at least one digit before the separator, so index is normally at least 1;
        // the else branch falls back to zero coins.
        if (index > 0) {
            strCoins = strAmount.substring(index + 1);
            strCoins = getCoinsFullName(strCoins);
            strAmount = strAmount.substring(0, index);
        } else
            strCoins = "00 ";


        // Both parts are parsed as Double and truncated to long, e.g. 12.5 gives words(12) +
        // wholeNumberName + wordJoin + words(50) + amountNumberName; zero coins become the zero
        // word from getNumberFullName.
        return getNumberFullName(new Double(strAmount).longValue()) + " " + wholeNumberName + " " + wordJoin + " " + getNumberFullName(new Double(strCoins).longValue()) + " " + amountNumberName;
    }

    /**
     * Normalises the coin digits: a positive parsed value is rewritten by String.valueOf, dropping
     * a leading zero, and anything not positive becomes "00", which the caller parses to 0.
     */
    private static String getCoinsFullName(String strCoins) {

        String strResCoins;
        int nCoins = Functions.tryParse(strCoins);

        if (nCoins > 0) {
            strResCoins = String.valueOf(nCoins);
        } else {
            strResCoins = "00";
        }

        return strResCoins;

    }

    private static String getNumberFullName(long nNumber) {

        String str;
        String strNumberFullName = "";

        // Zero needs its own word here because every lower level returns an empty string for a
        // value that is not positive.
        if (nNumber == 0) {
            return "ნული";
        } else {
            str = String.valueOf(nNumber);
            // Collapses any doubled spaces; an empty last group, e.g. in 1000000, leaves a
            // trailing space instead.
            strNumberFullName = getBillionString(str).replace("  ", " ");
        }

        return strNumberFullName;
    }

    /**
     * Splits off a billions group when the number has 10 to 12 digits: the first length-9 digits,
     * e.g. "12" of 12000000345, are spelled by getAseulebiString, followed by miliard and the last
     * nine digits handed to getMillionString.
     */
    private static String getBillionString(String strNumber) {

        String result = "";
        String tempStr = "";
        long nNumber = Functions.tryParse(strNumber);

        if (nNumber > 0) {
            // Re-parsing and String.valueOf drop leading zeros, so a remainder such as "000000345"
            // is measured as three digits and takes the shorter path.
            tempStr = String.valueOf(nNumber);

            switch (tempStr.length()) {
                case 10:
                case 11:
                case 12:
                    int ln = tempStr.length() - 9;
                    result = getAseulebiString(tempStr.substring(0, ln)) + " " + miliard + " " + getMillionString(tempStr.substring(ln));
                    break;
                default:
                    result = getMillionString(tempStr);
            }
        }

        return result;
    }

    /**
     * Works like getBillionString one level down: 7 to 9 digits split into a millions group of the
     * first length-6 digits, named with milion, and a six-digit rest for getAtaseuliString;
     * shorter numbers pass straight through.
     */
    private static String getMillionString(String strNumber) {

        String result = "";
        String tempStr = "";
        long nNumber = Functions.tryParse(strNumber);

        if (nNumber > 0) {
            tempStr = String.valueOf(nNumber);

            switch (tempStr.length()) {
                case 7:
                case 8:
                case 9:
                    int ln = tempStr.length() - 6;
                    result = getAseulebiString(tempStr.substring(0, ln)) + " " + milion + " " + getAtaseuliString(tempStr.substring(ln));
                    break;
                default:
                    result = getAtaseuliString(tempStr);
            }
        }

        return result;
    }

    /**
     * Handles up to six digits: the leading one to three digits count the thousands before atasi,
     * and the last three are spelled as hundreds, e.g. 2345 -> words(2) atasi words(345).
     */
    private static String getAtaseuliString(String strNumber) {

        String result = "";
        int t = Functions.tryParse(strNumber);

        if (t > 0) {
            String strtv = String.valueOf(t);

            if (strtv.length() <= 3) {
                result = getAseulebiString(strtv);
            } else {
                result = getAseulebiString(strtv.substring(0, strtv.length() - 3)) + " " + atasi + " "
                        + getAseulebiString(strtv.substring(strtv.length() - 3));
            }

        }

        return result;
    }

    /**
     * Spells a group of one to three digits: one or two digits go to getAteuliString, while with
     * three the first digit picks the hundreds prefix and the last two are named by
     * getAteuliString.
     */
    private static String getAseulebiString(String strNumber) {
        String result = "";
        long q;
        String strTmp = "";
        if (strNumber == null)
            return "";
        if (strNumber.isEmpty())
            return "";
        if (strNumber.length() == 2 || strNumber.length() == 1) {
            result = getAteuliString(strNumber);
        } else {
            q = Functions.tryParse(strNumber);

            // A three-digit group that parses to zero, such as an all-zero thousands tail, adds no
            // words.
            if (q > 0) {
                // A leading 0 comes from a zero-padded group such as "050" and contributes no
                // hundreds word.
                if (strNumber.startsWith("0")) {
                    strTmp = getAteuliString(strNumber.substring(1, strNumber.length()));
                    result = strTmp;
                } else if (strNumber.startsWith("1")) {
                    strTmp = getAteuliString(strNumber.substring(1, strNumber.length()));

                    if (!strTmp.isEmpty()) {
                        result = asi + strTmp;
                    } else {
                        // An empty remainder, e.g. 100, ends the hundreds word with the "i"
                        // ending.
                        result = asi + wordEndi;
                    }
                } else if (strNumber.startsWith("8") || strNumber.startsWith("9")) {
                    strTmp = getAteuliString(strNumber.substring(1, strNumber.length()));

                    if (!strTmp.isEmpty()) {
                        result = ricxvebi[Integer.valueOf(strNumber.substring(0, 1)) - 1] + wordEnda + asi + strTmp;
                    } else {
                        result = ricxvebi[Integer.valueOf(strNumber.substring(0, 1)) - 1] + wordEnda + asi + wordEndi;
                    }
                } else {
                    // Digits 2 to 7 put their stem directly before asi, e.g. 250 -> ricxvebi[1] +
                    // asi + words(50).
                    strTmp = getAteuliString(strNumber.substring(1, strNumber.length()));

                    if (!strTmp.isEmpty()) {
                        result = ricxvebi[Integer.valueOf(strNumber.substring(0, 1)) - 1] + asi + strTmp;
                    } else {
                        result = ricxvebi[Integer.valueOf(strNumber.substring(0, 1)) - 1] + asi + wordEndi;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Names 1 to 99 in a 20-based way: 1-19 straight from ricxvebi, exact 20, 40, 60 and 80 as an
     * ateulebi word + wordEndi, and the rest as base + wordJoin + the 1-19 word; a value that
     * parses to zero or less returns empty.
     */
    private static String getAteuliString(String strNumber) {

        int nNumber = 0;
        String sWordEnd = "";
        String result = "";

        if (strNumber == null)
            return "";
        if (strNumber.isEmpty())
            return "";

        nNumber = Functions.tryParse(strNumber);

        if (nNumber > 0) {

            // words for 8 and 9 end in "a", all others in "i"
            sWordEnd = wordEndi;
            if (nNumber > 0 && nNumber <= 19) {
                // wordEnda applies only when the looked-up stem is the single unit 8 or 9; teens
                // such as 18 keep wordEndi because nNumber < 10 fails.
                if (strNumber.substring(strNumber.length() - 1).equals("8") || strNumber.substring(strNumber.length() - 1).equals("9")) {
                    if (nNumber < 10)
                        sWordEnd = wordEnda;
                }
                result = ricxvebi[nNumber - 1] + sWordEnd;
            } else if (nNumber == 20) {
                result = ateulebi[0] + wordEndi;
            } else if (nNumber > 20 && nNumber <= 39) {
                if (strNumber.substring(strNumber.length() - 1).equals("8") || strNumber.substring(strNumber.length() - 1).equals("9")) {
                    if (nNumber < 30)
                        sWordEnd = wordEnda;
                }
                // E.g. 28 -> ateulebi[0] + wordJoin + ricxvebi[7] + wordEnda, while 38 ->
                // ateulebi[0] + wordJoin + ricxvebi[17] + wordEndi.
                result = ateulebi[0] + wordJoin + ricxvebi[nNumber - 20 - 1] + sWordEnd;
            } else if (nNumber == 40) {
                result = ateulebi[1] + wordEndi;
            } else if (nNumber > 40 && nNumber <= 59) {
                if (strNumber.substring(strNumber.length() - 1).equals("8") || strNumber.substring(strNumber.length() - 1).equals("9")) {
                    if (nNumber < 50)
                        sWordEnd = wordEnda;
                }
                result = ateulebi[1] + wordJoin + ricxvebi[nNumber - 40 - 1] + sWordEnd;
            } else if (nNumber == 60) {
                result = ateulebi[2] + wordEndi;
            } else if (nNumber > 60 && nNumber <= 79) {
                // The same ending rule as the other ranges, written as a single condition.
                if ((strNumber.substring(strNumber.length() - 1).equals("8") || strNumber.substring(strNumber.length() - 1).equals("9"))
                        && nNumber < 70)
                    sWordEnd = wordEnda;
                result = ateulebi[2] + wordJoin + ricxvebi[nNumber - 60 - 1] + sWordEnd;
            } else if (nNumber == 80) {
                result = ateulebi[3] + wordEndi;
            } else if (nNumber > 80 && nNumber <= 99) {
                if (strNumber.substring(strNumber.length() - 1).equals("8") || strNumber.substring(strNumber.length() - 1).equals("9")) {
                    if (nNumber < 90)
                        sWordEnd = wordEnda;
                }
                result = ateulebi[3] + wordJoin + ricxvebi[nNumber - 80 - 1] + sWordEnd;
            }

        }

        return result;
    }
}
