/*
 * Checks the path from a package's channel list to the channel details screen, and on to the
 * package manager through the options menu. It extends the app base directly, not the TV base, so
 * it initialises TvProvider itself instead of opening the browser.
 */
package by.dalviria.dayaz.android.tv.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.tv.TvProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChannelActivityTest extends AppTestBase {

    @Test
    public void tappingAChannelOfAPackageOpensItsDetails() {
        Context context = RuntimeEnvironment.getApplication();
        // TvProvider is initialised by hand, since this test opens no browser first.
        TvProvider.get().init(context);
        Intent intent = new Intent(context, PackageActivity.class).putExtra("urlPackage", 1L);
        PackageActivity pack = Robolectric.buildActivity(PackageActivity.class, intent).setup().get();
        // Rows and dividers alternate: the second channel of Basic is City Live.
        ((LinearLayout) pack.findViewById(R.id.AcPackage_Channels)).getChildAt(2).performClick();
        Intent opened = shadowOf(pack).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), opened.getComponent().getClassName());

        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, opened).setup().get();
        // The title and description reach this screen through the intent the package screen
        // started.
        assertEquals("City Live", text(channel, R.id.AcChannel_Title));
        assertEquals("Live pictures from the city, no schedule.",
                text(channel, R.id.AcChannel_Description));
        shadowOf(channel).clickMenuItem(R.id.OpenPackageManager);
        assertEquals(TVManagerActivity.class.getName(), shadowOf(channel).getNextStartedActivity().getComponent().getClassName());
    }
}
