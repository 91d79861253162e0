/*
 * Holds the app's shared constants. These are the secure WebSocket base address, dotted
 * identifiers and HTTPS endpoints used for requests, keys for notification categories and their
 * sounds, and time-zone setting keys. It also holds the SQL for the local user table, the
 * broadcast action with a ready-made IntentFilter, and one mutable flag shared across the app.
 */
package com.normeren.Helpers;

import android.content.IntentFilter;

public class StaticData {
    /**
     * Only this value and the https constants are addresses. The dotted values such as
     * com.bm.events have no scheme and are identifiers, even where their names end in URL.
     */
    public static final String url = "wss://app.telematics.example/";
    public static final String eventsURL = "com.bm.events";
    public static final String objectsURL = "com.bm.objects";
    public static final String positionsURL = "com.bm.positions";
    public static final String historyURL = "com.bm.history";
    public static final String balanceURL = "com.bm.balance";
    public static final String detailBalanceURL = "com.bm.details";
    public static final String wsPaymentURL = "com.bm.payment";
    /**
     * Full HTTPS endpoints. Most share the /v2/api/public/ path, while the check, inn, register,
     * payment and tariffs calls use /mobile/.
     */
    public static final String paymentURL = "https://app.telematics.example/v2/api/public/pay";
    public static final String changePasswordURL = "https://app.telematics.example/v2/api/public/user/changepassword";
    public static final String saveAnketaURL = "com.bm.form.save";
    public static final String carsEventsSubscribeURL = "com.bm.positions_by_user";
    public static final String changeGuardURL = "com.bm.change_guard";
    public static final String changeSosURL = "com.bm.send_sos";
    public static final String messagesURL = "com.bm.messages";
    public static final String subscriberules = "com.objects.update";
    public static final String changeServiceURL = "com.bm.change_service";
    public static final String autostartsURL = "com.bm.auto_start";
    public static final String changeStartURL = "com.bm.change_start";
    public static final String changeAlarmURL = "com.bm.change_alarm";
    public static final String changeEngineURL = "com.bm.change_engine";
    public static final String userInfoURL = "com.user.info";
    public static final String sendPushToken = "com.user.android_token";
    public static final String checkBlockURL = "https://app.telematics.example/mobile/check";
    public static final String checkINNURL = "https://app.telematics.example/mobile/inn";
    public static final String registerURL = "https://app.telematics.example/mobile/register";
    public static final String paymentURLRegister = "https://app.telematics.example/mobile/payment";
    public static final String logoutUrl = "com.user.logout";

    //--------notification sound shared
    public static final String NOTIFICATION_ALARM = "alarm";
    public static final String NOTIFICATION_IGNITION = "ignition";
    public static final String NOTIFICATION_DOORS = "doors_open";
    public static final String NOTIFICATION_IMPACT = "impact";
    public static final String NOTIFICATION_EVACUATION = "evacuation";
    public static final String NOTIFICATION_SERVICE = "service";
    public static final String NOTIFICATION_PAYMENT = "payment";

    /**
     * Each sound key is its category key with "_sound" appended, for example "doors_open" becomes
     * "doors_open_sound".
     */
    public static final String NOTIFICATION_ALARM_SOUND = "alarm_sound";
    public static final String NOTIFICATION_IGNITION_SOUND = "ignition_sound";
    public static final String NOTIFICATION_DOORS_SOUND = "doors_open_sound";
    public static final String NOTIFICATION_IMPACT_SOUND = "impact_sound";
    public static final String NOTIFICATION_EVACUATION_SOUND = "evacuation_sound";
    public static final String NOTIFICATION_SERVICE_SOUND = "service_sound";
    public static final String NOTIFICATION_PAYMENT_SOUND = "payment_sound";

    /**
     * Keys for the chosen time zone and for whether the default zone is in use.
     */
    public static final String TIME_ZONE_POSITION = "timeZone";
    public static final String TIME_ZONE_IS_DEFAULT = "timeZoneIsDefault";
    /**
     * This endpoint is on a different host from the other HTTPS constants.
     */
    public static final String KTSendpoint = "https://bill.telematics.example/api/kts__gw.php";
    public static final String agreementsUrl = "com.bm.agreements";
    /**
     * Action string that StaticHelper.SendBroadcastMessage puts on every broadcast.
     */
    public static final String broadcastFilter = "com.normeren.event";

    /**
     * Creates the user table with login and password columns. "if not exists" lets the statement
     * run repeatedly without error once the table exists.
     */
    public static final String dbUser =
            "create table if not exists user (login varchar(255),password varchar(255) ); ";
    /**
     * Built once when the class loads, from the same action string, so receivers registered with
     * it match the broadcasts sent by StaticHelper.
     */
    public static final IntentFilter broadcastfilter = new IntentFilter( StaticData.broadcastFilter );

    public static final String smsNotificationAgreementUrlUser = "https://app.telematics.example/v2/api/public/user/sms-notify";
    public static final String smsNotificationAgreementUrlObject = "https://app.telematics.example/v2/api/public/object/sms-notify";
    /**
     * Unlike the other endpoints, this one ends with a slash.
     */
    public static final String userPermissionsUrl = "https://app.telematics.example/v2/api/public/object/access-map/";
    public static final String updateUserEmail = "https://app.telematics.example/v2/api/public/user/update";
    public static final String deleteAccountURL = "https://app.telematics.example/v2/api/public/user/selfdelete";

    public static final String tariffsCallUrl = "https://app.telematics.example/mobile/tariffs";

    public static final String changeTariffCall = "com.tariff.change";

    public static final String changeCarManage = "com.bm.change_carmanage";

    /**
     * The only mutable field here. Every reader and writer in the app sees the same static value.
     */
    public static boolean isHistoryEmpty = false;
}
