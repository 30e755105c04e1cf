package com.quameto.service;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the token service app, another program that is not rebuilt here. It keeps the
 * query server (arg 20) and the exchange server (arg 30) for real, and answers a tag with the card
 * that was put into it for that tag's id, broadcast as IDCARD_MESSAGE intents.
 */
public class ZDTokenServiceStub extends Binder implements ZDTokenCmd {

	private final Context mContext;
	private final Map<Integer, JSONObject> mServers = new HashMap<>();
	private final Map<String, Bundle> mCards = new HashMap<>();

	public ZDTokenServiceStub(Context context) {
		mContext = context;
		mServers.put(20, server("127.0.0.1", 5060));
		mServers.put(30, server("127.0.0.1", 9018));
	}

	// 放入一张证: idHex 为标签号的十六进制 (大写), card 为 MsgReceiver 读取的各字段
	public void putCard(String idHex, Bundle card) {
		mCards.put(idHex, card);
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		if (code == TRANSACTION_COMMAND) {
			reply.writeString(command(data.readInt(), data.readInt(), data.readInt(), data.readString()));
		} else if (code == TRANSACTION_TAG_CMD) {
			tagCmd(data.readInt(), data.readString(), data.readString(), Tag.CREATOR.createFromParcel(data));
		} else {
			return false;
		}
		return true;
	}

	private String command(int cmd, int arg1, int arg2, String json) {
		JSONObject answer = new JSONObject();
		try {
			if (cmd == 1 && mServers.containsKey(arg1)) {
				answer.put("result", mServers.get(arg1));
			} else if (cmd == 2 && mServers.containsKey(arg1)) {
				JSONObject given = new JSONObject(json);
				mServers.put(arg1, server(given.getString("server"), given.getInt("port")));
				answer.put("result", mServers.get(arg1));
			}
		} catch (JSONException e) {
			// 读不懂的请求: 不带 result 回答
		}
		return answer.toString();
	}

	private static JSONObject server(String server, int port) {
		return new JSONObject(Map.of("server", server, "port", port));
	}

	private void tagCmd(int method, String info, String service, Tag tag) {
		broadcast(new Intent().putExtra("What", 1)
				.putExtra("Info", "method " + method + ", " + info + ", service " + service));
		StringBuilder id = new StringBuilder();
		for (byte b : tag.getId())
			id.append(String.format("%02X", b));
		broadcast(new Intent().putExtra("What", 2).putExtra("Info", id.toString()));

		Bundle card = mCards.get(id.toString());
		if (card == null) {
			broadcast(new Intent().putExtra("What", method == 1 ? 10 : 11)
					.putExtra("Info", "no card for tag " + id));
			return;
		}
		broadcast(new Intent().putExtra("What", method == 1 ? 3 : 4)
				.putExtra("Info", "card " + card.getString("CardNo")));
		broadcast(new Intent().putExtras(card).putExtra("What", method == 1 ? 5 : 6));
	}

	private void broadcast(Intent intent) {
		mContext.sendBroadcast(intent.setAction("com.quameto.service.IDCARD_MESSAGE"));
	}
}
