/*
 * Holds one agreement record as public fields that JsonSerializer fills by reflection, matching
 * each JSON key to the field of the same name. Fields missing from the JSON keep Java defaults:
 * null for object types, 0 or false for primitives.
 */
package com.normeren.Models;

import org.json.JSONArray;
import org.json.JSONObject;

public class Agreement extends JsonSerializer {
    public Integer id;
    public String number;
    public String post_addr;
    public String vin;
    public String reg_doc;
    public String pts_doc;
    public String gos_number;
    public String model;
    public String car_year;
    public String color;
    public String sign_date;
    public JSONArray users;
    public String owner;
    public String phone;
    public double balance;
    public boolean can_change_tariff;
    public Integer tariff_id ;
    public int sms_notify_agree;
    public String type;
    public Integer complect_id ;
    public String complect_name;
    public Integer tariff_price ;
    public Integer district_id;
    public Integer region_id ;
    public String region_name;
    public String district_name;
    public String tariff_name;
    public boolean is_active;
    public JSONObject tariff;
    public JSONObject firm;
    public JSONObject document;
    public String sn;
    public String provider;
    public String phone1 ;//уведомления
    public String user1; //емайл
    public boolean app_fee;

    public String phone2 ;
    public String user2;
    public String phone3; //телефон авторизованного
    public String user3;
    public String phone4 ;
    public String user4;
    public String answer1;
    public String answer2;
    public String answer3;
    public String question1;
    public String question2;

    /**
     * Builds an empty instance and copies matching keys into it; a value whose type does not fit
     * its field is printed and skipped, so the result may be only partly filled but is never null.
     */
    public static Agreement fromJSONObject(JSONObject jsonObject){
        Agreement result= new Agreement();
        result.fromJsonObject(jsonObject);
        return result;
    }

}
