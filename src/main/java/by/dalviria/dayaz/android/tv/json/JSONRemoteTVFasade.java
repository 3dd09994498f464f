/*
 * Implements the TV channel and package contract over JSON. Each call puts its arguments into a
 * map under fixed keys, sends the map with the remote client to a path under the base URI, and
 * maps the reply with one reused Jackson ObjectMapper. Channel and package lists are taken from
 * the reply's "items" array, while payment and validation results are mapped from the whole reply.
 * TV_BASE_URI equals BASE_URI, so all four calls go to the same base path. Failures from sending
 * or mapping reach the caller.
 */
package by.dalviria.dayaz.android.tv.json;

import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.DataTransfer;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.facade.RemoteTVFacade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JSONRemoteTVFasade implements RemoteTVFacade {
	private static final String BASE_URI = "/tutby/tvInfo";

	private JSONRemoteClient remoteClient;
	private ObjectMapper objectMapper;
	/**
	 * Public alias of the private BASE_URI; payServise and validate build their paths from this
	 * alias.
	 */
	public static final String TV_BASE_URI = BASE_URI;
	public static final String TV_BASE_URI_KZ = "/nurkz/tvInfo";

	public JSONRemoteTVFasade(JSONRemoteClient remoteClient) {
		this.remoteClient = remoteClient;
		this.objectMapper = new ObjectMapper();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ChannelItem> getAllChannels(int cellLoc, int lac, String IMEI,
			String deviceModel, String networkOperator) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		// Argument names differ from the keys sent: cellLoc goes out as "cellId", IMEI as "imei",
		// and deviceModel as "model".
		data.put("cellId", cellLoc);
		data.put("lac", lac);
		data.put("imei", IMEI);
		data.put("model", deviceModel);
		data.put("networkOperator", networkOperator);
		String responseJSON = remoteClient.sendToServer(data, BASE_URI
				+ "/channels");
		JsonNode rootNode = objectMapper.readTree(responseJSON);
		// path() yields a missing node rather than null when "items" is absent.
		JsonNode itemsNode = rootNode.path("items");

		List<ChannelItem> channelList;
		// The anonymous TypeReference subclass carries the generic element type, so Jackson builds
		// ChannelItem objects rather than plain maps.
		channelList = objectMapper.readValue(itemsNode,
				new TypeReference<List<ChannelItem>>() {
				});
		return channelList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<PackageItem> getAllPackages(String networkOperator,
			String simOperator) throws Exception {

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("networkOperator", networkOperator);
		// Only the two operator strings are sent; no device identity goes with this request.
		data.put("simOperator", simOperator);

		String responseJSON = remoteClient.sendToServer(data, BASE_URI
				+ "/packages");
		JsonNode rootNode = objectMapper.readTree(responseJSON);

		// Packages are also read from the "items" key.
		JsonNode itemsNode = rootNode.path("items");

		List<PackageItem> packList;
		packList = objectMapper.readValue(itemsNode,
				new TypeReference<List<PackageItem>>() {
				});
		return packList;
	}

	@Override
	public DataTransfer payServise(Long id, String imei) throws Exception {

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", id);
		// The imei argument is sent under the key "subscriber_id", the same key that validate
		// uses.
		data.put("subscriber_id", imei);

		String responseJSON = remoteClient.sendToServer(data, TV_BASE_URI
				+ "/payService");
		return objectMapper.readValue(responseJSON, DataTransfer.class);
	}

	@Override
	public ValidateResponse validate(String imei, List<Long> idsSelect)
			throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		// The selected ids are sent as a list under "items", the same key that list replies are
		// read from.
		data.put("items", idsSelect);
		data.put("subscriber_id", imei);

		String responseJSON = remoteClient.sendToServer(data, TV_BASE_URI
				+ "/validate");
		return objectMapper.readValue(responseJSON, ValidateResponse.class);
	}

}
