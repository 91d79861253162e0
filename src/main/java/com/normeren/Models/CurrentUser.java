/*
 * Builds the signed-in user's profile from the first object of a JSON array, copying each known
 * key only when it is present.
 */
package com.normeren.Models;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentUser {
    public long id;
    public String name;
    public String email;
    public String phone;
    public String lastlogin;
    public String password;
    public String login;
    public boolean vip;
    public boolean HasAccess;
    public int owner_sp_id;
    public int owner_firm_id;
    public int role_id;
    public boolean sms_agreed;

    /**
     * Keys missing from the object leave their field at its default of null, 0 or false. An empty
     * array makes getJSONObject(0) throw, and the catch then leaves every field at its default. A
     * value of the wrong JSON type stops the copy at that key: fields read earlier keep their
     * values and later ones stay at default. The key last_login feeds lastlogin, and password and
     * login are not read here.
     */
    public CurrentUser(JSONArray info) {
        if(info!=null) {
            try {
                if(info.getJSONObject(0)!=null){
                JSONObject object = info.getJSONObject(0);
                if(object.has("email"))
                    this.email = object.getString("email");
                if(object.has("id"))
                    this.id = object.getLong("id");
                if(object.has("phone"))
                this.phone = object.getString("phone");
                if(object.has("name"))
                this.name = object.getString("name");
                if(object.has("last_login"))
                this.lastlogin = object.getString("last_login");
                if(object.has("vip"))
                    this.vip = object.getBoolean("vip");
                if(object.has("HasAccess"))
                    this.HasAccess = object.getBoolean("HasAccess");
                if(object.has("sms_agreed"))
                   this.sms_agreed =object.getBoolean("sms_agreed");
                if(object.has("role_id"))
                    this.role_id = object.getInt("role_id");
                if(object.has("owner_sp_id"))
                    this.owner_sp_id = object.getInt("owner_sp_id");
                if(object.has("owner_firm_id"))
                    this.owner_firm_id = object.getInt("owner_firm_id");
                }
            }
            catch (Exception ex){

            }
        }

    }

    public CurrentUser() {
    }
}
