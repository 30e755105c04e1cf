/*
 * Wires NfcReadService into a host Activity, which builds it with a main-looper Handler and
 * forwards its lifecycle calls. readCards sets up the token package, the bound binder and an
 * enabled adapter before the Activity exists, because the reader binds in onCreate and checks NFC
 * in onResume. Tags are then presented once per method, and the Handler prints every message.
 */
package com.quameto.idcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quameto.service.ZDTokenCmd;
import com.quameto.service.ZDTokenServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * An example of the library in use, not a test: ExampleActivity is the host app's Activity, and
 * readCards() plays the rest of the host under Robolectric. Run it with
 * mvn -B test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	public static class ExampleActivity extends Activity {
		NfcReadService mReader;
		int mMessages = 0;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Messages are told apart by obj type: a Bundle is the server list from the bind, an
			// IDcardData is a card, and anything else is an info string.
			mReader = new NfcReadService(this, new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Counted before printing so present() can wait for a given number.
					mMessages++;
					if (msg.obj instanceof Bundle) {
						Bundle servers = (Bundle) msg.obj;
						System.out.println(msg.what + ": exchange server " + servers.getString("Exch-Server")
								+ ", query server " + servers.getString("Query-Server"));
					} else if (msg.obj instanceof IDcardData) {
						IDcardData card = (IDcardData) msg.obj;
						System.out.println(msg.what + ": " + card.getName() + ", " + card.getSex() + ", "
								+ card.getEthnicity() + ", " + card.getBirth() + ", " + card.getAddress() + ", "
								+ card.getCardNo() + ", " + card.getAuthority() + ", " + card.getPeriod() + ", "
								+ card.getInformation() + ", photo of " + card.getPhoto().length + " bytes, "
								+ card.getItem() + ", " + card.getItemNum() + " items");
					} else {
						System.out.println(msg.what + ": " + msg.obj);
					}
				}
			}, "example");
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Called after super.onResume, and below before super.onPause, so foreground dispatch
			// is on only while the Activity is resumed, as NfcAdapter requires.
			mReader.onResume();
		}

		@Override
		protected void onPause() {
			mReader.onPause();
			super.onPause();
		}

		@Override
		protected void onDestroy() {
			// Unbinds the token service and stops its broadcasts reaching this Handler, as the
			// destroy test checks.
			mReader.onDestroy();
			super.onDestroy();
		}
	}

	@Test
	public void readCards() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo token = new PackageInfo(); // the token service app, which holds the broadcast permission
		token.packageName = ZDTokenCmd.PACKAGE_ZDTOKEN_SERVICE;
		token.requestedPermissions = new String[] { ZDTokenCmd.PERMISSION_IDCARD_MESSAGE };
		token.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		shadowOf(app.getPackageManager()).installPackage(token);
		ZDTokenServiceStub tokenService = new ZDTokenServiceStub(app.createPackageContext(token.packageName, 0));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.quameto.service", "ZDTokenService"), tokenService);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
		// Enabled before setup(), so the first onResume goes straight to reading without opening
		// NFC settings.
		shadowOf(nfc).setEnabled(true);

		// setup() runs onCreate through onResume, so the reader is bound and reading; idle then
		// delivers the server list.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		// The boolean result is ignored; the print shows localhost:5070 only if the update took
		// effect.
		activity.mReader.setQueryServerAddr("localhost", "5070");
		System.out.println("query server: " + activity.mReader.readQueryServerAddr() + ":"
				+ activity.mReader.readQueryServerPort());

		Bundle card = new Bundle();
		for (String field : new String[] { "Name", "Sex", "Ethnicity", "Birth", "Address", "CardNo", "Authority",
				"Period", "Information", "Item" })
			card.putString(field, "<" + field + ">");
		card.putByteArray("Photo", new byte[1024]);
		card.putInt("ItemNum", 1);
		// The key 12AB is the uppercase hex of the id {0x12, 0xAB} presented below.
		tokenService.putCard("12AB", card);

		// getMethod() is read when the array is built, before setMethod(1), so the second pass
		// restores the starting method.
		for (int method : new int[] { 1, activity.mReader.getMethod() }) {
			activity.mReader.setMethod(method);
			System.out.println("method " + method + ", the card's tag:");
			// Expects 4 messages for a known card (what 1, 2, then 3 and 5 or 4 and 6) and 3 for
			// an unknown tag (1, 2, then 10 or 11).
			present(nfc, activity, 4, new byte[] { 0x12, (byte) 0xAB });
			System.out.println("method " + method + ", a tag with no card:");
			present(nfc, activity, 3, new byte[] { 0x34 });
		}
		controller.pause().destroy();
	}

	// 放上一个标签, 等到 Activity 收到它的 count 条消息
	private void present(NfcAdapter nfc, ExampleActivity activity, int count, byte[] id) throws Exception {
		// The target is taken before the tag is sent. After about 5 seconds without reaching it,
		// the method returns anyway with whatever was printed.
		int until = activity.mMessages + count;
		shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(id, new int[] { TagTechnology.NFC_B },
				new Bundle[] { new Bundle() }, 0L));
		for (int i = 0; i < 500 && activity.mMessages < until; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
