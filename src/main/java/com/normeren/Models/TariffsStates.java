/*
 * Result codes of a tariff change request; each code equals its declaration position, with 0
 * meaning OK.
 */
package com.normeren.Models;

public enum TariffsStates {
    OK(0),
    EMPTYID(1),
    EMPTYTARIFFID(2),
    TARIFFNOTNYUNDAI(3),
    AGREEMENTFORTEST(4),
    TARIFFSWASEQUAL(5),
    WRONGTARIFFID(6),
    NEEDMONEY(7),
    CANTCHANGETARIFFPERMON(8)
    ;


    private final int value;
    TariffsStates(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
