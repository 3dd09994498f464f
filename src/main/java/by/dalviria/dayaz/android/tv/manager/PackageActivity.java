/*
 * Shows one TV package, chosen by the id in the intent, with its title, description, image,
 * included channels and payment status, and lets the user pay for it by SMS. onCreate finds the
 * package in TvProvider's list and builds the channel rows. For a priced package it then runs
 * ValidatePaymentTask, whose result reaches setUpPaymentInfo through PaymentManager's stored
 * expiry. Paying goes through showDialog. On confirmation it starts CheckForPaymentComplete, which
 * polls for a newer expiry for up to two minutes, and then either opens the messaging app with a
 * prepared text or, in test mode, calls the provider's pay method directly. getTimeString turns a
 * minute count into day, hour and minute text, with plural forms picked by getDayHourFormat.
 */
package by.dalviria.dayaz.android.tv.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.ClickListener;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.TvProvider;
import by.dalviria.dayaz.android.tv.channelselector.channel.ChannelProvider;
import by.dalviria.dayaz.android.tv.json.ValidateResponse;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PackageActivity extends Activity{

    private static final String TAG = PackageActivity.class.getSimpleName();

    /**
     * Stays null until onCreate finds the package. onCreate closes the screen when it stays null,
     * so every later method reads it as set.
     */
    private PackageItem packageItem = null;
    /**
     * payment and proceedWithPayment are shared by setUpPaymentInfo and both tasks, which hide and
     * show them around validation.
     */
    private TextView payment;
    public final static String SMS_SERVICE_ID = "1";
    /**
     * Set just before ChannelActivity starts, because that intent carries no extras. It is static,
     * so it outlives this activity and holds the last channel tapped.
     */
    public static ChannelItem selectedChannel;
    public final static int PAY_ITEM = 0;
    private Button proceedWithPayment;
    private LinearLayout homeButton;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_package_details);
        homeButton = (LinearLayout) findViewById(R.id.section);
        ClickListener clickListener = new ClickListener(this);
        homeButton.setOnTouchListener(clickListener.getOnTouchListener());
        imageLoader = ImageLoader.getInstance(this);
        Bundle bData = getIntent().getExtras();
        // The key is written by TVManagerActivity.startAcPackage. The intent must carry extras,
        // and a missing key reads as 0.
        long urlPackage = bData.getLong("urlPackage");

        try {
            // Linear search by id. Any exception from the provider is only logged, which leaves
            // packageItem null so the check below closes the screen.
            List<PackageItem> sPackages = TvProvider.get().getPackages();
            for (PackageItem tmpChannel : sPackages) {
                if (tmpChannel.getId() == urlPackage) {
                    packageItem = tmpChannel;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
        // With no such package loaded there is nothing to show, so the screen closes.
        if (packageItem == null) {
            finish();
            return;
        }
        TextView title = (TextView) findViewById(R.id.AcPackage_Title);
        TextView description = (TextView) findViewById(R.id.AcPackage_Description);
        payment = (TextView) findViewById(R.id.AcPackage_Payment);
        ImageView image = (ImageView) findViewById(R.id.AcPackage_Image);
        proceedWithPayment = (Button) findViewById(R.id.AcPackage_Payment_Button);
        // MULTIPLY tints the button's existing background green instead of replacing it.
        proceedWithPayment.getBackground().setColorFilter(0xFF299129, PorterDuff.Mode.MULTIPLY);
        title.setText(getString(R.string.tv_package_title) + " " + packageItem.getTitle());
        description.setText(packageItem.getDescription());
        image.setTag(packageItem.getImageUrl());
        imageLoader.displayImage(packageItem.getImageUrl(), image);

        List<ChannelItem> packageChannels = new ArrayList<ChannelItem>();
        LinearLayout listViewChannels = (LinearLayout) findViewById(R.id.AcPackage_Channels);
        try{
        	// For each channel id in the package, finds the matching ChannelItem in the provider's
        	// full list. Ids with no match are skipped silently, the rows keep the package's
        	// order, and the cost is ids times channels.
        	for(int i = 0; i < packageItem.getChannels().size(); i++){
        		int channelId = packageItem.getChannels().get(i);
        		
        		for(int j = 0; j < TvProvider.get().getChannels().size(); j++){
        			if(TvProvider.get().getChannels().get(j) .getId() == channelId){
        				packageChannels.add(TvProvider.get().getChannels().get(j));
        				break;
        			}
        		}
        	}
        	// addChannel inflates with this field, so it must be set before the loop. If the
        	// lookup above throws, no rows are added at all.
        	inflater = LayoutInflater.from(this);
            for (ChannelItem curChannel : packageChannels) {
                addChannel(curChannel, listViewChannels);
            }

        }catch(Exception e){
        	Log.e("Unable to get tv channels", e.getMessage());
        }


        // Shows the unpaid or free state at once. For a priced package, ValidatePaymentTask then
        // hides it while checking and redraws it from the stored expiry.
        setUpPaymentInfo(0L);
        if (packageItem.getPrice() > 0) {
            new ValidatePaymentTask().execute((Void) null);
        } else {
            setUpPaymentInfo(0L);
        }
        
    }

    /**
     * Add new tv channel to list
     *
     * @param item
     */
    public void addChannel(ChannelItem item, LinearLayout viewHolder) {
        // Inflated without a parent and added to viewHolder at the end, so each call appends one
        // row followed by a divider.
        View view = inflater.inflate(R.layout.channel_item, null, false);

        view.setBackgroundResource(android.R.drawable.list_selector_background);

        ImageView image = ((ImageView) view.findViewById(R.id.image));

        // A channel without an image URL has its image view set to GONE, so it takes no space in
        // the row.
        if (item.getImageUrl() != null) {
            image.setVisibility(View.VISIBLE);
            image.setTag(item.getImageUrl());
            imageLoader.displayImage(item.getImageUrl(), image);
        } else {
            image.setTag(null);
            image.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
        // The item rides on the view's tag, so the click handler below reads back the channel of
        // whichever row was tapped.
        view.setTag(R.id.tag_channel_item, item);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedChannel = (ChannelItem) v.getTag(R.id.tag_channel_item);
                startActivity(new Intent(PackageActivity.this, ChannelActivity.class));
            }
        });
        viewHolder.addView(view);
        viewHolder.addView(inflater.inflate(R.layout.list_manual_divider, null, false));
    }

    public void proceedPayment(View v) {
        showDialog();
    }

    /**
     * timeLeft is an absolute expiry in epoch milliseconds, not a duration. A priced package whose
     * expiry is still ahead shows the green paid-until date and hides the button. A priced package
     * that has expired, including at 0, which is always past, shows the price text and the button.
     * A free package shows the status string and hides the button.
     */
    private void setUpPaymentInfo(Long timeLeft) {
        if (packageItem.getPrice() > 0) {
            if (System.currentTimeMillis() < timeLeft) {
                payment.setTextColor(0xFF009900);
                payment.setText(getString(R.string.tv_paid_to) + " " + DateFormat.format("dd.MM.yy kk:mm", new Date(timeLeft.longValue())));
                proceedWithPayment.setVisibility(View.GONE);
            } else {
                proceedWithPayment.setVisibility(View.VISIBLE);
                String payText;
                // With a known currency the text adds its description and name; otherwise only the
                // bare price shows. Example: an action time of 86400000 ms divided by 60000 gives
                // 1440 minutes, which getTimeString renders as 1 with day form 1.
                Currency.CurrencyItem currency = Currency.getItem(packageItem.getCurrency());
                if (currency != null) {
                    payText = packageItem.getPrice() + " " +
                            currency.getDescription() +
                            " (" + currency.getName() + ") " +
                            getString(R.string.tv_curence_to) +
                            " " + getTimeString(packageItem.getActionTime() / 60000, true) +
                            " " + getString(R.string.tv_access);
                } else {
                    payText = packageItem.getPrice() +
                            " " + getString(R.string.tv_curence_to) +
                            " " + getTimeString(packageItem.getActionTime() / 60000, true) +
                            " " + getString(R.string.tv_access);
                }
                payment.setTextColor(Color.BLACK);
                payment.setText(payText);
            }
        } else {
            payment.setTextColor(0xFF009900);
            payment.setText(getString(R.string.tv_channel_status));
            proceedWithPayment.setVisibility(View.GONE);
        }
    }

    /**
     * Return format id [1..3] minutes/hours for current time
     *
     * @param time - time in hours or minutes
     * @return format id minutes/hours
     */
    private static int getDayHourFormat(int time) {

        // Picks a plural form from the last decimal digit: 1 gives 1, 2 to 4 give 2, and 0 or 5 to
        // 9 give 3. So 21 uses form 1 and 22 form 2, but 11 to 14 (and 111 to 114) use form 3.
        int format = 3;
        int t = time % 10;
        int tm = (time % 100 > 10 && time % 100 < 15) ? 0 : t;
        if (tm == 1) {
            format = 1;
        } else if (tm > 1 && tm < 5) {
            format = 2;
        } else if (tm <= 4 && tm != 0) {
            format = 1;
        }
        return format;
    }

    /**
     * Return text of time in minutes in current activity
     *
     * @param time - time for parze in minutes
     * @param viewMinutes - false if need hide minutes
     * @return parzed string
     */
    public String getTimeString(Long time, boolean viewMinutes) {
        return getTimeString(this, time, viewMinutes);
    }

    /**
     * Return text of time in minutes in context activity
     *
     * @param context - activity context
     * @param time    - time for parze in minutes
     * @param viewMinutes - false if need hide minutes 
     * @return parzed string
     */
    public static String getTimeString(Context context, Long time, boolean viewMinutes) {
        // Splits the minute count into whole days, leftover hours and leftover minutes. Example:
        // 1530 gives days 1 (1440 used), hours 1 (60 used) and minutes 30. The text is then 1 with
        // day form 1, 1 with hour form 1, then 30 with minute form 3.
        int days = (int) (time / (60 * 24));
        int hours = (int) ((time - days * 60 * 24) / 60);
        int minutes = (int) (time - (days * 60 * 24) - hours * 60);
        // Zero or negative input leaves no part above 0, so the result is an empty string. A null
        // time fails when it is unboxed.
        String timeString = "";
        if (days > 0) {
            int dayFormat = getDayHourFormat(days);
            timeString = days + " ";
            switch (dayFormat) {
                case (1):
                    timeString += context.getString(R.string.format_day1) + " ";
                    break;
                case (2):
                    timeString += context.getString(R.string.format_day2) + " ";
                    break;
                case (3):
                    timeString += context.getString(R.string.format_day3) + " ";
                    break;
                default:
                    break;
            }
        }
        if (hours > 0) {
            int dayFormat = getDayHourFormat(hours);
            timeString += hours + " ";
            switch (dayFormat) {
                case (1):
                    timeString += context.getString(R.string.format_hour1);
                    break;
                case (2):
                    timeString += context.getString(R.string.format_hour2);
                    break;
                case (3):
                    timeString += context.getString(R.string.format_hour3);
                    break;
                default:
                    break;
            }
        }
        // Minutes appear only when viewMinutes is true. This part starts with its own space, so a
        // value under an hour, such as 30, begins with a space.
        if (minutes > 0 && viewMinutes) {
            int dayFormat = getDayHourFormat(minutes);
            timeString += " " + minutes + " ";
            switch (dayFormat) {
                case (1):
                    timeString += context.getString(R.string.format_minute1);
                    break;
                case (2):
                    timeString += context.getString(R.string.format_minute2);
                    break;
                case (3):
                    timeString += context.getString(R.string.format_minute3);
                    break;
                default:
                    break;
            }
        }
        
        return timeString;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.menu_tv_pay, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean handled;
    	Intent i;
    	// OpenPackageManager opens the package list directly, while OpenTvChannels goes through
    	// ActivityStarter. Any other item returns false so the platform can handle it.
    	switch(item.getItemId())
    	{
    	case R.id.OpenPackageManager:
    		i = new Intent();
    		i.setClass(this, TVManagerActivity.class);
    		startActivity(i);
    		handled = true;
    		break;
    	case R.id.OpenTvChannels:
    		ActivityStarter.startTVManagerActivity(this, false);
    		handled = true;
    		break;
    	default:
    		handled = false;
    	}
    	return handled;
    }

    /**
     * Payment is offered only when a device id other than "-1", a non-empty network operator, an
     * SMS manager and a non-empty service name on the package are all present. Otherwise a dialog
     * says payment is unavailable.
     */
    public void showDialog() {
        Resources res = getResources();
        String imei = "-1";
        String operator = "";
        // "-1" marks a device id that could not be read, and the check below rejects it just like
        // an empty one.
        final TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr != null) {
            if (tMgr.getDeviceId() != null) {
                imei = tMgr.getDeviceId();
            } else {
                imei = "-1";
            }
            operator = tMgr.getNetworkOperator();
        }
        final SmsManager sms = SmsManager.getDefault();
        // sms.test.mode decides, on confirm, between opening the messaging app and calling the
        // provider's pay method directly. A missing value or any value other than "true" parses as
        // false.
        final boolean useFakeNumber = Boolean.parseBoolean(Config.getProperty("sms.test.mode"));
        if (imei != null && !"".equals(imei) && !"-1".equals(imei)
                && operator != null && !"".equals(operator)
                && sms != null
                && packageItem.getServiceName() != null
                && !"".equals(packageItem.getServiceName())) {
            final String finIMEI = imei;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(res.getString(R.string.tv_proof_of_payment_title));

            Currency.CurrencyItem currency = Currency.getItem(packageItem.getCurrency());

            MessageFormat format = new MessageFormat(getString(R.string.tv_proof_of_payment_message));
            // The message format gets three arguments when the currency is unknown and four when
            // it is known. The fourth is the currency description and name, padded with spaces.
            Object[] args = (currency == null
                    ? new Object[]{packageItem.getTitle(),
                    getTimeString(packageItem.getActionTime() / 60000, true),
                    packageItem.getPrice()}
                    : new Object[]{packageItem.getTitle(),
                    getTimeString(packageItem.getActionTime() / 60000, true),
                    packageItem.getPrice(),
                    " " + Currency.getItem(packageItem.getCurrency()).getDescription() + " ("
                            + Currency.getItem(packageItem.getCurrency()).getName() + ") "});
            alertDialogBuilder.setMessage(format.format(args));
            alertDialogBuilder.setPositiveButton(R.string.sms_pay_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // execute() runs onPreExecute at once, so the task records the current expiry
                    // as its baseline before any payment action below. The task keeps running
                    // after finish() and reports through a toast on the application context.
                    final CheckForPaymentComplete task = new CheckForPaymentComplete();
                    task.execute((Void) null);
                    // %02d pads the package id to at least two digits: id 7 gives "07" and id 123
                    // stays "123". With id 7 the text is the service name, then " 1070000 ", then
                    // the device id.
                    String dateCode = String.format("%02d", packageItem.getId());
                    if (!useFakeNumber) {
                        sendSMS(packageItem.getServiceName() + " 1" + dateCode + "0000 " + finIMEI,
                                packageItem.getSmsNumber() + "", sms);
                    } else {
                        try {
                            // In test mode no SMS is prepared. If this call throws, the polling
                            // task is cancelled so it does not wait out its two minutes.
                            ChannelProvider.get(PackageActivity.this).payServise(packageItem.getId(), finIMEI);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            task.cancel(true);
                        }
                    }

                    // The screen closes whether the SMS was handed off or the test call ran.
                    finish();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.sms_pay_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(res.getString(R.string.tv_payment_not_available_title));
            alertDialogBuilder.setMessage(res.getString(R.string.tv_payment_not_available));
            alertDialogBuilder.setNegativeButton(R.string.tv_payment_not_available_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Does not send the message itself. It opens the messaging app with the number and body filled
     * in from extras, so the user still has to send it.
     */
    public void sendSMS(String message, String destinationAddress, SmsManager sms) {
        Log.i(TAG, message);
        Uri smsUri = Uri.parse("sms:" + destinationAddress);
        Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW, smsUri);
        sendIntent.putExtra("sms_body", message);
        sendIntent.putExtra("address", destinationAddress);
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(sendIntent);
    }

    /**
     * Treats the package's stored expiry moving past the value seen at start as proof that the
     * payment went through.
     */
    private class CheckForPaymentComplete extends AsyncTask<Void, Integer, Long> {

        /**
         * Polling stops after 120000 ms even without a result.
         */
        private final Long THREAD_TIMEOUT = 1000l * 60l * 2l; //two minutes

        private boolean paymentComplete = false;
        private long leftTime;
        private Long startTime;

        @Override
        protected void onPreExecute() {
            PaymentManager paymentManager = PaymentManager.get();
            // Baseline read on the UI thread when execute() is called.
            leftTime = paymentManager.getExpTime(packageItem.getId() + "", PackageActivity.this);
        }

        @Override
        protected Long doInBackground(Void... params) {
            List<PackageItem> items = new ArrayList<PackageItem>();
            items.add(packageItem);
            String packageId = packageItem.getId() + "";
            startTime = System.currentTimeMillis();
            // Each pass asks the provider to validate the package and re-reads the stored expiry.
            // An unchanged or earlier value waits 5 seconds and retries, so about 24 tries fit in
            // the timeout.
            while (!isCancelled()) {
                if (startTime + THREAD_TIMEOUT < System.currentTimeMillis()) {
                    Log.i("time", "cancel thread");
                    break;
                }
                try {
                    ChannelProvider.get(PackageActivity.this.getApplicationContext()).validatePackages(items);
                    long tmpTime = PaymentManager.get().getExpTime(packageId, PackageActivity.this.getApplicationContext());
                    Log.i("time", tmpTime +":"+leftTime);
                    if (tmpTime <= leftTime) {
                        // cancel(true) interrupts this sleep; the empty catch below then lets the
                        // isCancelled check end the loop.
                        Thread.sleep(5000);
                    } else {
                        paymentComplete = true;
                        break;
                    }
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            // Only a detected new expiry shows a toast; a timeout or a cancellation ends silently.
            if (paymentComplete) {
                MessageFormat msg = new MessageFormat(getString(R.string.sms_pay_confirmed));
                Object[] args = {packageItem.getTitle(), getTimeString(packageItem.getActionTime() / 60000, true)};
                String notification = msg.format(args);
                Toast toast = Toast.makeText(getApplicationContext(), notification, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Refreshes the paid status when the screen opens. It shows a progress view while the provider
     * validates the package off the UI thread, then redraws the payment text from PaymentManager's
     * stored expiry.
     */
    private class ValidatePaymentTask extends AsyncTask<Void, Integer, Long> {

        private ValidateResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (packageItem == null) {
                cancel(true);
            } else {
                payment.setVisibility(View.GONE);
                proceedWithPayment.setVisibility(View.GONE);
                findViewById(R.id.AcPackage_Payment_Validation).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Long doInBackground(Void... params) {
            List<PackageItem> items = new ArrayList<PackageItem>();
            items.add(packageItem);
            // The result is kept in a field so onPostExecute, on the UI thread, can tell success
            // (non-null) from failure.
            response = ChannelProvider.get(PackageActivity.this).validatePackages(items);
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            // On success the button is shown first, and setUpPaymentInfo hides it again if the
            // expiry is still ahead. On failure the unpaid state is drawn, which also shows the
            // button for a priced package.
            if (response != null) {
                payment.setVisibility(View.VISIBLE);
                proceedWithPayment.setVisibility(View.VISIBLE);
                setUpPaymentInfo(PaymentManager.get().getExpTime(packageItem.getId() + "", PackageActivity.this));
            } else {
                payment.setVisibility(View.VISIBLE);
                setUpPaymentInfo(0L);
            }
            findViewById(R.id.AcPackage_Payment_Validation).setVisibility(View.GONE);
        }
    }

}
