/*
 * One dated row of income, outcome and resulting balance, serialized reflectively.
 */
package com.normeren.Models;

public class BalanceItem extends JsonSerializer {
    public String date;
    public double income;
    public double outcome;
    public double balance;
}
