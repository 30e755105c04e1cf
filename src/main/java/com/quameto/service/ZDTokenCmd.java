/*
 * Holds constants only, shared by both ends of the binding: action plus package form the explicit
 * bind intent, and the two codes sit at the start of the user transaction range that onTransact
 * dispatches on.
 */
package com.quameto.service;

import android.os.IBinder;

/**
 * What ZDTokenClient and the token service share: how the service is bound, the permission its
 * broadcasts need, and the binder transaction codes of its two calls.
 */
public interface ZDTokenCmd {
    String ACTION_ZDTOKEN_SERVICE = "com.quameto.service.ZDTOKEN_SERVICE";
    String PACKAGE_ZDTOKEN_SERVICE = "com.quameto.service";
    // Only an app that holds this permission, the token service, may send IDCARD_MESSAGE broadcasts
    String PERMISSION_IDCARD_MESSAGE = "com.quameto.service.permission.IDCARD_MESSAGE";
    // command(int cmd, int arg1, int arg2, String json): the reply holds the answer string
    static final int TRANSACTION_COMMAND = IBinder.FIRST_CALL_TRANSACTION;
    // tagCmd(int method, String info, String service, Tag tag)
    static final int TRANSACTION_TAG_CMD = IBinder.FIRST_CALL_TRANSACTION + 1;
}
