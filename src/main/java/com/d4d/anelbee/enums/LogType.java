package com.d4d.anelbee.enums;

/**
 * Three severity levels; MyLogger.log maps each one to an slf4j method.
 */
public enum LogType
{
    LT_DEBUG,
    LT_INFO,
    LT_ERROR
}
