/*
 * Defines negative error codes from -1 to -13 as shared constants; each value is distinct, so a
 * returned code maps to one meaning.
 */
package com.xiaomi.music;

public interface MusicErrorCode {
    // operation failed:
    int ERROR_UNKNOWN = -1;
    int ERROR_BAD_JSON = -2;
    int ERROR_BAD_FORMAT = -3;
    int ERROR_SEARCH_TYPE = -4;

    // illegal param :
    int ERR_ILLEGAL_ARG = -5;
    int ERR_ILLEGAL_STATE = -6;

    // nodata :
    int ERR_DATA_EMPTY = -7;
    int ERR_UNACCEPT_SOURCE = -8;

    int ERROR_NOT_LOGIN = -9;

    int ERROR_BAD_EXT_TOKEN = -10;

    int ERROR_BAD_INPUT_STREAM = -11;
    int ERROR_NETWORK_NOT_ALLOW = -12;

    int ERROR_UNSUPPORTED = -13;
}
