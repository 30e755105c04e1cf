/*
 * Binds the token service with an explicit intent and calls it through raw Binder transactions
 * whose Parcels are packed by hand. The ServiceConnection stores or clears mZDTokenService and
 * tells the Listener. command and tagCmd return at once while that field is null. The calls must
 * come in this order: setListener, then bindTokenService, then commands after onBindConnect.
 */
package com.quameto.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.Tag;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

// 令牌服务的客户端: 绑定令牌服务, 以 Binder 调用它的两个接口
public class ZDTokenClient implements ZDTokenCmd {

	public interface Listener {
		void onBindConnect();
		void onBindDisconnect();
	}

	// 未绑定时为 null
	public IBinder mZDTokenService = null;

	private Context mContext;
	private Listener mListener = null;

	/**
	 * Both callbacks use mListener without a null check, so setListener must be called before the
	 * service connects.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mZDTokenService = service;
			mListener.onBindConnect();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mZDTokenService = null;
			mListener.onBindDisconnect();
		}
	};

	public ZDTokenClient(Context context) {
		mContext = context;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void bindTokenService() {
		Intent intent = new Intent(ACTION_ZDTOKEN_SERVICE);
		intent.setPackage(PACKAGE_ZDTOKEN_SERVICE);
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	public void unbindTokenService() {
		mContext.unbindService(mConnection);
		// Cleared by hand because an unbind never triggers onServiceDisconnected; after this,
		// command returns "" and tagCmd does nothing.
		mZDTokenService = null;
	}

	// 未绑定或调用失败时返回空串, 它不是 JSON
	public String command(int cmd, int arg1, int arg2, String json) {
		if (mZDTokenService == null)
			return "";

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The write order is the wire format: the service must read cmd, arg1, arg2 and json
			// back in this order. Flags 0 make transact block until reply is filled.
			data.writeInt(cmd);
			data.writeInt(arg1);
			data.writeInt(arg2);
			data.writeString(json);
			mZDTokenService.transact(TRANSACTION_COMMAND, data, reply, 0);
			String result = reply.readString();
			return result == null ? "" : result;
		} catch (RemoteException e) {
			Log.e("ZDTokenClient", "command " + cmd, e);
			return "";
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public void tagCmd(int method, String info, String service, Tag tag) {
		if (mZDTokenService == null)
			return;

		Parcel data = Parcel.obtain();
		try {
			data.writeInt(method);
			data.writeString(info);
			data.writeString(service);
			tag.writeToParcel(data, 0);
			// No reply parcel is passed, so nothing comes back and this method gives the caller no
			// outcome.
			mZDTokenService.transact(TRANSACTION_TAG_CMD, data, null, 0);
		} catch (RemoteException e) {
			Log.e("ZDTokenClient", "tagCmd", e);
		} finally {
			data.recycle();
		}
	}
}
