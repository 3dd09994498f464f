/*
 * Tests TvProvider's package and channel rules with hand-made PackageItem and ChannelItem lists.
 * The first test feeds init through an anonymous JSONRemoteTVFasade set on the ChannelProvider
 * singleton, which is reset after each test. The other tests fill TvProvider's package list in
 * place, since the list returned by getPackages is the one it reads. They then check the
 * free-channel and time-left queries; time left is checked against times saved through
 * PaymentManager.
 */
package by.dalviria.dayaz.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.channelselector.channel.ChannelProvider;
import by.dalviria.dayaz.android.tv.json.JSONRemoteTVFasade;
import by.dalviria.dayaz.android.tv.manager.PaymentManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TvProviderTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreFacade() {
        // ChannelProvider is a singleton: the next test gets a facade on the server again.
        ChannelProvider.get(context).setChannelsFacade(null);
    }

    /**
     * The title is built from the id, and the channels are copied into a mutable list.
     */
    private static PackageItem pack(long id, double price, String serviceName, int smsNumber, int currency, Integer... channels) {
        PackageItem item = new PackageItem();
        item.setId(id);
        item.setTitle("p" + id);
        item.setPrice(price);
        item.setServiceName(serviceName);
        item.setSmsNumber(smsNumber);
        item.setCurrency(currency);
        item.setChannels(new ArrayList<Integer>(Arrays.asList(channels)));
        return item;
    }

    private static ChannelItem channel(int id) {
        ChannelItem item = new ChannelItem();
        item.setId(id);
        return item;
    }

    @Test
    public void initDropsPaidPackagesThatCannotBePaidAndChannelsLeftWithoutPackage() {
        // Package 1 is free; 2 lacks a service name, 3 an SMS number, and 4 differs from 5 only in
        // its currency; only 1 and 5 should survive.
        final List<PackageItem> packages = Arrays.asList(
                pack(1, 0, "", 0, 0, 1),
                pack(2, 30, "", 7781, 643, 2),
                pack(3, 30, "KEY", 0, 643, 3),
                pack(4, 30, "KEY", 7781, 999, 4),
                pack(5, 30, "KEY", 7781, 643, 5));
        // Channel 6 is in no package, and channels 2 to 4 lose theirs, so only channels 1 and 5
        // remain.
        final List<ChannelItem> channels = Arrays.asList(channel(1), channel(2), channel(3), channel(4), channel(5), channel(6));
        // Built with null because both overrides return the prepared lists and never reach the
        // network.
        ChannelProvider.get(context).setChannelsFacade(new JSONRemoteTVFasade(null) {
            @Override
            public List<ChannelItem> getAllChannels(int cellLoc, int lac, String imei, String model, String operator) {
                return channels;
            }

            @Override
            public List<PackageItem> getAllPackages(String networkOperator, String simOperator) {
                return packages;
            }
        });

        TvProvider.get().init(context);

        List<Long> packageIds = new ArrayList<Long>();
        for (PackageItem item : TvProvider.get().getPackages()) packageIds.add(item.getId());
        assertEquals(Arrays.asList(1L, 5L), packageIds);
        List<Integer> channelIds = new ArrayList<Integer>();
        for (ChannelItem item : TvProvider.get().getChannels()) channelIds.add(item.getId());
        assertEquals(Arrays.asList(1, 5), channelIds);
    }

    @Test
    public void channelIsFreeOnlyThroughAFreePackageThatListsIt() throws Exception {
        List<PackageItem> packages = TvProvider.get().getPackages();
        // Cleared first because the singleton may still hold packages from an earlier test.
        packages.clear();
        // A paid package before a free one that does not list the channel.
        packages.add(pack(2, 30, "KEY", 7781, 643, 3));
        packages.add(pack(1, 0, "", 0, 643, 1, 2));

        // Channel 3 is only in the paid package, so it is not free.
        assertFalse(TvProvider.get().isChannelFree(3));
        // A free package lists channel 2, even though a paid package comes first in the list.
        assertTrue(TvProvider.get().isChannelFree(2));
        try {
            // A channel listed in no package has no price, so the call must throw.
            TvProvider.get().isChannelFree(9);
            fail("a channel in no package has no price");
        } catch (Exception expected) {
        }
    }

    @Test
    public void timeLeftForChannelIsTheLatestExpiryOfItsPackages() {
        List<PackageItem> packages = TvProvider.get().getPackages();
        packages.clear();
        packages.add(pack(2, 30, "KEY", 7781, 643, 3, 4));
        packages.add(pack(5, 30, "KEY", 7781, 643, 3));
        packages.add(pack(6, 30, "KEY", 7781, 643, 4));
        // saveTime returns the values compared below: package 2 gets an hour, package 5 a day, and
        // package 6 nothing.
        long hour = PaymentManager.get().saveTime(2L, 3600000L, context);
        long day = PaymentManager.get().saveTime(5L, 86400000L, context);

        // Channel 3 is in packages 2 and 5, so the later expiry, the day, wins.
        assertEquals(day, TvProvider.get().timeLeftForChannel(3, context));
        assertEquals(hour, TvProvider.get().timeLeftForChannel(4, context));
        // A channel in no package has no time left.
        assertEquals(0, TvProvider.get().timeLeftForChannel(1, context));
    }
}
