/*
 * Posts a device serial to the tariffs endpoint on its own thread and broadcasts the outcome
 * through StaticHelper. A non-empty JSON array body is forwarded as ON_TARIFFS_LOADED in its raw
 * text. A body that is not a JSON array yields an internal-server-error message when the status
 * was 500. Every other outcome, including an empty body or an empty array, yields a "no tariffs
 * available" message. Exceptions outside the parsing block are only printed.
 */
package com.normeren.Websocket;

import android.os.StrictMode;
import android.util.Log;

import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostGetTariffsThread extends Thread {

    String PAL;

    public HttpPostGetTariffsThread(String _PAL)
    {
        PAL = _PAL;
    }

    @Override
    public void run() {

        try
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            JSONObject body = new JSONObject();
            body.put("sn", PAL);

            URL url = new URL("https://app.service.example/mobile/tariffs");
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");

            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Connecting and reading each wait at most 10000 ms, i.e. 10 s, before a timeout
            // exception lands in the outer catch.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            PrintWriter writer = new PrintWriter(urlConnection.getOutputStream());
            writer.println(body);
            writer.close();

            // On any non-200 status the error body is read instead, so the parsing below still
            // reports it.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getResponseCode() != 200 ? urlConnection.getErrorStream() : urlConnection.getInputStream()), 8192);

            String line = null;
            String response = "";
            while ((line = bufferedReader.readLine()) != null) {
                response += line;
            }

            bufferedReader.close();
            Log.d("HTTPREG", " HTTPREG " + response);

            // Starts true, so every path that neither loads tariffs nor reports a 500 ends in the
            // fallback message below.
            boolean isError = true;

            //пришли тарифы
            try
            {

                if(response.length() > 0)
                {
                    JSONArray array = new JSONArray(response);
                    if(array.length() > 0)
                    {
                        isError = false;
                        // The raw response text is sent rather than the parsed array, so receivers
                        // parse it themselves.
                        StaticHelper.SendBroadcastMessage(EventsCodes.ON_TARIFFS_LOADED, response);
                    }
                }
            }catch (JSONException ex)
            {
                // Reached only when the body is not a JSON array, so a 500 is reported as an
                // internal server error only in that case.
                if (urlConnection.getResponseCode() == 500)
                {
                    isError = false;
                    JSONObject message = new JSONObject();
                    message.put("label", "Ошибка");
                    message.put("message", "Внутренняя ошибка сервера");
                    StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, message);
                }

                ex.printStackTrace();
            }

            if(isError)
            {
                JSONObject message = new JSONObject();
                message.put("label", "Ошибка");
                message.put("message", "Нет доступных тарифов");
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, message);
            }


        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
