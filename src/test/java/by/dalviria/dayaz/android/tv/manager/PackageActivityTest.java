/*
 * Robolectric tests of the package screen, PackageActivity. Each test loads the packages into
 * TvProvider, sets the phone's device id and operator on the TelephonyManager shadow, and opens
 * the screen with a package id in the long "urlPackage" extra. It then waits until the payment
 * validation progress is gone, so the payment line read afterwards already shows the server's
 * answer. A package's state changes only through server.grantPackage followed by a fresh open().
 * Each new activity validates again, and the toast test shows that polling goes on after the
 * screen has finished.
 */
package by.dalviria.dayaz.android.tv.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.tv.TvProvider;
import by.dalviria.dayaz.android.tv.channelselector.VideoChannelsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

public class PackageActivityTest extends AppTestBase {

    /**
     * Serves as the device id, as the subscriber that grantPackage is given, and as the last word
     * of the SMS body, so a grant only shows when all three agree.
     */
    private static final String IMEI = "356938035643809";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loadPackages() {
        // Runs before every test because a package id that no loaded package has makes the screen
        // finish during setup.
        TvProvider.get().init(context);
    }

    /**
     * Both values go on the shadow of the one TelephonyManager that the application context
     * returns; a null deviceId is allowed and is what the no-payment test relies on.
     */
    private void setDevice(String deviceId, String operator) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(deviceId);
        shadowOf(telephony).setNetworkOperator(operator);
    }

    /**
     * setup() takes the activity through create, start and resume before the wait, and the method
     * returns only once validation has answered.
     */
    private PackageActivity open(long packageId) {
        Intent intent = new Intent(context, PackageActivity.class).putExtra("urlPackage", packageId);
        final PackageActivity activity = Robolectric.buildActivity(PackageActivity.class, intent).setup().get();
        // The validate of a paid package hides the progress when it has answered.
        waitUntil(() -> activity.findViewById(R.id.AcPackage_Payment_Validation).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void showsAPaidPackageWithItsPriceThenPaidToAfterValidate() {
        setDevice(IMEI, "25001");
        PackageActivity unpaid = open(2);
        assertEquals("Пакет Night", text(unpaid, R.id.AcPackage_Title));
        assertEquals("The adult channel for one day.", text(unpaid, R.id.AcPackage_Description));
        LinearLayout channels = (LinearLayout) unpaid.findViewById(R.id.AcPackage_Channels);
        assertEquals(2, channels.getChildCount());
        assertEquals("Night Channel", ((TextView) channels.getChildAt(0).findViewById(R.id.title)).getText().toString());
        String price = text(unpaid, R.id.AcPackage_Payment);
        assertTrue(price, price.startsWith("30") && price.contains(" рублей (RUB) за 1 день"));
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.AcPackage_Payment_Button).getVisibility());

        // The grant comes after the first screen has validated, so only the second, freshly opened
        // screen sees the paid state.
        server.grantPackage(IMEI, 2);
        PackageActivity paid = open(2);
        // The expected text is built from the stored expiry in the same format, so the assertion
        // does not depend on the clock.
        long expiry = PaymentManager.get().getExpTime("2", context);
        assertEquals("Оплачено до " + DateFormat.format("dd.MM.yy kk:mm", new Date(expiry)), text(paid, R.id.AcPackage_Payment));
        assertEquals(View.GONE, paid.findViewById(R.id.AcPackage_Payment_Button).getVisibility());

        // Package 1 is free, so it shows no payment button whatever the device, and it lists six
        // channels against the two of package 2.
        PackageActivity free = open(1);
        assertEquals("Бесплатно", text(free, R.id.AcPackage_Payment));
        assertEquals(View.GONE, free.findViewById(R.id.AcPackage_Payment_Button).getVisibility());
        assertEquals(6, ((LinearLayout) free.findViewById(R.id.AcPackage_Channels)).getChildCount());
    }

    @Test
    public void proceedOpensTheSmsComposerAndPollingToastsTheGrantedPackage() {
        setDevice(IMEI, "25001");
        PackageActivity activity = open(2);
        activity.findViewById(R.id.AcPackage_Payment_Button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Оплата по SMS", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("Пакет «Night»: доступ на 1 день"));

        // The composer is only recorded once the main looper has been idled on the next line.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // setType drops the sms: data, so the number goes in the "address" extra.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("7781", sms.getStringExtra("address"));
        assertEquals("NIGHT 1020000 " + IMEI, sms.getStringExtra("sms_body"));
        // The screen finishes right after it starts the composer, yet the toast still arrives
        // below, so the poll outlives the activity.
        assertTrue(activity.isFinishing());

        // The user sends the SMS; the billing stand-in grants the package, and a poll sees it.
        server.grantPackage(IMEI, 2);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Оплачен пакет «Night»: доступ на 1 день", ShadowToast.getTextOfLatestToast().trim());
        // The poll has also stored a future expiry for package 2.
        assertTrue(PaymentManager.get().getExpTime("2", context) > System.currentTimeMillis());
    }

    @Test
    public void paymentIsNotOfferedWithoutADeviceId() {
        // Without a device id, the button shows an explanation dialog, starts no activity and
        // leaves the screen open.
        setDevice(null, "25001");
        PackageActivity activity = open(2);
        activity.findViewById(R.id.AcPackage_Payment_Button).performClick();
        assertEquals("Оплата недоступна", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anIdOfNoLoadedPackageClosesTheScreen() {
        // Built directly rather than through open(), which would also wait on the payment
        // validation view.
        Intent intent = new Intent(context, PackageActivity.class).putExtra("urlPackage", 3L);
        assertTrue(Robolectric.buildActivity(PackageActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void menuOpensThePackageManagerAndTheChannels() {
        PackageActivity activity = open(1);
        shadowOf(activity).clickMenuItem(R.id.OpenPackageManager);
        assertEquals(TVManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.OpenTvChannels);
        Intent channels = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoChannelsActivity.class.getName(), channels.getComponent().getClassName());
        // The default of getBooleanExtra here is true, so the test fails both when the extra is
        // missing and when it is true.
        assertFalse(channels.getBooleanExtra("tv.reload.channels", true));
    }
}
