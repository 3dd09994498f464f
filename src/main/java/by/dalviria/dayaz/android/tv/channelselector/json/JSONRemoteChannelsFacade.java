/*
 * Wraps a JSON remote client to fetch a video's info, a channel's programme for a date, a paged
 * list of video files and a stream preview. Each method puts its arguments into a map, sends it
 * through the client to a path under BASE_URI, and maps the JSON reply with one shared Jackson
 * ObjectMapper. List results are read from the reply's "items" array, while single objects are
 * mapped from the whole reply. Errors from sending or mapping reach the caller as Exception.
 */
package by.dalviria.dayaz.android.tv.channelselector.json;

import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.tv.channelselector.channel.TVProgramItem;
import by.dalviria.dayaz.android.tv.channelselector.channel.VideoFile;
import by.dalviria.dayaz.android.tv.channelselector.channel.VideoInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JSONRemoteChannelsFacade {

	private JSONRemoteClient remoteClient; 
	/**
	 * Created once in the constructor and reused by every request this facade makes.
	 */
	private ObjectMapper objectMapper;
	public static final String CHANNELS_BASE_URI_KZ = "/nurkz/tv";
	private static final String BASE_URI = "/tutby/tv";
	public static final String CHANNELS_BASE_URI = BASE_URI;

	public JSONRemoteChannelsFacade(JSONRemoteClient remoteClient) {
		this.remoteClient = remoteClient;
		this.objectMapper = new ObjectMapper();
	}

	public VideoInfo getVideoInfo(int videoId) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", videoId);
		// The id goes out under the key "id", and the whole reply body is mapped onto VideoInfo.
		String responseJSON = remoteClient.sendToServer(data, BASE_URI+"/video");	
		return objectMapper.readValue(responseJSON, VideoInfo.class);
	}
	
	public  List<TVProgramItem> getTvProgram(int id, Date date) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", id);
		// The date is sent as epoch milliseconds; for example, a Date one second after the epoch
		// is sent as 1000.
		data.put("date", date.getTime());
		String responseJSON = remoteClient.sendToServer(data,  BASE_URI + "/tvprogram");	
		JsonNode rootNode = objectMapper.readTree(responseJSON);
		// path() returns a missing node rather than null when the reply has no "items", so this
		// line does not throw a NullPointerException.
		JsonNode itemsNode = rootNode.path("items");	
		
		List<TVProgramItem> items  = objectMapper.readValue(itemsNode, new TypeReference<List<TVProgramItem>>() {});
		return items;
	}

	public  List<VideoFile> getVideoList(int id, Long fromId, int maxResults) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", id);
		// fromId is boxed and may be null; it goes into the map as is, alongside maxResults, to
		// request one page of videos.
		data.put("fromId", fromId);
		data.put("maxResults", maxResults);
		String responseJSON = remoteClient.sendToServer(data,  BASE_URI + "/videos");	
		JsonNode rootNode = objectMapper.readTree(responseJSON);
		JsonNode itemsNode = rootNode.path("items");		
		List<VideoFile> items = objectMapper.readValue(itemsNode, new TypeReference<List<VideoFile>>() {});
		 
		return items;
	}

	public StreamPreviewResult getStreamPreview(int channelId) throws Exception  {
		// The map is typed Integer because the channel id is the only value sent.
		Map<String, Integer> data = new HashMap<String, Integer>();
		data.put("id", channelId);
		String responseJSON = remoteClient.sendToServer(data,  BASE_URI + "/streampreview");	
		return objectMapper.readValue(responseJSON, StreamPreviewResult.class);	
	}
}
