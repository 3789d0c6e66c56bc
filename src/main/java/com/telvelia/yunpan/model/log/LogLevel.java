/*
 * Five log severities, ordered from ERROR down to VERBOSE, that Logger maps onto Android Log
 * calls.
 */
package com.telvelia.yunpan.model.log;

/**
 * 日志等级定义
 */
public enum LogLevel {

    ERROR,
    WARN,
    INFO,
    DEBUG,
    VERBOSE
    ;

}
