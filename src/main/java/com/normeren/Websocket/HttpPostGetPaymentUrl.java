/*
 * Posts a device serial, VIN and amount to the payment endpoint on its own thread, then opens the
 * returned payment URL in an external viewer. The response body is parsed as a JSON object; on
 * non-200 statuses it is read from the error stream. A true status leads to an ACTION_VIEW intent,
 * and any other parsed reply broadcasts the server's message as an error. Network and parse
 * failures are only printed, so callers get no notice of them.
 */
package com.normeren.Websocket;

import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;
import com.normeren.NormeRenApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpPostGetPaymentUrl extends Thread {

    String PAL;
    float pay;
    String VIN;

    /**
     * pay is sent as a JSON number under "summ", with the digits the float prints (10.1, not
     * 10.100000381469727).
     */
    public HttpPostGetPaymentUrl(String _PAL, String _VIN, float _Pay)
    {
        PAL = _PAL;
        pay = _Pay;
        VIN = _VIN;
    }

    @Override
    public void run() {

        try
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            JSONObject body = new JSONObject();
            body.put("sn", PAL);
            body.put("vin", VIN);
            // Float.toString yields the float's shortest decimal text, and parsing that text as a
            // double keeps exactly those digits.
            body.put("summ", Double.parseDouble(Float.toString(pay)));

            URL url = new URL("https://app.service.example/mobile/payment");
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");

            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            PrintWriter writer = new PrintWriter(urlConnection.getOutputStream());
            // println adds a line separator after the JSON text, and closing the writer ends the
            // request body before the status is read.
            writer.println(body);
            writer.close();

            InputStreamReader reader = null;

            // Any status other than 200 reads the error stream, so a server's failure reply can
            // still reach the message branch below.
            if (urlConnection.getResponseCode() != 200) {
                reader = new InputStreamReader(urlConnection.getErrorStream());
            } else {
                reader = new InputStreamReader(urlConnection.getInputStream());
            }

            BufferedReader bufferedReader = new BufferedReader(reader, 8192);

            String line = null;
            String response = "";
            // Closed even when reading fails, so the connection is released.
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
            } finally {
                bufferedReader.close();
            }

            try {
                if(response.length() > 0)
                {
                    JSONObject data = new JSONObject(response);
                    // An empty object {} is skipped without opening anything or showing a message.
                    if(data.length() > 0)
                    {
                        // A missing status counts as failure; if "message" is also missing,
                        // getString throws and the inner catch only prints it.
                        if(data.has("status") && data.getBoolean("status")) {
                            String urlResult = data.getString("url");
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlResult));
                            // NEW_TASK is needed because an activity is started from the
                            // application context rather than from an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            NormeRenApp.getContext().startActivity(intent);
                        }
                        else
                        {
                            JSONObject message = new JSONObject();
                            message.put("label", "Ошибка");
                            message.put("message", data.getString("message"));
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, message);
                        }
                    }
                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
