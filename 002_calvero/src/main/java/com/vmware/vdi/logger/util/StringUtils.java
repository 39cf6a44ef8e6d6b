/*
 * Holds a single public constant, EMPTY, the zero-length string.
 */
package com.vmware.vdi.logger.util;

public class StringUtils {
    public static final String EMPTY = "";
}
