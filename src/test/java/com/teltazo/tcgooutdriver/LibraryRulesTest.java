/*
 * Calls the app's utility classes directly, run under Robolectric only so that Android system
 * services exist. RSA signatures are checked with the JDK verifier and Base64 against
 * java.util.Base64. Other tests cover duration parsing and formatting, fee steps, and one-decimal
 * formatting. The foreground and running-service checks are fed by a shadowed ActivityManager. No
 * test uses the server.
 */
package com.teltazo.tcgooutdriver;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.teltazo.tcgooutdriver.crypto.Base64Codec;
import com.teltazo.tcgooutdriver.crypto.RsaSigner;
import com.teltazo.tcgooutdriver.servers.ForegroundChecker;
import com.teltazo.tcgooutdriver.util.DecimalFormatter;
import com.teltazo.tcgooutdriver.util.FeeCalculator;
import com.teltazo.tcgooutdriver.util.ServiceUtil;
import com.teltazo.tcgooutdriver.util.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on that are called as a library rather than from a screen. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Test
    public void rsaSignatureVerifiesWithThePublicKeyAndABadKeyGivesNull() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key is enough to check that signatures match, and it generates quickly.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The private key is passed as Base64 of its encoded form, which the JDK gives in PKCS#8.
        String key = Base64Codec.encode(pair.getPrivate().getEncoded());

        String signed = RsaSigner.sign("订单=1&金额=35", key);

        // The check passes only if the signer uses the same SHA1withRSA algorithm over the UTF-8
        // bytes of the text.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update("订单=1&金额=35".getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64Codec.decode(signed)));
        // Both a key that isn't Base64 and three bytes that are no key give null rather than an
        // exception.
        assertNull(RsaSigner.sign("x", "not a key"));
        assertNull(RsaSigner.sign("x", Base64Codec.encode(new byte[]{1, 2, 3})));
    }

    @Test
    public void base64MatchesTheStandardCodingAndSkipsWhitespace() {
        // The fixed seed repeats the same data on every run. Lengths 0 to 39 cover every remainder
        // mod 3, so no padding, one and two padding characters all occur.
        Random random = new Random(7);
        for (int length = 0; length < 40; length++) {
            byte[] raw = new byte[length];
            random.nextBytes(raw);
            String encoded = Base64Codec.encode(raw);
            assertEquals(java.util.Base64.getEncoder().encodeToString(raw), encoded);
            assertArrayEquals(raw, Base64Codec.decode(encoded));
            StringBuilder spaced = new StringBuilder();
            for (int i = 0; i < encoded.length(); i++) {
                // Inserts " \r\n" after every index divisible by 3 and a tab after other multiples
                // of 5. At index 15, for example, the first test wins.
                spaced.append(encoded.charAt(i)).append(i % 3 == 0 ? " \r\n" : i % 5 == 0 ? "\t" : "");
            }
            assertArrayEquals(raw, Base64Codec.decode(spaced.toString()));
        }
        // Rejected inputs: a length that isn't a multiple of 4, a character outside the alphabet,
        // padding in the middle, and a final group whose unused bits are not zero.
        assertNull(Base64Codec.decode("abc"));
        assertNull(Base64Codec.decode("ab*d"));
        assertNull(Base64Codec.decode("a=bc"));
        assertNull(Base64Codec.decode("QR=="));
    }

    @Test
    public void durationsParseFormatAndCountDays() {
        // 1×3600 + 2×60 + 3 = 3723.
        assertEquals(3723, TimeUtil.parseDuration("01:02:03"));
        assertEquals("01:02:03", TimeUtil.formatDuration(3723));
        // Hours don't wrap at 24: 90 000 s is 25 hours.
        assertEquals("25:00:00", TimeUtil.formatDuration(90000));
        assertEquals(86399, TimeUtil.parseDuration(TimeUtil.formatDuration(86399)));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The result is today's day of the month minus the given day. On the 30th, for example, it
        // gives 2, and it is negative earlier in the month.
        assertEquals(today - 28, TimeUtil.daysFromToday("28"));
    }

    @Test
    public void feesChargeStartedBlocksAndSteps() {
        // Every started 900-second block costs 10: 0 s costs 0, 900 s costs 10, and 901 s costs
        // 20.
        assertEquals(0, FeeCalculator.calcTimeFee(0), 0);
        assertEquals(10, FeeCalculator.calcTimeFee(900), 0);
        assertEquals(20, FeeCalculator.calcTimeFee(901), 0);
        // 0 and 5 give only the base of 38. 12 gives 58, which is two steps of 10 above the base.
        assertEquals(38, FeeCalculator.calcStepFee(0, 38, 10), 0);
        assertEquals(38, FeeCalculator.calcStepFee(5, 38, 10), 0);
        assertEquals(58, FeeCalculator.calcStepFee(12, 38, 10), 0);
    }

    @Test
    public void decimalsKeepOneDigitAndDropAZero() {
        // Rounds to one decimal and drops a trailing ".0": 2.56 becomes "2.6", 2.0 becomes "2",
        // and "3.04" becomes "3".
        assertEquals("2.6", DecimalFormatter.formatDecimal(2.56));
        assertEquals("2", DecimalFormatter.formatDecimal(2.0));
        assertEquals("3", DecimalFormatter.formatDecimal("3.04"));
    }

    @Test
    public void foregroundStateAndRunningServicesComeFromTheActivityManager() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String pkg = context.getPackageName();
        // With no tasks set, the result is 3. Tasks are listed top first, so the package in second
        // place gives 2 and at the top gives 1.
        assertEquals(3, ForegroundChecker.getForegroundState(context, pkg));
        shadowOf(manager).setTasks(Arrays.asList(task("other.app"), task(pkg)));
        assertEquals(2, ForegroundChecker.getForegroundState(context, pkg));
        shadowOf(manager).setTasks(Arrays.asList(task(pkg), task("other.app")));
        assertEquals(1, ForegroundChecker.getForegroundState(context, pkg));

        String name = "com.teltazo.tcgooutdriver.servers.MainTimeService";
        // The service is matched by the class name of its component. Without services set, the
        // result is false.
        assertFalse(ServiceUtil.isServiceRunning(context, name));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(pkg, name);
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        services.add(info);
        shadowOf(manager).setServices(services);
        assertTrue(ServiceUtil.isServiceRunning(context, name));
    }

    private static ActivityManager.RunningTaskInfo task(String pkg) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        // Only topActivity is set; the checks read nothing else.
        info.topActivity = new ComponentName(pkg, pkg + ".Top");
        return info;
    }
}
