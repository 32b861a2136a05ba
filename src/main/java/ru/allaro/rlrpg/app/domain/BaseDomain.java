package ru.allaro.rlrpg.app.domain;

/**
 * Basic domain's object
 */
public interface BaseDomain {

    /**
     * Display name shown for the object.
     */
    String getName();
}
