/*
 * Acts as the single shared gateway through which screens fetch channels, packages, TV programs,
 * videos and stream previews, and validate or pay for packages, over two remote JSON facades. get
 * keeps one instance but replaces the static context on every call. That context builds the
 * facades' HTTP clients and reads telephony data, such as cell, device and operator identifiers,
 * that some requests send. Each public request calls initFacades first. All of them except
 * getVideoInfo catch exceptions and return an empty list, null or a placeholder, while
 * getVideoInfo lets errors reach the caller.
 */
package by.dalviria.dayaz.android.tv.channelselector.channel;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.DataTransfer;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.channelselector.json.JSONRemoteChannelsFacade;
import by.dalviria.dayaz.android.tv.channelselector.json.StreamPreviewResult;
import by.dalviria.dayaz.android.tv.json.JSONRemoteTVFasade;
import by.dalviria.dayaz.android.tv.json.ValidateResponse;
import by.dalviria.dayaz.android.tv.json.ValidationItem;
import by.dalviria.dayaz.android.tv.manager.PaymentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ChannelProvider
{

	private static ChannelProvider instance;

	private JSONRemoteChannelsFacade facade;

	private JSONRemoteTVFasade channelsFacade;

	/**
	 * Static and overwritten by every get call, so telephony lookups use the most recent caller's
	 * context.
	 */
	private static Context context;

	private static final String TAG = ChannelProvider.class.getSimpleName();


	private ChannelProvider()
	{

	}

	/**
	 * Instance initialization will be done by call of get() method
	 */
	public static ChannelProvider get(Context ctx)
	{
		// Assigned before the null check, so an existing instance also picks up the new context.
		context = ctx;
		if (instance == null) {
			instance = new ChannelProvider();
			instance.initFacades();
		}
		return instance;
	}


	public JSONRemoteChannelsFacade getFacade()
	{
		return facade;
	}

	public void setFacade(JSONRemoteChannelsFacade facade)
	{
		this.facade = facade;
	}

	public JSONRemoteTVFasade getChannelsFacade()
	{
		return channelsFacade;
	}

	public void setChannelsFacade(JSONRemoteTVFasade channelsFacade)
	{
		this.channelsFacade = channelsFacade;
	}

	/**
	 * Creates only the facades that are null, so it is cheap to call before every request and also
	 * recreates one cleared through a setter.
	 */
	public void initFacades()
	{
		if (facade == null) {
			facade = new JSONRemoteChannelsFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(context)));
		}

		if (channelsFacade == null) {
			channelsFacade = new JSONRemoteTVFasade(new JSONRemoteClient(NetworkUtil.createHttpClient(context)));
		}
	}

	/**
	 * Get Channel List Utilizes remote JSON api
	 */
	public List<ChannelItem> getChannelList()
	{
		initFacades();
		List<ChannelItem> channels;
		try {
			TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// Without a cell location, both the cell id and the area code become -1; a location
			// that is not GSM fails the cast and lands in the catch, giving an empty list.
			int cellLoc = tMgr.getCellLocation() != null ? ((GsmCellLocation) tMgr.getCellLocation()).getCid() : -1;
			int lac = tMgr.getCellLocation() != null ? ((GsmCellLocation) tMgr.getCellLocation()).getLac() : -1;
			// A missing device id or network operator is sent as an empty string instead of null.
			String deviceId = tMgr.getDeviceId() != null ? tMgr.getDeviceId() : "";
			String model = Build.MODEL;
			String operator = tMgr.getNetworkOperator() != null ? tMgr.getNetworkOperator() : "";

			channels = channelsFacade.getAllChannels(cellLoc, lac, deviceId, model, operator);
			
		} catch (Exception e) {
			Log.e(TAG, "getChannels:" + e.getMessage(), e);
			channels = new ArrayList<ChannelItem>();
		}

		return channels;
	}

	public List<PackageItem> getPackages()
	{
		initFacades();
		List<PackageItem> packages;
		try {
			TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tMgr.getNetworkOperator() != null ? tMgr.getNetworkOperator() : "";
			// Both the network operator and the SIM operator codes are sent, with null replaced by
			// an empty string.
			String mnc = tMgr.getSimOperator() != null ? tMgr.getSimOperator() : "";
			packages = channelsFacade.getAllPackages(operator, mnc);			
		} catch (Exception e) {
			Log.e(TAG, "getPackages:" + e.getMessage(), e);
			packages = new ArrayList<PackageItem>();
		}
		return packages;
	}

	public ValidateResponse validatePackages(List<PackageItem> packages)
	{
		initFacades();

		ValidateResponse result = null;
		// An empty package list returns null without any request.
		if (packages.size() < 1) return result;
		try {

			List<Long> packageIds = new ArrayList<Long>();
			for (PackageItem pItem : packages) {
				packageIds.add(pItem.getId());
			}
			if (packageIds.size() == 0) return null;
			TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The device id is what gets sent in the phone-number position of the validation
			// request.
			String mPhoneNumber = tMgr.getDeviceId();
			result = channelsFacade.validate(mPhoneNumber, packageIds);
			if (result == null || result.getItems() == null) return result;
			// Each returned item's id and time left are stored through PaymentManager before the
			// response is returned; a response without items comes back unchanged.
			for (ValidationItem item : result.getItems()) {
				PaymentManager.get().saveTime(item.getId(), item.getTimeLeft(), context);
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
			// Any failure, including one while saving times, yields null, though times saved
			// before the failure stay stored.
			result = null;
		}

		return result;
	}

	public DataTransfer payServise(Long id, String mPhoneNumber)
	{
		initFacades();
		DataTransfer result = null;
		try {
			// Returns null when the payment request throws.
			result = channelsFacade.payServise(id, mPhoneNumber);
		} catch (Exception e) {
			Log.e(TAG, "pay:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns tv program for given date and channel
	 * 
	 * @param channelId
	 * @param date
	 */
	@SuppressWarnings("deprecation")
	public List<TVProgramItem> getTvProgram(int channelId, Date date)
	{
		initFacades();
		List<TVProgramItem> tvProgram = null;

		try {

			tvProgram = facade.getTvProgram(channelId, date);

			if (tvProgram != null) {
				// Items are sorted by their own natural ordering (Arrays.sort on Object[] needs
				// them Comparable), then put back into the same list, and generateSpanned is
				// called on each so callers get ordered items ready for display.
				Object[] itemsToSort = tvProgram.toArray();
				Arrays.sort(itemsToSort);
				tvProgram.clear();
				for (int i = 0; i < itemsToSort.length; i++) {
					TVProgramItem item = (TVProgramItem) itemsToSort[i];
					item.generateSpanned();
					tvProgram.add(item);
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "getTvProgram:" + e.getMessage());
		}

		// A null result or a failed request both become an empty list, so callers never receive
		// null.
		if (tvProgram == null) {
			tvProgram = new ArrayList<TVProgramItem>();
		}

		return tvProgram;
	}

	public List<VideoFile> getVideoList(int channelId, Long fromId, int count)
	{
		initFacades();
		List<VideoFile> videos;
		try {
			// Any failure gives an empty list instead of an exception.
			videos = facade.getVideoList(channelId, fromId, count);
		} catch (Exception e) {
			Log.e(TAG, "getVideos:" + e.getMessage());
			videos = new ArrayList<VideoFile>();
		}
		return videos;
	}
	
	public VideoInfo getVideoInfo(int videoId) throws Exception
	{
		initFacades();
		// Unlike the other requests, this lets exceptions propagate; VideoFileInfoActivity catches
		// them in its background task.
		VideoInfo videoInfo = facade.getVideoInfo(videoId);
		return videoInfo;
	}

	/**
	 * Getting channel stream's preview
	 * 
	 * @param channelId
	 */
	public StreamPreviewResult getStreamPreview(int channelId)
	{
		initFacades();
		
		StreamPreviewResult preview;

		try {
			preview = facade.getStreamPreview(channelId);
		} catch (Exception e) {
			Log.e(TAG, "getPreview:" + e.getMessage(), e);
			// On failure, a placeholder with an empty image URL is returned so callers still get a
			// non-null result.
			StreamPreviewResult result = new StreamPreviewResult();
			result.setImageUrl("");
			preview = result;
		}

		
		return preview;
	}

}
