/*
 * Robolectric test of the package list, TVManagerActivity. It first does what the channel browser
 * does on load: it loads the packages, grants package 2 to the device id and validates, so the
 * paid expiry is stored before the screen reads it. It then checks each row's title and payment
 * text and that a recycled row view takes its new package's picture. Finally it checks that a row
 * click opens PackageActivity for that package and that the menu opens the channels without
 * reloading.
 */
package by.dalviria.dayaz.android.tv.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.tv.TvProvider;
import by.dalviria.dayaz.android.tv.channelselector.VideoChannelsActivity;
import by.dalviria.dayaz.android.tv.channelselector.channel.ChannelProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

public class TVManagerActivityTest extends AppTestBase {

    private static final String IMEI = "356938035643809";

    @Test
    public void listsPackagesWithPaidUntilAndOpensThem() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        // What the channel browser does on load: the lists, then validate of the packages.
        TvProvider.get().init(context);
        server.grantPackage(IMEI, 2);
        // Validation has to finish before setupActivity, because the rows read the stored expiry
        // when they are built.
        ChannelProvider.get(context).validatePackages(TvProvider.get().getPackages());

        TVManagerActivity activity = Robolectric.setupActivity(TVManagerActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.AcTVManager_Package);
        // Idling lets the list lay out its rows, so getChildCount counts them.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        View free = list.getChildAt(0);
        assertEquals("Basic", text(free, R.id.title));
        assertEquals("Бесплатно", text(free, R.id.payment));
        View paid = list.getChildAt(1);
        assertEquals("Night", text(paid, R.id.title));
        long expiry = PaymentManager.get().getExpTime("2", context);
        assertEquals("Оплачено до " + DateFormat.format("dd.MM.yy kk:mm", new Date(expiry)),
                text(paid, R.id.payment));

        // A row that scrolling recycles shows its new package's picture.
        View recycled = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals("http://news.example/images/pk1.png", recycled.findViewById(R.id.image).getTag());

        // The id argument is 1 while the extra below is 2, so the extra comes from the package at
        // position 1 and not from the click's id.
        list.performItemClick(paid, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2L, opened.getLongExtra("urlPackage", -1));

        shadowOf(activity).clickMenuItem(R.id.OpenTvChannels);
        Intent channels = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoChannelsActivity.class.getName(), channels.getComponent().getClassName());
        // The default is true, so a missing extra fails the same as an extra that is true.
        assertFalse(channels.getBooleanExtra("tv.reload.channels", true));
    }
}
