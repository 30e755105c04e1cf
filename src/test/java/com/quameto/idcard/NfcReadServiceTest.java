/*
 * Runs NfcReadService under Robolectric, with a ZDTokenServiceStub as the bound service and every
 * handler Message recorded for assertions. The service's reports arrive as IDCARD_MESSAGE
 * broadcasts from the token package, so each step must idle the main looper before messages
 * appear. Tag reads also cross a worker thread, so readTag polls. setUp installs the token package
 * with the broadcast permission and makes unbind silent; the destroy and broadcast tests depend on
 * both.
 */
package com.quameto.idcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quameto.service.ZDTokenCmd;
import com.quameto.service.ZDTokenServiceStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NfcReadServiceTest {

	private final List<Message> messages = new ArrayList<>();
	private Application app;
	private Context tokenApp;
	private ZDTokenServiceStub stub;
	private Activity activity;
	private Handler handler;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PackageInfo token = new PackageInfo(); // 令牌服务应用, 持有发送读证广播的权限
		token.packageName = ZDTokenCmd.PACKAGE_ZDTOKEN_SERVICE;
		// Granted here, so broadcasts sent through tokenApp carry the permission; the same
		// broadcast sent through app is ignored, as eachBroadcastWhatBecomesItsHandlerMessage
		// shows.
		token.requestedPermissions = new String[] { ZDTokenCmd.PERMISSION_IDCARD_MESSAGE };
		token.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		shadowOf(app.getPackageManager()).installPackage(token);
		tokenApp = app.createPackageContext(token.packageName, 0);
		stub = new ZDTokenServiceStub(tokenApp);
		// bindService is now answered with stub as the binder, so its onTransact serves the
		// service's calls.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.quameto.service", "ZDTokenService"), stub);
		// With no disconnect callback on unbind, the failures checked after onDestroy come from
		// the service's own unbind handling.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles msg once handleMessage returns, which would
				// clear what and obj.
				messages.add(Message.obtain(msg));
			}
		};
	}

	private NfcAdapter nfc() {
		// Without this feature flag getDefaultAdapter returns null, the case that
		// withoutAnNfcAdapterResumeAndPauseDoNothing covers by never calling nfc().
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		return NfcAdapter.getDefaultAdapter(app);
	}

	private NfcReadService start() {
		NfcReadService service = new NfcReadService(activity, handler, "test");
		// The constructor binds; idling lets the connection complete and delivers the single
		// MESSAGE_SERVICE_INIT message.
		idle();
		return service;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// NFC 开着, 已恢复, 令牌服务有标签 0A0B 的证
	private NfcReadService startReading(NfcAdapter adapter) {
		// Enabled first, so onResume does not open the NFC settings screen.
		shadowOf(adapter).setEnabled(true);
		NfcReadService service = start();
		service.onResume();
		// The card can be added after start because the stub looks it up only when a tag arrives.
		stub.putCard("0A0B", card());
		return service;
	}

	// 标签交给工作线程后, 等到 handler 收到 count 条消息
	private List<Integer> readTag(NfcAdapter adapter, byte[] id, int count) throws InterruptedException {
		messages.clear();
		// Sends a mock NFC-B tag with one empty extras Bundle for its one technology. The stub
		// turns the id into uppercase hex, so {0x0A, 0x0B} becomes 0A0B.
		shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(id, new int[] { TagTechnology.NFC_B },
				new Bundle[] { new Bundle() }, 0L));
		// Runs up to 500 rounds of 10 ms, about 5 seconds, and stops early once count messages are
		// in. If fewer arrive, the list is short and the caller's assertion shows what came.
		for (int i = 0; i < 500 && messages.size() < count; i++) {
			Thread.sleep(10);
			idle();
		}
		List<Integer> whats = new ArrayList<>();
		for (Message msg : messages)
			whats.add(msg.what);
		return whats;
	}

	private Bundle card() {
		Bundle card = new Bundle();
		card.putString("Name", "Zhang San");
		card.putString("CardNo", "110101199001011234");
		card.putByteArray("Photo", new byte[] { 1, 2, 3 });
		card.putInt("ItemNum", 2);
		return card;
	}

	@Test
	public void startBindsTheTokenServiceAndReportsItsServers() {
		start();

		assertEquals(1, messages.size());
		assertEquals(IDCardErrorCode.MESSAGE_SERVICE_INIT, messages.get(0).what);
		Bundle servers = (Bundle) messages.get(0).obj;
		// Exchange comes from the stub's entry 30 and query from entry 20, each given as
		// address:port.
		assertEquals("127.0.0.1:9018", servers.getString("Exch-Server"));
		assertEquals("127.0.0.1:5060", servers.getString("Query-Server"));
	}

	@Test
	public void resumeAndPauseTurnForegroundDispatchAndReaderModeOnAndOff() {
		NfcAdapter adapter = nfc();
		NfcReadService service = start();

		service.onResume();
		// The adapter starts disabled, so the first onResume opens NFC settings but still turns on
		// foreground dispatch for NfcB and reader mode.
		assertEquals("android.settings.NFC_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(activity, shadowOf(adapter).getEnabledActivity());
		assertArrayEquals(new String[][] { { NfcB.class.getName() } }, shadowOf(adapter).getTechLists());
		assertTrue(shadowOf(adapter).isInReaderMode());

		service.onPause();
		assertEquals(activity, shadowOf(adapter).getDisabledActivity());
		assertFalse(shadowOf(adapter).isInReaderMode());

		shadowOf(adapter).setEnabled(true);
		service.onResume();
		// getNextStartedActivity consumes what it returns, so null means the second, enabled
		// onResume started nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withoutAnNfcAdapterResumeAndPauseDoNothing() {
		NfcReadService service = start();

		service.onResume();
		service.onPause();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aTagIsReadByTheTokenServiceAndItsCardReachesTheHandler() throws Exception {
		NfcAdapter adapter = nfc();
		startReading(adapter);

		// The default method is not 1, so the stub answers with 4 and 6. The second message
		// carries the tag id and the fourth the card. A tag with no card stops after 2, with 11.
		assertEquals(List.of(1, 2, 4, 6), readTag(adapter, new byte[] { 0x0A, 0x0B }, 4));
		assertEquals("0A0B", messages.get(1).obj);
		assertEquals("Zhang San", ((IDcardData) messages.get(3).obj).getName());

		assertEquals(List.of(1, 2, 11), readTag(adapter, new byte[] { 0x0C }, 3));
		assertEquals("no card for tag 0C", messages.get(2).obj);
	}

	@Test
	public void theChosenMethodIsWhatTheTokenServiceGets() throws Exception {
		NfcAdapter adapter = nfc();
		NfcReadService service = startReading(adapter);

		service.setMethod(1);
		assertEquals(1, service.getMethod());
		// Method 1 switches the stub's answers to 3 and 5. The first message echoes what tagCmd
		// received: Mode 0 with the app package as JSON, and the constructor's "test".
		assertEquals(List.of(1, 2, 3, 5), readTag(adapter, new byte[] { 0x0A, 0x0B }, 4));
		assertEquals("method 1, {\"Mode\":0,\"packageName\":\"" + app.getPackageName() + "\"}, service test",
				messages.get(0).obj);
	}

	@Test
	public void serverAddressesAreReadFromTheServiceAndNotWithoutIt() throws Exception {
		NfcReadService service = start();

		assertEquals("127.0.0.1", service.readQueryServerAddr());
		assertEquals(5060, service.readQueryServerPort());
		assertEquals("127.0.0.1", service.readExchServerAddr());
		assertEquals(9018, service.readExchServerPort());

		service.onDestroy();
		assertThrows(Exception.class, service::readQueryServerAddr);
		assertThrows(Exception.class, service::readQueryServerPort);
		assertThrows(Exception.class, service::readExchServerAddr);
		assertThrows(Exception.class, service::readExchServerPort);
	}

	@Test
	public void serverAddressesAreSetInTheService() throws Exception {
		NfcReadService service = start();

		assertTrue(service.setQueryServerAddr("localhost", "7000"));
		// A port that is not a number is still accepted; the exchange port then reads 5060 instead
		// of the earlier 9018.
		assertTrue(service.setExchServerAddr("127.0.0.2", "x"));
		assertEquals("localhost", service.readQueryServerAddr());
		assertEquals(7000, service.readQueryServerPort());
		assertEquals("127.0.0.2", service.readExchServerAddr());
		assertEquals(5060, service.readExchServerPort());
	}

	@Test
	public void badServerAddressesAreRefused() {
		NfcReadService service = start();

		assertFalse(service.setQueryServerAddr(null, "7000"));
		assertFalse(service.setExchServerAddr("abc", "7000"));
		// .invalid is a reserved top-level domain that never resolves. The call is refused along
		// with null, "abc" and port 70000, which is above 65535.
		assertFalse(service.setQueryServerAddr("no-such-host.invalid", "7000"));
		assertFalse(service.setExchServerAddr("localhost", "70000"));
		service.onDestroy();
		assertFalse(service.setQueryServerAddr("localhost", "7000"));
	}

	@Test
	public void destroyStopsTheMessagesAndADroppedServiceIsBoundAgain() throws Exception {
		NfcReadService service = start();
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);

		messages.clear();
		// Calling the callback by hand acts as a crash of the token service. The service binds
		// again, shown by a fresh MESSAGE_SERVICE_INIT and working reads.
		connection.onServiceDisconnected(null);
		idle();
		assertEquals(IDCardErrorCode.MESSAGE_SERVICE_INIT, messages.get(0).what);
		assertEquals(5060, service.readQueryServerPort());

		service.onDestroy();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
		messages.clear();
		// Sent from the permitted package, so only an unregistered receiver explains the silence.
		tokenApp.sendBroadcast(new Intent("com.quameto.service.IDCARD_MESSAGE").putExtra("What", 1));
		idle();
		assertTrue(messages.isEmpty());
	}

	@Test
	public void eachBroadcastWhatBecomesItsHandlerMessage() {
		start();
		messages.clear();
		// 不持有权限的应用发来的读证广播不算数
		app.sendBroadcast(new Intent("com.quameto.service.IDCARD_MESSAGE").putExtra("What", 5).putExtras(card()));
		idle();
		assertTrue(messages.isEmpty());
		// What 7 is sent but yields no message, so the expected list leaves it out. 5 and 6 yield
		// IDcardData built from the extras; the rest yield the Info string.
		for (int what : new int[] { 1, 2, 3, 4, 5, 6, 7, 10, 11 }) {
			Intent intent = new Intent("com.quameto.service.IDCARD_MESSAGE").putExtra("What", what)
					.putExtra("Info", "info " + what).putExtras(card());
			for (String field : new String[] { "Sex", "Ethnicity", "Birth", "Address", "Authority", "Period",
					"Information", "Item" })
				intent.putExtra(field, field + " " + what);
			tokenApp.sendBroadcast(intent);
		}
		idle();

		int[] whats = { 1, 2, 3, 4, 5, 6, 10, 11 };
		assertEquals(whats.length, messages.size());
		for (int i = 0; i < whats.length; i++) {
			Message msg = messages.get(i);
			assertEquals(whats[i], msg.what);
			if (!(msg.obj instanceof IDcardData)) {
				assertEquals("info " + whats[i], msg.obj);
				continue;
			}
			IDcardData data = (IDcardData) msg.obj;
			String n = " " + whats[i];
			assertEquals(List.of("Zhang San", "Sex" + n, "Ethnicity" + n, "Birth" + n, "Address" + n,
					"110101199001011234", "Authority" + n, "Period" + n, "Information" + n, "Item" + n),
					List.of(data.getName(), data.getSex(), data.getEthnicity(), data.getBirth(), data.getAddress(),
							data.getCardNo(), data.getAuthority(), data.getPeriod(), data.getInformation(),
							data.getItem()));
			assertArrayEquals(new byte[] { 1, 2, 3 }, data.getPhoto());
			assertEquals(2, data.getItemNum());
		}
	}
}
