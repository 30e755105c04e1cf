/*
 * Constants shared by the reader code: two mode values, of which NfcReadService sends MODE_LOCAL
 * in each read request, and message codes matched against the "What" extra of incoming broadcasts
 * and reused as the what field of Handler messages.
 */
package com.quameto.idcard;

/**
 * NfcReadService implements this interface only to use the names unqualified. MODE and MESSAGE
 * values are separate ranges, so equal numbers in the two groups do not clash.
 */
public interface IDCardErrorCode {
	
	/* 本地 */
	public static final int MODE_LOCAL = 0;

	/* 代理 */
	public static final int MODE_PROXY = 1;
	
	/* 服务初始化                         (包括找远程服务器等)*/
	public static final  int MESSAGE_SERVICE_INIT          =  0;

	/* 开始读证动作                                                */
	public static final  int MESSAGE_IDCARD_HANDLE_START   =  1;

	/* 读取防水标签卡号                                            */
	public static final  int MESSAGE_IDCARD_READ_TAG_ID    =  2;

	/* 读取个人信息                                                */
	public static final  int MESSAGE_DN_READ_INFO          =  3;

	/* 分步交换信息                                                */
	public static final  int MESSAGE_IDDATA_STEP_EXCH      =  4;

	/* 直接解析地市信息                                            */
	public static final  int MESSAGE_IDDATA_DN_QUERY       =  5;

	/* 交换查询信息完成                                            */
	public static final  int MESSAGE_IDDATA_EXCH_QUERY     =  6;
	
	/* 读取地市信息出错                                            */
	public static final  int MESSAGE_DN_READ_ERROR         = 10;

	/* 切换中心出错                                                */
	public static final  int MESSAGE_EXCH_READ_ERROR       = 11;
	

}
