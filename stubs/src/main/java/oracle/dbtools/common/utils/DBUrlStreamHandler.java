/*
 * Stand-in for the maker's URL handler for scripts kept in the database: no database can hold
 * scripts here, so registering installs nothing and scripts come from files or http/ftp URLs.
 */
package oracle.dbtools.common.utils;

public class DBUrlStreamHandler {
    public static void register() {
    }
}
