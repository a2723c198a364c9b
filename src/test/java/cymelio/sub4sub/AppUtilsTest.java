/*
 * Checks that parseNumberFromText reads subscriber labels with thousands separators, K and million
 * suffixes, and plain digits, and returns -1 when the text has no number.
 */
package cymelio.sub4sub;

import static org.junit.Assert.assertEquals;

import cymelio.sub4sub.linhtinh.AppUtils;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void readsSubscriberCountLabels() {
        assertEquals(1234, AppUtils.parseNumberFromText("1,234 subscribers"));
        assertEquals(1200, AppUtils.parseNumberFromText("1.2K subscribers"));
        assertEquals(3400000, AppUtils.parseNumberFromText("3.4 million subscribers"));
        assertEquals(7, AppUtils.parseNumberFromText("7 subscribers"));
    }

    @Test
    public void textWithoutNumberIsMinusOne() {
        assertEquals(-1, AppUtils.parseNumberFromText("No subscribers"));
        // The substring is a lone minus sign, with no digits, which must still give -1.
        assertEquals(-1, AppUtils.parseNumberFromText("-1".substring(0, 1)));
    }
}
