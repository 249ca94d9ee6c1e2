/*
 * Outcomes an operation can report: success, failure, timeout, or no connection.
 */
package com.SynoLor.PMSyncService;

public enum Result {
    Success, Fail, Timeout, NotConnected
}
