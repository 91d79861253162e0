/*
 * Holds one position and status sample of a vehicle. It is built from a JSON message or by
 * reflection, sorts newest first, and is queried bit by bit against BitwiseStates masks.
 */
package com.normeren.Models;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class ObjectState extends JsonSerializer implements Comparable<ObjectState> {
    public long gmt = 0;
    public double lat = 0;
    public double lon = 0;
    public int speed = 0;
    public float napr = 0;
    public int gsm = 0;
    public int alt = 0;
    public long state = 0; //bitwisefields
    public long ev = 0;
    public long ev2 = 0;
    public int gps = 0;
    public double accum = 0;
    public long androidState = 0;

    public double path = 0;
    public double board = 0;
    private double len;


    /**
     * Keys are read in this order and each get throws on a missing key. A message without board
     * keeps state, napr, lat and lon, but leaves path, speed, gmt and gsm at 0; ev, ev2, gps, alt
     * and accum are not read here.
     */
    public  ObjectState (JSONObject mesage){
        try{
            this.state = mesage.getLong("state");
            this.napr=(float) mesage.getDouble("napr");
            this.lat=mesage.getDouble("lat");
            this.lon=mesage.getDouble("lon");
            this.board=mesage.getDouble("board");
            this.path=mesage.getDouble("path");
            this.speed=mesage.getInt("speed");
            this.gmt=mesage.getLong("gmt");
            this.gsm=mesage.getInt("gsm");
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public ObjectState() {
    }

    public void setLen(double len){
        this.len=len;
    }

    public double getLen(){
        return len;
    }

    public int getSpeed(){
        return speed;
    }

    public int getDay(){
        // gmt is in seconds, so it is scaled to milliseconds; the day is taken in the default time
        // zone.
        Date date = new Date(gmt*1000);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }


    public boolean getStates(BitwiseStates bits){
      // With state 96 and isDoors (64), the AND is 64, so this returns true.
      return   (bits.getMask() & this.state)!=0;
    }

    public void setStates(BitwiseStates bits){
        // XOR toggles rather than sets: a bit that is already on gets cleared, and two calls
        // restore the state.
        this.state = this.state ^ bits.getMask();
    }

    @Override
    public int compareTo(ObjectState o) {
        // The arguments are swapped so a larger gmt sorts first, e.g. 200 before 100.
        return  Long.compare( o.gmt,this.gmt);
    }

    @Override
    public String toString() {
        return String.format("\n gmt = %d \n state = %d \n ev = %d \n ev2 = %d \n",gmt,state,ev,ev2);
    }
}
