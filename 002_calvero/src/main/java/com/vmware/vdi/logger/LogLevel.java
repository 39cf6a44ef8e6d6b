package com.vmware.vdi.logger;

/**
 * Log levels, named as log4j2 names them.
 */
public enum LogLevel {
    INFO
}
