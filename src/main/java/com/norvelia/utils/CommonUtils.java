/*
 * Provides static formatters for phone numbers, social security numbers and two-decimal figures,
 * along with distance and unit conversion, dp-to-pixel conversion and a FileProvider URI builder.
 * It also has instance methods reached through a singleton that getInstance creates on its first
 * call. That singleton holds the one MediaPlayer used for alerts. playAlert builds and starts a
 * looping beep only while the player field is null, and stopMediaPlayer releases and clears it so
 * that a later playAlert can start again.
 */
package com.norvelia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.model.MessageModel;
import com.google.gson.Gson;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CommonUtils {
    private static CommonUtils instance = null;
    private MediaPlayer mPlayer;

    public static CommonUtils getInstance() {
        if (instance == null) {
            instance = new CommonUtils();
        }
        return instance;
    }

    /**
     * Wraps the single message in a one-element array inside a MessageModel typed "ERROR" and
     * serializes it with Gson, so the output's field names follow MessageModel.
     */
    public String getErrorJson(String msg) {
        Gson gson = new Gson();
        MessageModel errorModel = new MessageModel();
        String[] messages = {msg};
        errorModel.setType("ERROR");
        errorModel.setMessages(messages);
        return gson.toJson(errorModel);
    }


    /**
     * Method to convert dp to pixels
     * @param dp
     * @param context
     * @return
     */
    public static float dpTopx(float dp, Context context){
        // Scales by the device's display density; at density 2.0, 16dp gives 32px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
        return px;
    }
    /**
     * Distance calculation from GPS location with latitude & longitude
     * @param lat1 : first latitude
     * @param lng1 : first longitude
     * @param lat2 : second latitude
     * @param lng2 : second longitude
     * @return distance in meters
     */
    public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula: this radius is in miles, so earthRadius * c gives miles, and the 1609
        // factor below converts that to meters.
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        // One degree of latitude apart on the same meridian gives c ≈ 0.017453 radians, about
        // 69.09 miles, returned as roughly 111,171 meters.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;
        double meterConversion = 1609;
        return dist * meterConversion;
    }

    /**
     * Phone number formatter which formats phone number as per the typed format((111)-222-3333)
     *
     * @param phoneNumberRaw
     */
    public static String formatPhoneNumber(String phoneNumberRaw) {
        String phoneRawString = phoneNumberRaw;
        String phoneFormattedString = null;



        // Branch order matters: exact lengths 6 and 3 are tested before the wider checks, so > 6
        // covers seven or more digits, > 3 covers only 4 and 5, and > 1 covers only 2.
        // "1234567890" gives "(123)-456-7890", "12345" gives "(123)-45", "123" gives "(123" and
        // "12" gives "(12". A null argument throws NullPointerException at length().
        if (phoneNumberRaw.length() == 6) {
            MessageFormat phoneMsgFmt = new MessageFormat("({0})-{1}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0, 3), phoneRawString.substring(3, 6)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() > 6) {
            MessageFormat phoneMsgFmt = new MessageFormat("({0})-{1}-{2}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0, 3), phoneRawString.substring(3, 6), phoneRawString.substring(6)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() == 3) {
            MessageFormat phoneMsgFmt = new MessageFormat("({0}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0, 3)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() > 3) {
            MessageFormat phoneMsgFmt = new MessageFormat("({0})-{1}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0, 3), phoneRawString.substring(3)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() == 1) {
            MessageFormat phoneMsgFmt = new MessageFormat("(" + "{0}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() > 1) {
            MessageFormat phoneMsgFmt = new MessageFormat("(" + "{0}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() == 0) {
            phoneFormattedString = "";
        }

        return phoneFormattedString;
    }

    /**
     * Social security number formatter which formats the number as per the typed format(111-22-3333)
     *
     * @param socialSecurityNumberRaw
     */
    public static String formatSocialSecurityNumber(String socialSecurityNumberRaw) {
        String phoneRawString = socialSecurityNumberRaw;
        String phoneFormattedString = null;

        // Same branch layout as formatPhoneNumber, with a 3-2-rest split and no parentheses:
        // "123456789" gives "123-45-6789", "1234" gives "123-4", and lengths 1 to 3 come back
        // unchanged.
        if (socialSecurityNumberRaw.length() == 5) {
            MessageFormat phoneMsgFmt = new MessageFormat("{0}-{1}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0, 3), phoneRawString.substring(3, 5)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() > 5) {
            MessageFormat phoneMsgFmt = new MessageFormat("{0}-{1}-{2}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0, 3), phoneRawString.substring(3, 5), phoneRawString.substring(5)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() == 3) {
            MessageFormat phoneMsgFmt = new MessageFormat("{0}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0, 3)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() > 3) {
            MessageFormat phoneMsgFmt = new MessageFormat("{0}-{1}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0, 3), phoneRawString.substring(3)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() == 1) {
            MessageFormat phoneMsgFmt = new MessageFormat("{0}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() > 1) {
            MessageFormat phoneMsgFmt = new MessageFormat("{0}");
            String[] phoneNumArr = new String[]{phoneRawString.substring(0)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() == 0) {
            phoneFormattedString = "";
        }

        return phoneFormattedString;

    }

    /**
     * Rounds up to the next multiple of ten: 47 leaves residue 7 and becomes 47 - 7 + 10 = 50,
     * while 50 stays 50.
     */
    public int getRoundOffValue(int amount){
        int finalAmount = 0;
        try{
            int totalFare = amount;
            int residue = totalFare%10;
            if (residue == 0){
                finalAmount = totalFare;
            }else{
                finalAmount = totalFare - residue + 10;
            }
        }catch (Exception e){

        }
        return finalAmount;
    }

    public int getRoundOffValue(Double amount){
        int finalAmount = 0;
        try{
            // Passing the value through String.valueOf turns a null argument into the text "null",
            // whose parse throws; that exception is caught below, so null returns 0.
            Double amountTemp = Double.parseDouble(String.valueOf(amount));
            // intValue drops the fraction before rounding, so 40.9 becomes 40 and stays 40, while
            // 41.2 becomes 41 and rounds to 50.
            int totalFare = amountTemp.intValue();
            int residue = totalFare%10;
            if (residue == 0){
                finalAmount = totalFare;
            }else{
                finalAmount = totalFare - residue + 10;
            }
        }catch (Exception e){
            Logger.log("Error"+e.getMessage(), 4);
        }
        return finalAmount;
    }

    /**
     * Method to get the country array in Arabic
     * @param countryList
     * @return
     */
    public String[] getCountryListInArabic(String[] countryList){
        // Rewrites the given array in place and returns that same array. Each entry such as "+91"
        // loses its plus sign, is parsed as an int, is formatted with the application's number
        // formatter, and has "+" appended after the digits. A non-integer entry throws
        // NumberFormatException out of this method.
        NumberFormat formatter = ApplicationController.getNumberFormatter();
        for (int i = 0; i < countryList.length; i++){
            countryList[i] = ""+formatter.format(Integer.parseInt((countryList[i]).replace("+",""))) + "+";
        }
        return countryList;
    }

    /**
     * Method to retrieve the country code position
     * @param code
     * @param context
     * @return
     */
    public int getCountryCodePosition(String code, Context context){
        // Both sides are trimmed before comparing. The first match's index is returned, and no
        // match yields 0, which cannot be told apart from a match at the first entry.
        String countryList[] = context.getResources().getStringArray(R.array.array_country_code);
        for (int i = 0; i < countryList.length; i++){
            if (countryList[i].trim().equals(code.trim())){
                return i;
            }
        }
        return 0;
    }

    /**
     * Method to format a decimal value to two places
     * @param value
     * @return
     */
    public static String formatFigureToTwoPlaces(double value) {
        // US symbols with '.' keep the separator fixed whatever the device locale. The "0.00"
        // pattern always prints two decimals, so 2 gives "2.00" and 3.14159 gives "3.14".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("0.00", otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);
        return "" + decimalFormat.format(value);
    }

    /**
     * Method to play alert sounds.
     * @param activity
     */
    public void playAlert(final Activity activity){
        final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Raises the music stream to its maximum with flags 0, so no volume UI appears; this runs
        // on every call, even when a player already exists.
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

        try {
            // A player is built only when none exists, so calling again while the beep plays does
            // not start a second one.
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                AssetFileDescriptor descriptor = activity.getAssets().openFd("beep.wav");
                mPlayer.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();

                // Preparation runs asynchronously; playback starts in onPrepared at full player
                // volume and loops until stopMediaPlayer is called.
                mPlayer.prepareAsync();
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        float volume = 1;
                        mPlayer.setVolume(volume, volume);
                        mPlayer.setLooping(true);
                        mPlayer.start();
                    }
                });
            }
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }

    }

    /**
     * Method to stop Media player,
     */
    public void stopMediaPlayer(){
        if (mPlayer != null) {
            try {
                // Stop, then release, then clear the field, so the next playAlert builds a new
                // player instead of reusing a released one.
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            } catch(Exception e) {

            }
        }
    }

    public static double metersToKilometers(double distanceInMts){
        // For example, 2500 meters gives 2.5.
        return distanceInMts/1000;
    }


    public static Uri getFileUriForNougat(Activity activity, File file){
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(
                activity,
                "com.example.passengers.provider",
                file);
        return uri;
    }

}
