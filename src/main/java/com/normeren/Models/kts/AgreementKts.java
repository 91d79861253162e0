/*
 * Holds one agreement in the kts format, filled from JSON through JsonSerializerKts by matching
 * field names to keys.
 */
package com.normeren.Models.kts;

import org.json.JSONObject;

public class AgreementKts extends JsonSerializerKts {
    /**
     * Every field is a String or JSONObject, so a JSON null can be stored as null. Numbers must
     * arrive as JSON strings, though: a numeric value fails Field.set, is printed, and leaves the
     * field null.
     */
    public String id;
    public String sn;
    public String sn2;
    public String sn3;
    public String agreement_num;
    public String signdate;
    public String installer;
    public String client_first_name;
    public String client_phone;
    public String client_phone1;
    public String client_phone2;
    public String client_phone3;
    public String client_phone4;
    public String client_second_name;
    public String client_second_name1;
    public String client_second_name2;
    public String client_second_name3;
    public String client_second_name4;
    public String client_post_addr;
    public String client_passport;
    public String car_reg_doc;
    public String car_reg_num;
    public String car_pts_doc;
    public String car_vin;
    public String car_brand_serie;
    public String car_year;
    public String car_color;
    public String money;
    public String firm_inn;
    public String firm_kpp;
    public String comment;
    public String status; //lobal=активные договоры,за последние2дня,suspend=приостановленные,end=закрытые,psalut,analit;
    public String region;
    public String region_id;


    public String tarif_id;
    public String sim;
    public String sim2;
    public String sim3;
    public String question1;
    public String question2;
    public String answer1;
    public String answer2;
    public String added_by_manager;
    public String uber_board;
    public String ingos;
    public String rfid1;
    public String rfid2;
    public String complect_txt;

    /**
     * Nested objects are kept as the parsed JSONObject itself, with no conversion into model
     * classes.
     */
    public JSONObject tarif_info;
    public JSONObject firm_info;
    public String agreement_postfix;
    public String home_region;
    public String spID;
    public String hide_leasing_client;
    public String insurance;
    public String contragent_id;

    public String is_prepaid;

   /**
    * Returns a new instance even when no keys match; fields without a key stay null.
    */
   public static AgreementKts fromJSONObject(JSONObject jsonObject){
       AgreementKts result= new AgreementKts();
       result.fromJsonObject(jsonObject);
       return result;
    }


}
