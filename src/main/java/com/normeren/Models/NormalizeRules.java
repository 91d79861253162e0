package com.normeren.Models;

/**
 * Each flag is filled by fromLong through the Rules entry whose field string matches its name
 * exactly.
 */
public class NormalizeRules {

    public boolean allowShowCabinet;
    public boolean changeService;
    public boolean changeLockEngine;
    public boolean callOperator;
    public boolean changeGuardAllowed;
    //(не выводить контакты) может использоваться для активации пунктов служебных контактов только

    public boolean showContacts;

    public boolean allowToSHeduller;
    public boolean allowEditAnketa;
    public boolean allowPayment; /*Пополнение баланса и Привязка и удаление скретч-карт*/
    public boolean allowOpenBalance;
    public boolean allowOpenDetailBalance;
    public boolean allowOpenCarHistory; /*Кнопка история авто на главном экране*/
    public boolean allowShowToMap;  /*ShowAtMap возможность показать на мапе*/
    public boolean changeDcNumber; /*сменить номер дис-ра*/
    public boolean haveStartStop; /* есть автозапуск*/
    public boolean haveWebasto;
    public boolean changeSiren; /* Enum можно ли менять сирену*/
    public boolean allowCarManage;  /*Кнока управление - меню с пунктами управления*/
    public boolean requiredAnketa; /*AnketaRequired обязательно ли заполнение анкеты*/
    public boolean allowChangeTariffs;  /*ChangeTariffs возможность изменения тарифа*/
    public boolean allowAgreeSmsNotify; /*AgreeSmsNotify*/
    public boolean allowOpenAgreements; /*HasManyDocs (иметь возможность видеть документы) this.Document - теперь это ссылка*/
    public boolean isSuspendedForNonPayment; /*Признак того, что период приостановки оплаты по обязательствам*/




    /**
     * Sets each named field to whether its bit is present. For example, value 5 makes
     * allowShowCabinet and changeLockEngine true and all others false. A field name with no
     * matching field throws NoSuchFieldException, which is printed and skipped.
     */
    public static NormalizeRules fromLong(long value) {
        NormalizeRules data=new NormalizeRules();

        for (Rules rule:Rules.values()) {
            try {
                // ">0" suffices because every mask is a positive single bit below bit 63.
                data.getClass().getField(rule.getField()).set(data,(rule.getValue() & value)>0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
