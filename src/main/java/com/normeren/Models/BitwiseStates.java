package com.normeren.Models;

/**
 * Each mask is a distinct single bit from 1 up to 65536, so states combine in one value and are
 * tested with AND.
 */
public enum BitwiseStates {
    isGuard(1),//в охране
    isService(2),//Сервис
    isMobileAppLock(4),//блокировка co стан-кт (блок мобайл)
    isSiren(8),//сирена
    isStolen(16),//авто в угоне
    isPark(32),//ручник на тормозе
    isDoors(64),//двери закрыты
    isBag(128),//снят багажник
    isIgn(256),//зажигание
    isMetka(512),//был метка 2
    isAutostartActive(1024),//активный запуск кнопкой
    isAlarm(2048),//тревога
    isUdar(4096),//был удар
    isForceLock(8192),//блокировка двигателя (все блоки)
    isAlarmExist(16384),//не снята тревога
    isGuardLock(32768),//заблокирован с охраны
    isHaveGuard(65536),//наличие охраны
    ;


    private final int mask ;
    BitwiseStates(int bit) {
        mask = bit;
    }

    public int getMask() {
        return mask;
    }
}
