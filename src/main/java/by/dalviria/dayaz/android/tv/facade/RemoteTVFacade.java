/*
 * Contract for TV channel and package calls: listing channels for a device's cell location and
 * identity, listing packages for its operators, paying for a service, and validating a selection
 * of ids. Every method may throw Exception.
 */
package by.dalviria.dayaz.android.tv.facade;

import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.DataTransfer;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.json.ValidateResponse;

import java.util.List;

public interface RemoteTVFacade {

	List<ChannelItem> getAllChannels(int cellLoc, int lac, String IMEI,
			String deviceModel, String networkOperator) throws Exception;

	List<PackageItem> getAllPackages(String networkOperator, String simOperator)
			throws Exception;

	DataTransfer payServise(Long id, String imei) throws Exception;

	ValidateResponse validate(String imei, List<Long> idsSelect)
			throws Exception;
}
