/*
 * Names each event the app signals, with a fixed integer code per constant, and maps a code back
 * to its constant through getValue.
 */
package com.normeren.Helpers;

public enum EventsCodes {
    ON_CONNECT(1),
    ON_DISCONNECT(2),
    ON_ERROR(3),
    ON_PAYMENT_DATA(4),
    ON_USER_LOGIN(5),
    ON_CAR_EVENT(6),
    ON_HISTORY_LOADED(7),
    ON_GPS_CHANGED(8),
    ON_BALANCE_LOADED(9),
    ON_DETAIL_BALANCE_LOADED(10),
    ON_ANKETA_SAVED(11),
    ON_CARS_LOADED(12),
    UNSUBSCRIBE(13),
    UNSUBSCRIBED(14),
    ON_CAR_CMD(15),
    ON_SHEDULLER_SAVED(16),
    ON_INN_CHECK_RESULT(17),
    ON_HIDE_WAITING(18),
    ON_SHOW_WAITING(19),
    ON_QRCODE_RESULT(20),
    ON_PAYMENT_SUCCESS(21),
    ON_NEED_PAYMENT(22),
    ON_TARIFF_CHANGE_SUCCESFULL(23),
    ON_OPEN_CAR_FRAGMENT(24),
    ON_CAR_CMD_GUARD(25),
    ON_CAR_CMDENGINE(26),
    ON_CAR_CMD_SOS(27),
    ON_CAR_CMD_SERVICE(28),
    ON_CAR_CMD_START(29),
    ON_CAR_CMD_SIREN(30),
    ON_CAR_ADDR_LOADED(31),
    ON_LOAD_MORE_EVENTS_TO_CAR(32),
    ON_CAR_TRACK_LOADIED(33),
    ON_SHOW_ERROR_MESSAGE(34),
    ON_TARIFFS_LOADED(35),
    ON_REGISTER_COMPLETE(36),
    ON_OPEN_EDITANKETA(37),
    ON_RECONNECT(38),
    ON_LOGIN_ERROR(39),
    ON_PUSH_HISTORY_LOADED(40),
    ON_KTS_AGREEMENT_LOADED(41),
    ON_OPEN_BUTTON_KTS_FRAGMENT(42),
    ON_AGREEMENT_LOADED(43),
    ON_OPEN_SMS_SETTINGS (44);

    /**
     * Set once by the constructor and read only by getValue. The constants' codes run from 1 to 44
     * without repeats.
     */
    private final int code;

    EventsCodes(int i) {
        code = i;
    }

    /**
     * Scans every constant and keeps the match. Codes are distinct, so at most one constant
     * matches: getValue(13) returns UNSUBSCRIBE, while a code with no constant, such as 0 or 99,
     * returns null.
     */
    public static EventsCodes getValue(int x) {
        EventsCodes ret = null;
        for (EventsCodes c : EventsCodes.values()) {
            if (c.code == x) {
                ret = c;
            }
        }
        return ret;
    }
}
