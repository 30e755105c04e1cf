/*
 * Links a host Activity's NFC reader to a token-service client and relays the service's progress
 * and results to a caller Handler. The constructor runs onCreate, which prepares the dispatch
 * data, registers a permission-guarded broadcast receiver and binds ZDTokenClient. The host must
 * then forward onResume, onPause and onDestroy. Once bound, the server addresses are read and
 * reported as MESSAGE_SERVICE_INIT. Each tag found in reader mode starts a WorkThread that passes
 * the tag to the service through tagCmd. The service answers with IDCARD_MESSAGE broadcasts, which
 * MsgReceiver turns into Handler messages.
 */
package com.quameto.idcard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quameto.service.ZDTokenClient;
import com.quameto.service.ZDTokenCmd;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcReadService implements IDCardErrorCode {

	// NFC 基本数据
	private NfcAdapter      nfcAdapter      = null;
	private PendingIntent   pendingIntent   = null;
	private IntentFilter    tagDetected     = null;
	/**
	 * Limits foreground dispatch to tags offering the NfcB technology.
	 */
	private String[][]      mTechLists;
	/**
	 * Single-entry filter array passed to enableForegroundDispatch; onCreate fills slot 0.
	 */
	private IntentFilter[]  mIntentFilterSet = new IntentFilter[1];

	Activity mContext = null;
	Handler mReportHandler = null;
	ZDTokenClient mZDTokenClient = null;
	
	// 当前方法号
	int mMethod = 2; 
	/**
	 * No code here changes mMode, so every read request carries "Mode": 0.
	 */
	int mMode   = MODE_LOCAL;
	
	// 远程中心参数
	int psam_remote_port = 9018;
	/**
	 * These defaults are used until Get_psam_server_addr and Get_idcard_server_addr overwrite
	 * them. A service reply without "result" leaves them as they are.
	 */
	String psam_remote_ip = "203.0.113.10";
	int idcard_server_port = 5060;
	String idcard_server_ip = "192.168.1.110";
	
	/**
	 * Forwarded unchanged to tagCmd with every tag.
	 */
	String mService = null;
	
	ApplicationInfo mApplicationInfo;
	
    /**
     * The constructor already performs the whole setup by calling onCreate, so the host does not
     * need to call it again.
     */
    public NfcReadService(Activity context, Handler reporthandler, String service) {
       mContext = context;
       mReportHandler = reporthandler;
       mService = service;
       mApplicationInfo = mContext.getApplicationInfo();
	   onCreate();
    }
	
	public void onCreate() {
		
		// A second call returns here once an adapter has been obtained, so the receiver is not
		// registered twice.
		if (null != nfcAdapter) {
			return;
		}
		
		nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
		// 前台分发的意图指向宿主 Activity
		Intent intent = new Intent(mContext, mContext.getClass());
		// SINGLE_TOP makes a dispatched tag intent reach the running Activity instance instead of
		// starting a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
		mTechLists = new String[][] { new String[] { NfcB.class.getName() } };
		mIntentFilterSet[0] = tagDetected;
		
		registerMsgReceiver();
		
		mZDTokenClient = new ZDTokenClient(mContext);
		// The listener is set before binding so that the connect callback has a target.
		mZDTokenClient.setListener(createListener()); 
    	mZDTokenClient.bindTokenService();
	}

	/**
	 * Both NFC modes are turned off here. Android requires foreground dispatch to be disabled
	 * before the Activity leaves the foreground.
	 */
	public void onPause() {
		if (null != nfcAdapter) {
			nfcAdapter.disableForegroundDispatch(mContext);
			disableReaderMode();
		}
	}

	public void onResume() {
		if (null == nfcAdapter)
			return;

		if (!nfcAdapter.isEnabled()) {
			// Only opens the settings screen; dispatch and reader mode below are still enabled
			// while NFC is off.
			mContext.startActivity(new Intent("android.settings.NFC_SETTINGS"));
		}

		nfcAdapter.enableForegroundDispatch(mContext, pendingIntent,
				mIntentFilterSet, mTechLists);
		
		// While reader mode is on, tags go to MyReaderCallback rather than arriving as dispatch
		// intents.
		enableReaderMode();
	}

	public void onDestroy() {
		unregisterMsgReceiver();
		// The receiver is nulled after the first unregister, so a repeated onDestroy skips that
		// step but still calls unbindTokenService.
		mZDTokenClient.unbindTokenService();
	}
	
	// 获取当前读证方法
	public int getMethod() {
		return mMethod;
	}
	
	// 设置当前读证方法
	public void setMethod(int method) {
		mMethod = method;
	}
	
	// 获取地市服务端地址                                               
	public String readQueryServerAddr() throws Exception {
		// Throws a plain Exception while the service is unbound. Otherwise it asks the service
		// again on each call and returns the refreshed host, or the previous one if the reply
		// lacked "result".
		if (mZDTokenClient.mZDTokenService == null)
			throw new Exception();
    	
    	Get_idcard_server_addr();
    	return idcard_server_ip;
	}

	// 获取地市服务端端口
	public int readQueryServerPort() throws Exception {
		// Same bind check and query as readQueryServerAddr, returning the port.
		if (mZDTokenClient.mZDTokenService == null)
			throw new Exception();

    	Get_idcard_server_addr();
    	return idcard_server_port;
	}

	// 获取总部服务端地址
	public String readExchServerAddr() throws Exception {
		if (mZDTokenClient.mZDTokenService == null)
			throw new Exception();
    	
    	Get_psam_server_addr();
    	return psam_remote_ip;
	}

	// 获取总部服务端端口                                               
	public int readExchServerPort() throws Exception {
		if (mZDTokenClient.mZDTokenService == null)
			throw new Exception();

    	Get_psam_server_addr();
    	return psam_remote_port;
	}

	// 与Service绑定的接口
	private ZDTokenClient.Listener createListener() {
        return new ZDTokenClient.Listener() {

            @Override
            public void onBindConnect() {
            	// The exchange address is fetched before the query address. Both are then reported
            	// in one bundle as "host:port" strings, for example "host:9018" under
            	// "Exch-Server".
            	Get_psam_server_addr();
            	Get_idcard_server_addr();
            	if (mReportHandler != null ) {
            		Bundle bundle = new Bundle();
    	    		bundle.putString("Exch-Server", psam_remote_ip + ":" + psam_remote_port);
    	    		bundle.putString("Query-Server", idcard_server_ip + ":" + idcard_server_port);
    	    		Message msg_new  = Message.obtain(mReportHandler, MESSAGE_SERVICE_INIT , bundle);
	        		mReportHandler.sendMessage(msg_new);
        		}
            }

            @Override
            public void onBindDisconnect() {
            	// Rebinds at once, so the service connection is restored without the host doing
            	// anything.
            	mZDTokenClient.bindTokenService();
            }
        };
    }
    
    /**
     * Command 1 reads and command 2 writes, and 20 selects the query server. The reply is expected
     * as {"result":{"server":...,"port":...}}. Both values are parsed before either field is
     * assigned, so a missing key throws JSONException and leaves the old pair intact.
     */
    void Get_idcard_server_addr(){
    	String cmd = "";
    	
    	if (mZDTokenClient == null) return;
    	
    	String result = mZDTokenClient.command(1, 20, 0, cmd);
		try {
			JSONObject jsonResult = new JSONObject(result);
			if(jsonResult.has("result")){
				JSONObject resultObject = jsonResult.getJSONObject("result");
				int port = resultObject.getInt("port");
				String server = resultObject.getString("server");
				idcard_server_port = port;
				idcard_server_ip = server;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Same read as Get_idcard_server_addr, but selector 30 targets the exchange server fields.
     */
    void Get_psam_server_addr(){
    	int port = 0;
    	String server = null;
    	String cmd = "";
    	
    	String result = mZDTokenClient.command(1, 30, 0, cmd);
		try {
			JSONObject jsonResult = new JSONObject(result);
			if(jsonResult.has("result")){
				JSONObject resultObject = jsonResult.getJSONObject("result");
				port = resultObject.getInt("port");
				server = resultObject.getString("server");
				
				psam_remote_ip = server;
				psam_remote_port = port;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    
    MyReaderCallback mMyReaderCallback = null;
    
    // Android Kitkat 以上使用 ReaderMode 的新方法去感应标签
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void enableReaderMode() {
    	// Polls NFC-A, B, F and V. SKIP_NDEF_CHECK stops the platform from reading NDEF first, and
    	// NO_PLATFORM_SOUNDS silences the system beep.
    	int READER_FLAGS = 
						NfcAdapter.FLAG_READER_NFC_A          |
						NfcAdapter.FLAG_READER_NFC_B          |
						NfcAdapter.FLAG_READER_NFC_F          |
						NfcAdapter.FLAG_READER_NFC_V          |
						NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK|
						NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
    	
    	// A fresh callback is created on every onResume.
    	mMyReaderCallback = new MyReaderCallback();
    	nfcAdapter.enableReaderMode(mContext, mMyReaderCallback, READER_FLAGS, null);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void disableReaderMode() {
		if (null != nfcAdapter) {
			nfcAdapter.disableReaderMode(mContext);
		}
	}
	
	// 使NFC标签开始读证
	synchronized void Read_iddata_with_tag(Tag tag) {
		JSONObject j_info = new JSONObject();

		try {
			j_info.put("Mode", mMode);
			j_info.put("packageName", mApplicationInfo.packageName);

			String strInfo = j_info.toString();

			mZDTokenClient.tagCmd(mMethod, strInfo, mService, tag);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 设置本地查询服务器地址
	public boolean setQueryServerAddr(String server, String port) {
		JSONObject jsonResult = null;
		int iPort = 0;
		
		if (server == null)
			return false;

		if (server.length() < 6)
			return false;
		
		if (mZDTokenClient.mZDTokenService == null)
			return false;
		
		try {
			jsonResult = new JSONObject();
			// The resolved address is discarded. The call only serves to raise
			// UnknownHostException for a bad host.
			InetAddress.getByName(server);
			if( port != null){
				try{
					iPort = Integer.valueOf(port);
				}catch(NumberFormatException e){
					iPort = 0;
				}
			}
			if (iPort == 0)
				iPort = 5060;
			
			if(iPort <= 0 || iPort > 65535)
				return false;
			
			jsonResult.put("server", server);
			jsonResult.put("port", iPort);
			String cmd = jsonResult.toString();
			String result = mZDTokenClient.command(2, 20, 0, cmd);
			log("Set addr " + cmd + ", " + result);
			
			jsonResult = new JSONObject(result);
			if(jsonResult.has("result"))
				return true;
			
		} catch (UnknownHostException x) {
			x.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	// 设置本地交换服务器地址
	public boolean setExchServerAddr(String server, String port) {
		JSONObject jsonResult = null;
		int iPort = 0;
		
		if (server == null)
			return false;

		if (server.length() < 6)
			return false;
		
		if (mZDTokenClient.mZDTokenService == null)
			return false;

		try {
			jsonResult = new JSONObject();
			InetAddress.getByName(server);
			if( port != null){
				try{
					iPort = Integer.valueOf(port);
				}catch(NumberFormatException e){
					iPort = 0;
				}
			}
			if (iPort == 0)
				iPort = 5060;
			
			if(iPort <= 0 || iPort > 65535)
				return false;
			
			jsonResult.put("server", server);
			jsonResult.put("port", iPort);
			String cmd = jsonResult.toString();

			String result = mZDTokenClient.command(2, 30, 0, cmd);
			log("Set addr " + cmd + ", " + result);
			
			jsonResult = new JSONObject(result);
			if(jsonResult.has("result"))
				return true;
			
		} catch (UnknownHostException x) {
			x.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	// 包装TAG
	@TargetApi(Build.VERSION_CODES.KITKAT)
    public class MyReaderCallback implements NfcAdapter.ReaderCallback{
		public Tag mTag = null;
		
        @Override
        public void onTagDiscovered(Tag tag) {
        	// Holds the most recent tag only; each discovery overwrites it.
        	mTag = tag;
        	mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	// Starts the read from the UI thread on a new thread, so the blocking service
                	// call never runs on the UI thread.
                	WorkThread thread = new WorkThread(tag);
                	thread.start();
                }
            });
        }
    }
	
	// 读证的线程
	class WorkThread extends Thread {

        Tag tag;

        WorkThread(Tag t) {
        	this.tag = t;
        }

        @Override
        public void run() {
        	Read_iddata_with_tag(tag);
        }

    }

	// 注册信息接口
    void registerMsgReceiver() {	
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.quameto.service.IDCARD_MESSAGE");
		// Only senders holding ZDTokenCmd.PERMISSION_IDCARD_MESSAGE can deliver to this receiver.
		mContext.registerReceiver(this.mMsgReceiver, intentfilter, ZDTokenCmd.PERMISSION_IDCARD_MESSAGE, null);
	}

    // 释放信息接口
	void unregisterMsgReceiver() {
		if(mMsgReceiver != null){
			mContext.unregisterReceiver(mMsgReceiver);
			mMsgReceiver = null;
		}
	}
	
	// 接收信息的接口
	MsgReceiver mMsgReceiver = new MsgReceiver();

	class MsgReceiver extends BroadcastReceiver {
		/**
		 * When the Handler is null, every broadcast is dropped. A missing "What" extra reads as 0,
		 * which matches no case and is ignored by default.
		 */
		public void onReceive(Context context, Intent intent) {

			String Action = intent.getAction();
			if (mReportHandler == null)
				return;

			if (Action.equals("com.quameto.service.IDCARD_MESSAGE")) {
				String info;
				Message msg_new;
				int what = intent.getIntExtra("What", 0);
				switch (what) {
				// Progress and error codes pass the "Info" string through as the message object,
				// keeping the same what value.
				case MESSAGE_IDCARD_HANDLE_START:
					info = intent.getStringExtra("Info");
					msg_new = Message.obtain(mReportHandler, MESSAGE_IDCARD_HANDLE_START, info);
					mReportHandler.sendMessage(msg_new);
					break;
				case MESSAGE_IDCARD_READ_TAG_ID:
					info = intent.getStringExtra("Info");
					msg_new = Message.obtain(mReportHandler, MESSAGE_IDCARD_READ_TAG_ID , info);
					mReportHandler.sendMessage(msg_new);
					break;
				case MESSAGE_DN_READ_INFO:
					info = intent.getStringExtra("Info");
					msg_new  = Message.obtain(mReportHandler, MESSAGE_DN_READ_INFO , info);
					mReportHandler.sendMessage(msg_new);
					break;
				case MESSAGE_IDDATA_STEP_EXCH:
					info = intent.getStringExtra("Info");
					msg_new = Message.obtain(mReportHandler, MESSAGE_IDDATA_STEP_EXCH, info);
					mReportHandler.sendMessage(msg_new);
					break;
				case MESSAGE_IDDATA_DN_QUERY:
					// The fixed Information text is replaced two lines later by the "Information"
					// extra. The IDCARD_EXCH_QUERY case below builds the same object and differs
					// only in its what code.
					IDcardData identityCard = new IDcardData();
					identityCard.setInformation("处理结束");
					identityCard.setName(intent.getStringExtra("Name"));
					identityCard.setSex(intent.getStringExtra("Sex"));
					identityCard.setEthnicity(intent.getStringExtra("Ethnicity"));
					identityCard.setBirth(intent.getStringExtra("Birth"));
					identityCard.setAddress(intent.getStringExtra("Address"));
					identityCard.setCardNo(intent.getStringExtra("CardNo"));
					identityCard.setAuthority(intent.getStringExtra("Authority"));
					identityCard.setPeriod(intent.getStringExtra("Period"));
					identityCard.setInformation(intent.getStringExtra("Information"));
					identityCard.setPhoto(intent.getByteArrayExtra("Photo"));
					identityCard.setItem(intent.getStringExtra("Item"));
					identityCard.setItemNum(intent.getIntExtra("ItemNum", 0));

					msg_new = Message.obtain(mReportHandler, MESSAGE_IDDATA_DN_QUERY, identityCard);
					mReportHandler.sendMessage(msg_new);
					break;
				case MESSAGE_IDDATA_EXCH_QUERY:
					identityCard = new IDcardData();
					identityCard.setInformation("处理结束");
					identityCard.setName(intent.getStringExtra("Name"));
					identityCard.setSex(intent.getStringExtra("Sex"));
					identityCard.setEthnicity(intent.getStringExtra("Ethnicity"));
					identityCard.setBirth(intent.getStringExtra("Birth"));
					identityCard.setAddress(intent.getStringExtra("Address"));
					identityCard.setCardNo(intent.getStringExtra("CardNo"));
					identityCard.setAuthority(intent.getStringExtra("Authority"));
					identityCard.setPeriod(intent.getStringExtra("Period"));
					identityCard.setInformation(intent.getStringExtra("Information"));
					identityCard.setPhoto(intent.getByteArrayExtra("Photo"));
					identityCard.setItem(intent.getStringExtra("Item"));
					identityCard.setItemNum(intent.getIntExtra("ItemNum", 0));

					msg_new = Message.obtain(mReportHandler, MESSAGE_IDDATA_EXCH_QUERY, identityCard);
					mReportHandler.sendMessage(msg_new);
					break;
				case MESSAGE_DN_READ_ERROR:
					info = intent.getStringExtra("Info");
					msg_new = Message.obtain(mReportHandler, MESSAGE_DN_READ_ERROR , info);
					mReportHandler.sendMessage(msg_new);
					break;
				case MESSAGE_EXCH_READ_ERROR:
					info = intent.getStringExtra("Info");
					msg_new = Message.obtain(mReportHandler, MESSAGE_EXCH_READ_ERROR , info);
					mReportHandler.sendMessage(msg_new);
					break;
				default:
					break;
				}
			}
		}
	}
	
	private static final String TAG = "NfcReadService";
	/**
	 * Used by the set*ServerAddr methods to log each command and its raw reply.
	 */
	private void log(String s) {
        Log.d(TAG, s);
    }

    private void loge(String s) {
        Log.e(TAG, s);
    }

    private void logv(String s) {
        Log.v(TAG, s);
    }

    private static void slog(String s) {
        Log.d(TAG, s);
    }
    
	private void loge(String s, Throwable e) {
        Log.e(TAG, s);
    }
}
