/*
 * Collects static helpers for the UI and for data handling. It sends in-app broadcasts, formats
 * Unix-second timestamps, scales and rotates marker bitmaps and measures great-circle distance. It
 * also shows custom dialogs and toasts, reads and sets single bits, and draws text onto a resource
 * bitmap. Every SendBroadcastMessage overload uses StaticData.broadcastFilter as the action, puts
 * the EventsCodes constant under "event", adds any payload under "data" and limits delivery to
 * this app's package.
 */
package com.normeren.Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normeren.NormeRenApp;
import com.normeren.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class StaticHelper {
    public enum commandType
    {
        START_STOP_ENGINE,
        LOCK_UNLOCK_ENGINE,
        ENABLED_DISABLED_GUARD,
        ENABLED_DISABLED_SERVICEMODE,
        SENDSOS, ENABLE_SIREN,
    }

    /**
     * Kept static so that makeToast can cancel the toast still showing before it shows the next
     * one, instead of queueing them.
     */
    static Toast toast;

    /**
     * time is in seconds and is multiplied by 1000 for Date. The device's default time zone is
     * used, so 0 gives "00:00:00 01.01.1970" only on a UTC device.
     */
    public static String getDateTime(long time){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
        return sdf.format(new Date(time * 1000L));
    }

    public static void SendBroadcastMessage(EventsCodes code, JSONObject params){
            Intent intent = new Intent(StaticData.broadcastFilter);
            // An enum is Serializable, so the constant itself travels as a Serializable extra
            // rather than its integer code.
            intent.putExtra("event", code);
            // The JSON is sent as its string form, so receivers get a String under "data".
            if(params != null)
                intent.putExtra("data", params.toString());
            // Restricts delivery to receivers inside this app's package.
            intent.setPackage(NormeRenApp.getContext().getPackageName());
            NormeRenApp.getContext().sendBroadcast(intent);
    }

    public static void SendBroadcastMessage(EventsCodes code, String param){
        Intent intent = new Intent(StaticData.broadcastFilter);
        intent.putExtra("event", code);
        if(param != null)
            intent.putExtra("data", param);
        intent.setPackage(NormeRenApp.getContext().getPackageName());
        NormeRenApp.getContext().sendBroadcast(intent);
    }

    public static void SendBroadcastMessage(EventsCodes code){
        Intent intent = new Intent(StaticData.broadcastFilter);
        intent.putExtra("event", code);
        intent.setPackage(NormeRenApp.getContext().getPackageName());
        NormeRenApp.getContext().sendBroadcast(intent);
    }

    public static void SendBroadcastMessage(EventsCodes code, Integer param){
        Intent intent = new Intent(StaticData.broadcastFilter);
        intent.putExtra("event", code);
        if(param != null)
            intent.putExtra("data", param.toString());
        intent.setPackage(NormeRenApp.getContext().getPackageName());
        NormeRenApp.getContext().sendBroadcast(intent);
    }

    public static void SendBroadcastMessage(EventsCodes code, Long param){
        Intent intent = new Intent(StaticData.broadcastFilter);
        intent.putExtra("event", code);
        // Unlike the Integer overload, this stores a long extra rather than a String, so receivers
        // must read "data" as a long.
        if(param != null)
            intent.putExtra("data", param);
        intent.setPackage(NormeRenApp.getContext().getPackageName());
        NormeRenApp.getContext().sendBroadcast(intent);
    }

    public static Bitmap rotateBitmap(Bitmap bp, float angle, boolean isalarmed)
    {
        // Every input is squeezed to 40×70 px without filtering. Alarmed markers are drawn upright
        // and ignore angle.
        Bitmap scaledImage = Bitmap.createScaledBitmap(bp,40,70,false);
        Matrix matrix = new Matrix();
        if(!isalarmed)
            matrix.postRotate(angle);
        else
            matrix.postRotate(0f);
        // Filtering smooths the rotated pixels, and for angles that are not multiples of 90° the
        // result grows to hold the rotated bounds.
        return Bitmap.createBitmap(scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), matrix, true);
    }

    public static Bitmap rotateBitmapNapr(Bitmap bp, float angle)
    {
        // Scales to 32×32 with filtering, then rotates by angle without any alarm case.
        Bitmap scaledImage = Bitmap.createScaledBitmap(bp,32,32,true);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), matrix, true);
    }

    /**
     * Returns the great-circle distance in metres on a sphere of radius 6372795 m, taking the
     * central angle as atan2 of the chord terms. That form stays accurate for very short and
     * near-antipodal spans. For two equator points one degree apart, deltalong is 0.0174533 rad, y
     * is about 0.017452 and x about 0.99985, so the result is about 111226 m.
     */
    public static double getLen(double lat1, double lon1, double lat1_currentTrack, double lon1_currentTrack)
    {
        double R = 6372795;
        lat1 = lat1 * Math.PI / 180f;
        lat1_currentTrack = lat1_currentTrack * Math.PI / 180f;
        double deltalong = lon1_currentTrack * Math.PI / 180f - lon1 * Math.PI / 180f;
        double cosdeltalong = Math.cos(deltalong);
        double coslat0 = Math.cos(lat1);
        double coslat1 = Math.cos(lat1_currentTrack);
        double sinlat0 = Math.sin(lat1);
        double sinlat1 = Math.sin(lat1_currentTrack);
        double sindeltalong = Math.sin(deltalong);
        double y = Math.sqrt(Math.pow(coslat1 * sindeltalong,2) + Math.pow(coslat0*sinlat1 - sinlat0*coslat1*cosdeltalong, 2));
        double x = sinlat0 * sinlat1 + coslat0 * coslat1 * cosdeltalong;
        double ad = Math.atan2(y, x);

        // Rounds to hundredths, so the result is in whole centimetres. Dividing the long by 100f
        // yields a float, so the value returned has float precision before it widens to double.
        return Math.round(ad * R * 100f) / 100f;
    }

    /**
     * Inflates the single-button layout, fills in title and message and shows the dialog at once.
     * The transparent window background leaves only the layout's own drawing visible. The close
     * button cancels the dialog through its tag.
     */
    public static AlertDialog createanotify_single(String title, String message, Context con, String btntext)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(con);

        LayoutInflater li = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)li.inflate(R.layout.error_message_single, null);

        TextView messagesLabel = layout.findViewById(R.id.errormessagelabel);
        messagesLabel.setText(title);
        TextView messagesText = layout.findViewById(R.id.messagetext);
        messagesText.setText(message);

        builder.setView(layout);
        AlertDialog dialog = builder.show();
        // getWindow is taken after show(), when the dialog's window exists.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button close = layout.findViewById(R.id.cancelbuttonalert);
        // The dialog is stored in the button's tag so the shared click listener can reach it from
        // the clicked view.
        close.setTag(dialog);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AlertDialog) view.getTag()).cancel();
            }
        });


        return dialog;
    }

    /**
     * Works like the single-button version, with an OK button that runs the caller's listener.
     * That button's tag also holds the dialog, so the listener can close it through view.getTag().
     */
    public static AlertDialog createanotify_double(String title, String message, Context con, String btntext, View.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(con);

        LayoutInflater li = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)li.inflate(R.layout.error_message, null);

        TextView messagesLabel = layout.findViewById(R.id.errormessagelabel);
        messagesLabel.setText(title);
        TextView messagesText = layout.findViewById(R.id.messagetext);
        messagesText.setText(message);

        builder.setView(layout);
        AlertDialog dialog = builder.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button close = layout.findViewById(R.id.cancelbuttonalert);
        close.setTag(dialog);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AlertDialog) view.getTag()).cancel();
            }
        });

        Button ok = layout.findViewById(R.id.okbuttonalert);
        ok.setTag(dialog);
        ok.setOnClickListener(listener);

        // An empty btntext keeps the layout's default label. A null btntext throws, because
        // length() is called on it.
        if(btntext.length() > 0) ok.setText(btntext);

        return dialog;
    }

    public static void makeToast(String message){
        LayoutInflater inflater = (LayoutInflater) NormeRenApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.toast_message_style, null);
        TextView messagesText = layout.findViewById(R.id.toastmessagetext);
        messagesText.setText(message);

        // Cancels the previous toast so a new message replaces it at once.
        if(null != toast)
            toast.cancel();
        toast = new Toast(NormeRenApp.getContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Tests bit p of x: for x = 5 (binary 101), p = 2 gives true and p = 1 gives false. Java uses
     * only the low five bits of the shift, so p = 33 tests bit 1.
     */
    public static boolean CheckBit(int x, int p) {
        return ((x >> p) & 1) == 1;
    }

    /**
     * Clears bit p, then sets it from val. & binds tighter than |, so the shifted value is masked
     * before the OR. For x = 5 and p = 1 with val true: mask is 2, 5 & ~2 is 5 and 5 | 2 gives 7.
     * For p = 0 with val false the result is 4.
     */
    public static int SetBit(int x, int p, boolean val){

        int mask = 1 << p;
        return (x & ~mask) | ((val ? 1 : 0) << p) & mask;
    }

    /**
     * Decoded resources are immutable, so the pixels are copied into a mutable ARGB_8888 bitmap
     * that a Canvas can draw on. The original is then recycled. The font size is the screen height
     * times size, for example 2000 px × 0.02 = 40 px.
     */
    public static Bitmap drawPowerText(String text, int resource, float size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap bm = BitmapFactory.decodeResource(NormeRenApp.getContext().getResources(), resource, options);
        Bitmap bitmapCopy = bm.copy(Bitmap.Config.ARGB_8888, true);
        bm.recycle();
        Canvas canvas = new Canvas(bitmapCopy);

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        paint.setColor(Color.WHITE);
        int fontsize = (int) (NormeRenApp.getContext().getResources().getDisplayMetrics().heightPixels * size);
        paint.setTextSize(fontsize);


        // x is half the bitmap's height minus (text length + font size) plus 5, and y is the text
        // baseline. With height 100, text "12" and font size 40: x = 50 − 42 + 5 = 13 and y = 50 +
        // 20 = 70, using integer division.
        canvas.drawText(text, (bitmapCopy.getHeight() / 2) - (text.length() + fontsize) + 5,bitmapCopy.getHeight() / 2 + fontsize / 2, paint);
        return bitmapCopy;
    }

}
