package com.quameto.service;

/**
 * These values are shared with the native Yate JNI side, so any change here must be made on both
 * sides in step.
 */
public interface ZDTokenCmdYate extends ZDTokenCmd {
    String ACTION_ZDTOKEN_LOG = "com.fr.service.ZDTOKEN_LOG";
    /**
     * Data structure for communcation with Yate JNI module
     * shall be kept the same
     */
    // Yate: <MSG> + type
    static final int IDCARD_CMD_DN_QUERY_BASE = 1;    // Query UE Equip no
    static final int IDCARD_CMD_DN_QUERY_ALL = 2;     // Query (Equip, IMSI, UETime)
    static final int IDCARD_CMD_REPORT = 1002;        // Report
    /**
     * ioctlpara:
     * int msgcode; //message code: 10000 for JNI Message handling
     * int ioctlarg1; // sub-code for JNI Message handling
     * int ioctlarg2; // typically be used as sub-sub-code
     * int ioctlarg3; // length of data transferred
     * char ioctldata[1024]; // data area (for i/o ioctl parameters)
     */
    // ioctlarg1 for message handling: msgcode
    static final int CMD_YATE_MESSAGE = 10000;
    /**
     * This is a second msgcode beside CMD_YATE_MESSAGE; the ARG1_CMD_VTOKEN_* codes below are read
     * under it.
     */
    static final int CMD_VTOKEN_HANDLE = 10020;
    static final int ARG1_YATE_MESSAGE_LOG_BROADCAST = 1; // no additional para
    static final int ARG1_YATE_MESSAGE_SIM_STATE_CHANGE = 100;
    static final int ARG1_YATE_MESSAGE_LOCATION_CHANGE = 200;
    // vtoken sub command code
    static final int ARG1_CMD_VTOKEN_OPEN = 1000;
    static final int ARG1_CMD_VTOKEN_CLOSE = 1020;
    static final int ARG1_CMD_VTOKEN_SN = 1030;
    static final int ARG1_CMD_VTOKEN_CERT = 1040;
    static final int ARG1_CMD_VTOKEN_SIGN = 1050;
    /**
     * ioctlarg1 for yate test: CMD_JNI_TEST
     * arg1 for jni test ioctl: ID_DEV_JNI_TEST_YATE
     */
    static final int ARG1_ID_DEV_TEST_YATE = 10; // Test on Yate device (UPD/Queue)
    static final int ARG1_ID_DEV_TEST_ZMQ = 20;  // Test on ZMQ device (PUB/SUB)
    static final int ARG1_ID_DEV_TEST_JNI = 30;  // Test on JNI device (Yate internal messages)
    // ioctlarg2 for yate test: CMD_YATE_TEST_LOG
    static final int ARG1_YATE_TEST_LOG_TO_ANDROID_SET = 10;
    /**
     * These log set/clear values (10 to 40) overlap the ARG1_ID_DEV_TEST_* values, so only the
     * argument slot they are sent in tells them apart.
     */
    static final int ARG1_YATE_TEST_LOG_TO_ANDROID_CLEAR = 20;
    static final int ARG1_YATE_TEST_LOG_TO_FILE_SET = 30;
    static final int ARG1_YATE_TEST_LOG_TO_FILE_CLEAR = 40;
    // ioctlarg1 for yate test: CMD_YATE_TEST_VTOKEN
    static final int ARG1_YATE_TEST_VTOKEN = 50;

}
