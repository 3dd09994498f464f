package by.dalviria.dayaz.android.tv;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.channelselector.channel.ChannelProvider;
import by.dalviria.dayaz.android.tv.json.JSONRemoteTVFasade;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class TvProviderInitTest extends TvTestBase {

    @After
    public void useTheServerAgain() {
        ChannelProvider.get(RuntimeEnvironment.getApplication()).setChannelsFacade(null);
    }

    @Test
    public void initDropsUnpayablePackagesAndTheChannelsNoPackageHolds() throws Exception {
        // The server's answers, with packages that cannot be paid and channels that they alone hold.
        final List<PackageItem> morePackages = read(new TypeReference<List<PackageItem>>() {}, "["
                + pack(11, 30, 643, "EXTRA", 0, 5) + "," + pack(12, 30, 643, "", 7781, 6) + ","
                + pack(13, 30, 999, "EXTRA", 7781, 7) + "," + pack(14, 0, 999, "", 0, 8) + "]");
        final List<ChannelItem> moreChannels = read(new TypeReference<List<ChannelItem>>() {},
                "[{\"id\":5},{\"id\":6},{\"id\":7},{\"id\":8},{\"id\":99}]");
        Context context = RuntimeEnvironment.getApplication();
        ChannelProvider.get(context).setChannelsFacade(
                new JSONRemoteTVFasade(new JSONRemoteClient(NetworkUtil.createHttpClient(context))) {
                    @Override
                    public List<ChannelItem> getAllChannels(int cellLoc, int lac, String imei, String model,
                            String operator) throws Exception {
                        List<ChannelItem> channels = super.getAllChannels(cellLoc, lac, imei, model, operator);
                        channels.addAll(moreChannels);
                        return channels;
                    }

                    @Override
                    public List<PackageItem> getAllPackages(String operator, String simOperator) throws Exception {
                        List<PackageItem> packages = super.getAllPackages(operator, simOperator);
                        packages.addAll(morePackages);
                        return packages;
                    }
                });

        TvProvider.get().init(context);

        // A paid package needs an SMS number, a service name and a known currency; a free one needs none.
        List<Long> packages = new ArrayList<Long>();
        for (PackageItem item : TvProvider.get().getPackages()) {
            packages.add(item.getId());
        }
        assertEquals(List.of(1L, 2L, 14L), packages);
        List<Integer> channels = new ArrayList<Integer>();
        for (ChannelItem item : TvProvider.get().getChannels()) {
            channels.add(item.getId());
        }
        assertEquals(List.of(1, 2, 3, 4, 8), channels);
    }

    private static String pack(long id, int price, int currency, String service, long sms, int channel) {
        return "{\"id\":" + id + ",\"price\":" + price + ",\"currency\":" + currency + ",\"serviceName\":\"" + service
                + "\",\"smsNumber\":" + sms + ",\"channels\":[" + channel + "]}";
    }

    private static <T> T read(TypeReference<T> type, String json) throws Exception {
        return new ObjectMapper().readValue(json, type);
    }
}
