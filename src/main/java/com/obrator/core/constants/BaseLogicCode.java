package com.obrator.core.constants;

/**
 * Codes sent back with an HTTP status or in a socket reply. Request filters let a request through
 * only on SUCCESS (0).
 */
public class BaseLogicCode {
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;
    public static final int SERVER_ERROR = 2;
    public static final int FEATURE_NOT_IMPLEMENTED = 3;
    public static final int PLAYER_NOT_FOUND = 4;
    public static final int INVALID_INPUT_DATA = 5;
    public static final int NOT_ENOUGH_RESOURCES = 6;
    public static final int RESERVE_2 = 7;
    public static final int RESERVE_3 = 8;
    public static final int RESERVE_4 = 9;
}
