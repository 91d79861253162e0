/*
 * Records one change of an agreement's balance, with the amounts around it and its time, filled
 * and dumped through JsonSerializer's reflection.
 */
package com.normeren.Models;

public class BalanceHistoryItem extends JsonSerializer  implements Comparable<BalanceHistoryItem>{
    public Integer agreement_id;
    public Integer action_id;
    public double money_added;
    public double money_after;
    public double money_before;
    public String action_dt;
    public long action_unix;
    public String comment;

    @Override
    public int compareTo(BalanceHistoryItem o) {
        return 0;
    }
}
