package com.normeren.Models;

/**
 * Each value is one bit of the rules mask. field names the NormalizeRules field set by reflection
 * and must match it exactly. Bits 4096 and 131072 have no entry, so they are ignored.
 */
public enum Rules {
    allowShowCabinet(1, "allowShowCabinet"),
    changeService(2, "changeService"),
    changeLockEngine(4, "changeLockEngine"),
    callOperator(8, "callOperator"),
    changeGuardAllowed(16, "changeGuardAllowed"),
    showContacts(32, "showContacts"),
    /**
     * The field string is allowToSHeduller, which differs from this constant's name.
     */
    allowToSchedule(64, "allowToSHeduller"),
    allowEditAnketa(128, "allowEditAnketa"),
    allowPayment(256, "allowPayment"), /*Пополнение баланса и Привязка и удаление скретч-карт*/
    allowOpenBalance(512, "allowOpenBalance"),
    allowOpenDetailBalance(1024, "allowOpenDetailBalance"),
    allowOpenCarHistory(2048, "allowOpenCarHistory"), /*Кнопка история авто на главном экране*/
    allowShowToMap(8192, "allowShowToMap"),  /*ShowAtMap возможность показать на мапе*/
    changeDcNumber(16384, "changeDcNumber"), /*сменить номер дис-ра*/
    haveStartStop(32768, "haveStartStop"), /* есть автозапуск*/
    haveWebasto(65536, "haveWebasto"),
    changeSiren(262144, "changeSiren"), /* Enum можно ли менять сирену*/
    allowCarManage(524288, "allowCarManage"),  /*Кнока управление - меню с пунктами управления*/
    requiredAnketa(1048576, "requiredAnketa"), /*AnketaRequired обязательно ли заполнение анкеты*/
    allowChangeTariffs(2097152, "allowChangeTariffs"),  /*ChangeTariffs возможность изменения тарифа*/
    allowOpenAgreements(4194304, "allowOpenAgreements"), /*HasManyDocs (иметь возможность видеть документы) this.Document - теперь это ссылка*/
    allowAgreeSmsNotify(8388608, "allowAgreeSmsNotify"), /*AgreeSmsNotify*/
    /**
     * The highest bit is 2^24, well inside a long.
     */
    isSuspendedForNonPayment(16777216, "isSuspendedForNonPayment"); /*Признак того, что период приостановки оплаты по обязательствам*/

    private final long value;
    private final String field;

    Rules(long value, String field) {
        this.value = value;
        this.field = field;
    }

    public long getValue() {
        return value;
    }

    public String getField() {
        return field;
    }


}
