/*
 * Keeps one shared, lazily created instance holding the TV package and channel lists that init
 * fills from ChannelProvider. init drops paid packages with incomplete payment data, then drops
 * channels that no remaining package lists, using isChannelFree as the membership test.
 * isChannelFree and timeLeftForChannel read the packages list, so they only give meaningful
 * answers after init; before it the list is empty, isChannelFree throws and timeLeftForChannel
 * returns 0.
 */
package by.dalviria.dayaz.android.tv;

import android.content.Context;

import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.channelselector.channel.ChannelProvider;
import by.dalviria.dayaz.android.tv.manager.Currency;
import by.dalviria.dayaz.android.tv.manager.PaymentManager;

import java.util.ArrayList;
import java.util.List;

public class TvProvider {

    private static TvProvider instance = null;


    private TvProvider(){

    }

    public static TvProvider get()
    {
        if (instance==null)
            instance = new TvProvider();
        return instance;
    }


    /**
     * getPackages and getChannels hand out these same list objects, so every caller shares them
     * and sees each later init.
     */
    private List<PackageItem> packages = new ArrayList<PackageItem>();
    private List<ChannelItem> channels = new ArrayList<ChannelItem>();

    public List<PackageItem> getPackages() {
        return packages;
    }

    public List<ChannelItem> getChannels() {
        return channels;
    }

    public void init(Context ctx)
    {
        channels.clear();
        channels.addAll(ChannelProvider.get(ctx).getChannelList());
        packages.clear();
        packages.addAll(ChannelProvider.get(ctx).getPackages());

        // A package priced above 0 is kept only with a positive SMS number, a non-empty service
        // name and a currency Currency.getItem knows; free packages skip the check. Removal waits
        // until after the loop because removing inside a for-each over an ArrayList throws
        // ConcurrentModificationException.
        List<PackageItem> _BadPacks = new ArrayList<PackageItem>();
        for (PackageItem packageItem : packages)
        {
            if (packageItem.getPrice()>0)
                if ((packageItem.getSmsNumber() <= 0) || (packageItem.getServiceName() == null) || "".equals(packageItem.getServiceName()) || (Currency.getItem(packageItem.getCurrency())==null))
                {
                    _BadPacks.add(packageItem);
                }
        }
        for (PackageItem packageItem : _BadPacks)
            packages.remove(packageItem);
        _BadPacks.clear();


        // removing orphaned channels
        List<ChannelItem> badChannels = new ArrayList<ChannelItem>();
        // Runs after package filtering, so a channel whose only package was just dropped goes too;
        // only the exception matters here, the returned boolean is ignored.
        for (ChannelItem channel : channels){
            try {
                isChannelFree(channel.getId());
            } catch (Exception e) {
                badChannels.add(channel);
            }
        }
        for (ChannelItem channel : badChannels)
            channels.remove(channel);
        badChannels.clear();

    }

    /**
     * Example: a channel in paid package A and free package B gives true; only in A gives false;
     * in neither throws.
     */
    public boolean isChannelFree(int channelId) throws Exception {

        boolean _found = false;
        boolean _isFree = false;
        for (PackageItem packageItem : getPackages())
        {
            for (Integer chI: packageItem.getChannels())
                if (chI.intValue() == channelId)
                {
                    _found = true;
                    break;
                }
            if (packageItem.getChannels().contains(channelId) && (packageItem.getPrice()<=0))
            {
                _isFree = true;
                break;
            }
        }

        if (!_found) throw new Exception("Channel doesn't have a package");
        return _isFree;
    }

    /**
     * Returns the largest getExpTime value among packages listing the channel, not a span measured
     * from now, and 0 when none list it; e.g. expiries 1000 and 5000 give 5000.
     */
    public long timeLeftForChannel(int chId, Context ctx)
    {
        Long th = Long.valueOf(0);
        for (PackageItem packageItem : TvProvider.get().getPackages())
        {
            boolean _found = false;
            for (Integer chI: packageItem.getChannels())
                if (chI.intValue() == chId)
                {
                    _found = true;
                    break;
                }
            if (_found)
            {
                Long k = PaymentManager.get().getExpTime(""+packageItem.getId(), ctx);
                if (k>th)
                    th = k;

            }
        }
        return th;
    }


}
