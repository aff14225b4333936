package utils;

/**
 * A document's send state, in the order of generaldocs.sync_status: 0 local only, 1 sent to the
 * service, 2 fully synced, 3 waybill posted to RS, 4 waybill closed on RS.
 */
public enum SyncStatus {
    LOCAL, LOCAL_AND_UPLOADED, FULL, RS, RS_CLOSED
}
