package com.vmware.vdi.logger.config.impl;

import com.vmware.vdi.logger.LogLevel;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;

public class LoggerConfigMgr {

    /**
     * Replaces the log4j2 configuration with its basic one, a console appender, with the root
     * logger at the given level.
     */
    public static void createBasicLoggerConfig(LogLevel level) {
        Configurator.reconfigure(new DefaultConfiguration());
        Configurator.setRootLevel(Level.toLevel(level.name()));
    }
}
