/*
 * Registers a mobile user on its own thread by posting the serial, VIN and phone as JSON to the
 * register endpoint with a fresh HTTP client. The JSON reply decides the outcome. An Error key is
 * broadcast as a registration error. A status of "success" stores the returned login and password
 * as NormeRenApp.currentUser, saves them and broadcasts ON_CONNECT. Anything else broadcasts a
 * generic registration error. The client's connection manager is shut down whatever happens.
 */
package com.normeren.Websocket;

import com.normeren.Database.User;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;
import com.normeren.NormeRenApp;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class HttpPostRegThread extends Thread{

    String PAL;
    String VIN;
    String PHONE;

    public HttpPostRegThread(String _VIN, String _PAL, String _PHONE)
    {
        PAL = _PAL;
        VIN = _VIN;
        PHONE = _PHONE;
    }

    @Override
    public void run() {

        DefaultHttpClient httpclient = new DefaultHttpClient();
        try
        {
            HttpPost httppost = new HttpPost("https://app.service.example/mobile/register");

            JSONObject reg = new JSONObject();
            // The serial goes out with a "pal" prefix, e.g. "12345" is sent as "pal12345".
            reg.put("sn", "pal"+PAL);
            reg.put("vin_num", VIN);
            reg.put("fiz_phone", PHONE);
            reg.put("register_mobile_user", true);

            httppost.setEntity(new StringEntity(reg.toString()));


            //*** ADD REQUEST HEADERS  ***
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");
            httppost.addHeader("User-Agent", "myavoapp");

            HttpResponse res = httpclient.execute(httppost);

            BufferedReader reader = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
            String line;
            String total = "";
            while ((line = reader.readLine()) != null)
                total+=line;


            // A body that is not a JSON object throws here and, like a network failure, is only
            // printed, with no message to the user.
            JSONObject result = new JSONObject(total);
            //пришло сообщение об ошибке
            if(result.has("Error"))
            {
                // Error is checked first, so a reply carrying both Error and a success status is
                // treated as a failure.
                String message = result.getString("Error");
                JSONObject m = new JSONObject();
                m.put("label", "Ошибка регистрации");
                m.put("message", message);
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, m);
            }
            else if(result.has("status") && result.getString("status").equals("success"))
            {
                //сохраняем пользователя и дальше идем на автоматическое подключение
                NormeRenApp.currentUser = new User();
                // If login or password is missing, getString throws before saving and ON_CONNECT,
                // and the new User stays in currentUser with its fields partly set.
                NormeRenApp.currentUser.login = result.getString("login");
                NormeRenApp.currentUser.password = result.getString("password");
                NormeRenApp.saveLogin();

                // Sent only after the credentials are saved, so the automatic connection follows a
                // successful save.
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_CONNECT);
            }
            else
            {
                JSONObject m = new JSONObject();
                m.put("label", "Ошибка регистрации");
                m.put("message", "Произошла ошибка регистрации, повторите запрос позднее или обратитесь в клиентский отдел");
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, m);
            }

            // Reached only when parsing and broadcasting succeed; on an exception, the finally
            // block's shutdown still releases the connection.
            reader.close();
            httppost.abort();

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Closes the client's connections, also when reading or parsing failed.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
