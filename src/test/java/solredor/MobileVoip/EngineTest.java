/*
 * Drives the engine's interface to the app with real local sockets and checks the results. Most
 * tests first call launchLoggedOn, then call methods on the shared engine singleton. Connection
 * tests use a fixed connection id per test and a loopback peer that the test owns. They check that
 * bytes arrive, that the engine's events show up in the event log through Device.waitForEvent, and
 * that a cancel closes the socket. Storage tests write through the engine and read back through
 * the app's configuration control. Network tests send connectivity broadcasts and watch call
 * blocking and the reported connection type. The static block builds a keystore once, before any
 * test runs, and installs it as the JVM's default trust store.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import solredor.JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

public class EngineTest extends AppTestBase {
	/**
	 * Held once for the whole class, so every test talks to the same engine object.
	 */
	private static final CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.getInstance();
	/**
	 * PLAIN and KEY are the two key arguments the storage calls receive; the tests compare what
	 * each one stores and reads back.
	 */
	private static final byte[] PLAIN = new byte[0];
	private static final byte[] KEY = "engine-key".getBytes(StandardCharsets.UTF_8);

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Loops because one InputStream.read may return fewer bytes than asked, for example 3 and then
	 * 2 for length 5. It stops early at end of stream, so a short reply shows up as a shorter
	 * string that fails the assertion instead of blocking; the peer's socket timeout limits the
	 * wait.
	 */
	private static String read(InputStream in, int length) throws Exception {
		byte[] buffer = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(buffer, read, length - read);
			if (n < 0) break;
			read += n;
		}
		return new String(buffer, 0, read, StandardCharsets.UTF_8);
	}

	@Test
	public void tcpConnectionConnectsSendsReceivesAndCloses() throws Exception {
		launchLoggedOn();
		// Port 0 lets the system pick a free port, and binding to loopback keeps the test off the
		// network.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Limits accept() to 5 s, so an engine that never connects fails the test instead of
			// hanging it.
			server.setSoTimeout(5000);
			// Id 5 names this connection in the later send and cancel calls.
			assertTrue(engine.ConnectionsStartTcpConnection(5, "127.0.0.1", server.getLocalPort()));
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(5000);
				// The send starts only after the engine has logged the connection as connected.
				assertTrue(Device.waitForEvent("IAsyncTcpConnectionConnected"));
				engine.ConnectionsSendData(5, bytes("hello"), 5);
				assertEquals("hello", read(peer.getInputStream(), 5));
				// What the peer sends is handed to the engine
				peer.getOutputStream().write(bytes("world"));
				engine.ConnectionsCancelConnection(5);
				// -1 means end of stream: the cancel closed the engine's side, and the 5 s timeout
				// fails the read if it did not.
				assertEquals(-1, peer.getInputStream().read());
			}
		}
	}

	@Test
	public void cancelDuringABlockedWriteStillSendsTheDataAndCloses() throws Exception {
		launchLoggedOn();
		try (ServerSocket server = new ServerSocket()) {
			// Set before bind so the small window applies to accepted sockets, which inherit it.
			// This keeps the 16 MiB write from fitting into kernel buffers, so the write has to
			// block.
			server.setReceiveBufferSize(4096);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
			server.setSoTimeout(5000);
			assertTrue(engine.ConnectionsStartTcpConnection(7, "127.0.0.1", server.getLocalPort()));
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(5000);
				assertTrue(Device.waitForEvent("IAsyncTcpConnectionConnected"));
				// 16 << 20 is 16,777,216 bytes.
				byte[] large = new byte[16 << 20];
				engine.ConnectionsSendData(7, large, large.length);
				// The write has begun and waits for the peer, which reads only after the cancel
				while (peer.getInputStream().available() == 0) Thread.sleep(10);
				// The cancel comes while the write is still blocked, so this checks that it does
				// not drop the unsent rest.
				engine.ConnectionsCancelConnection(7);
				long total = 0;
				// Counts every byte until end of stream, so the total equals the buffer length
				// only if the whole payload came through before the close.
				for (int n; (n = peer.getInputStream().read(large)) >= 0; ) total += n;
				assertEquals(large.length, total);
			}
		}
	}

	@Test
	public void refusedConnectionsReportTheirError() throws Exception {
		launchLoggedOn();
		int closedPort;
		// The port is bound and released at once, so nothing listens on it when the TCP and SSL
		// attempts run.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = server.getLocalPort();
		}
		// The return value is ignored here; only the error event matters.
		engine.ConnectionsStartTcpConnection(8, "127.0.0.1", closedPort);
		assertTrue(Device.waitForEvent("IAsyncTcpConnectionError"));
		engine.ConnectionsStartSslConnection(9, "127.0.0.1", closedPort, "service");
		assertTrue(Device.waitForEvent("IAsyncSslConnectionError"));
		// The .invalid name is reserved and never resolves, so this UDP attempt fails in the name
		// lookup.
		engine.ConnectionsStartUdpConnection(14, "no-such-host.invalid", closedPort);
		assertTrue(Device.waitForEvent("IAsyncUdpConnectionError"));
	}

	private static final String STORE_PASSWORD = "changeit";
	/**
	 * The process id in the name keeps JVMs that run at the same time from sharing one keystore
	 * file.
	 */
	private static final File TLS_STORE = new File(System.getProperty("java.io.tmpdir"), "mobilevoip-tls-" + ProcessHandle.current().pid() + ".p12");

	static {
		// A certificate for sip.example that the device trusts, as it trusts a service's authority
		try {
			// Uses keytool from the running JDK. The SAN entry is there because TLS host name
			// checks read the subject alternative names, and the store is valid for two days.
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sip",
					"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=sip.example", "-ext", "SAN=dns:sip.example", "-validity", "2",
					"-storetype", "PKCS12", "-keystore", TLS_STORE.getPath(), "-storepass", STORE_PASSWORD).inheritIO().start();
			// A nonzero exit throws from class initialization, so every test in the class fails.
			if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		TLS_STORE.deleteOnExit();
		// The default trust store is read when the default SSL context is first built, so these
		// properties have to be set before any TLS connection.
		System.setProperty("javax.net.ssl.trustStore", TLS_STORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
	}

	/**
	 * Serves the same generated certificate as its key, so the server presents the sip.example
	 * identity.
	 */
	private static SSLServerSocket tlsServer() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(TLS_STORE)) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the platform defaults.
		context.init(keyManagers.getKeyManagers(), null, null);
		// Backlog 2 covers the test's two connection attempts.
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 2, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		return server;
	}

	@Test
	public void sslConnectsOnlyWhenTheCertificateNamesTheService() throws Exception {
		launchLoggedOn();
		try (SSLServerSocket server = tlsServer()) {
			// A trusted certificate for another name is refused
			engine.ConnectionsStartSslConnection(12, "127.0.0.1", server.getLocalPort(), "other.example");
			try (SSLSocket peer = (SSLSocket) server.accept()) {
				peer.setSoTimeout(5000);
				// The client aborts the handshake over the name mismatch, so the server-side
				// handshake or read throws IOException. A read that returns instead reaches
				// fail().
				try {
					peer.startHandshake();
					peer.getInputStream().read();
					fail("the client accepted a certificate for sip.example as other.example");
				} catch (IOException expected) {
				}
			}
			assertTrue(Device.waitForEvent("IAsyncSslConnectionError"));

			// The same server and certificate, now with the matching service name, must connect.
			engine.ConnectionsStartSslConnection(13, "127.0.0.1", server.getLocalPort(), "sip.example");
			try (SSLSocket peer = (SSLSocket) server.accept()) {
				peer.setSoTimeout(5000);
				peer.startHandshake();
				assertTrue(Device.waitForEvent("IAsyncSslConnectionConnected"));
				engine.ConnectionsSendData(13, bytes("hello"), 5);
				assertEquals("hello", read(peer.getInputStream(), 5));
				engine.ConnectionsCancelConnection(13);
			}
		}
	}

	@Test
	public void udpConnectionSends() throws Exception {
		launchLoggedOn();
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			peer.setSoTimeout(5000);
			assertTrue(engine.ConnectionsStartUdpConnection(6, "127.0.0.1", peer.getLocalPort()));
			assertTrue(Device.waitForEvent("IAsyncUdpConnectionConnected"));
			engine.ConnectionsSendData(6, bytes("ping"), 4);
			// A 16-byte buffer fits the 4-byte datagram; receive waits at most the 5 s timeout.
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			peer.receive(packet);
			assertEquals("ping", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			engine.ConnectionsCancelConnection(6);
		}
	}

	@Test
	public void dnsQueryResolvesOrReportsTheError() {
		launchLoggedOn();
		// localhost resolves without the network, and the reserved .invalid name never resolves,
		// so each event is certain.
		assertTrue(engine.ConnectionsDnsQuery(10, "localhost"));
		assertTrue(Device.waitForEvent("IDnsSucces"));
		assertTrue(engine.ConnectionsDnsQuery(11, "no-such-host.invalid"));
		assertTrue(Device.waitForEvent("IDnsError"));
	}

	/**
	 * Reads through the app's configuration control rather than the engine and returns null when
	 * the get reports no value.
	 */
	private static String setting(byte[] key, String name) {
		IConfigurationStorage.CSetting setting = new IConfigurationStorage.CSetting();
		setting.sKey = name;
		return Device.app().mConfigurationControl.IConfigurationStorageSettingGet(key, setting) ? setting.sValue : null;
	}

	@Test
	public void settingsPlainAndEncrypted() {
		launchLoggedOn();
		engine.ConfigurationStorageSettingSet(PLAIN, "codec", "g711");
		engine.ConfigurationStorageSettingSet(KEY, "token", "s3cret");
		assertTrue(engine.ConfigurationStorageSettingGet(PLAIN, "codec"));
		assertTrue(engine.ConfigurationStorageSettingGet(KEY, "token"));
		// The engine's get returns whether the name exists, so an unknown name gives false.
		assertFalse(engine.ConfigurationStorageSettingGet(PLAIN, "missing"));
		assertEquals("g711", setting(PLAIN, "codec"));
		assertEquals("s3cret", setting(KEY, "token"));
		// Stored encrypted: read without the key it is not the plain value
		assertNotEquals("s3cret", setting(PLAIN, "token"));
	}

	@Test
	public void userAccountUniqueNumberAndApplicationInfo() {
		launchLoggedOn();
		assertTrue(engine.ConfigurationStorageStoreUserAccount(KEY, "bob", "pw"));
		IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
		assertTrue(Device.app().mConfigurationControl.IConfigurationStorageGetUserAccount(KEY, account));
		assertEquals("bob", account.sUserName);
		assertEquals("pw", account.sPassword);
		assertTrue(engine.ConfigurationStorageGetUserAccount(KEY));

		String unique = engine.UserAccountGetDeviceIdentifier();
		assertFalse(unique.isEmpty());
		// The result is not checked here; the control built below must read the same number back
		// as the device identifier.
		engine.ConfigurationStorageGetUniqueNr();
		// A control made anew, as after a restart, keeps the number
		AppConfigurationControl again = new AppConfigurationControl(Device.app(), IConfigurationStorage.ApplicationType.SolredorDialer, IConfigurationStorage.Platform.platformAndroid, "Android MobileVoip");
		IConfigurationStorage.CUniqueNr number = new IConfigurationStorage.CUniqueNr();
		assertTrue(again.IConfigurationStorageGetUniqueNr(number));
		assertEquals(unique, number.sNumber);

		engine.ConfigurationStorageGetApplicationInfo();
		IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
		// Major 1 and minor 2 come from the package's version name, the same version the settings
		// screen shows as v.1.2.
		Device.app().mConfigurationControl.IConfigurationStorageGetApplicationInfo(info);
		assertEquals(IConfigurationStorage.ApplicationType.SolredorDialer, info.eApplicationType);
		assertEquals(IConfigurationStorage.Platform.platformAndroid, info.ePlatform);
		assertEquals(1, info.iMajor);
		assertEquals(2, info.iMinor);
	}

	@Test
	public void applicationInfoTakesMajorAndMinorFromAnyVersionName() {
		launchLoggedOn();
		// Changing this package info changes the version name that the package manager reports to
		// the app.
		PackageInfo packageInfo = shadowOf(Device.app().getPackageManager()).getInternalMutablePackageInfo(Device.app().getPackageName());
		IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
		packageInfo.versionName = "2.5.13";
		// The engine call comes before each read so that the info reflects the version name just
		// set.
		engine.ConfigurationStorageGetApplicationInfo();
		Device.app().mConfigurationControl.IConfigurationStorageGetApplicationInfo(info);
		// "2.5.13" gives major 2 and minor 5; the third part is ignored.
		assertEquals("2.5", info.iMajor + "." + info.iMinor);
		packageInfo.versionName = "3.1beta";
		engine.ConfigurationStorageGetApplicationInfo();
		Device.app().mConfigurationControl.IConfigurationStorageGetApplicationInfo(info);
		// "3.1beta" gives major 3 and minor 0, so a minor part that is not a plain number counts
		// as 0.
		assertEquals("3.0", info.iMajor + "." + info.iMinor);
	}

	@Test
	public void proxyAndWellKnownAddressesAreLoadedBackInOrder() {
		launchLoggedOn();
		// Parallel arrays of address, service name and port, with the count as the last argument.
		engine.ConfigurationStorageStoreProxyIpAddressArray(PLAIN, new String[] { "127.0.0.1", "127.0.0.2" }, new String[] { "sipa", "sipb" }, new int[] { 5060, 5061 }, 2);
		assertTrue(engine.ConfigurationStorageLoadProxyIpAddressArray(PLAIN));
		List<IConfigurationStorage.CProxyAddress> proxies = new ArrayList<IConfigurationStorage.CProxyAddress>();
		Device.app().mConfigurationControl.IConfigurationStorageLoadProxyIpAddressArray(PLAIN, proxies);
		assertEquals(2, proxies.size());
		assertEquals("127.0.0.1 sipa 5060", proxies.get(0).sIpAddress + " " + proxies.get(0).sSslServiceName + " " + proxies.get(0).iPortNr);
		assertEquals("127.0.0.2 sipb 5061", proxies.get(1).sIpAddress + " " + proxies.get(1).sSslServiceName + " " + proxies.get(1).iPortNr);

		engine.ConfigurationStorageStoreWellKnownIpAddressArray(KEY, "relay", new String[] { "127.0.0.3", "127.0.0.4" }, new int[] { 443, 80 }, 2);
		// A second name is stored so that loading "relay" shows that only entries stored under
		// that name come back.
		engine.ConfigurationStorageStoreWellKnownIpAddressArray(KEY, "other", new String[] { "127.0.0.5" }, new int[] { 8080 }, 1);
		assertTrue(engine.ConfigurationStorageLoadWellKnownIpAddressArray(KEY, "relay"));
		List<IConfigurationStorage.CWellKnownAddress> relays = new ArrayList<IConfigurationStorage.CWellKnownAddress>();
		Device.app().mConfigurationControl.IConfigurationStorageLoadWellKnownIpAddressArray(KEY, "relay", relays);
		assertEquals(2, relays.size());
		// Object arrays autobox the ports to Integer, so both the addresses and the ports compare
		// with equals.
		assertArrayEquals(new Object[] { "127.0.0.3", 443, "127.0.0.4", 80 },
				new Object[] { relays.get(0).sIpAddress, relays.get(0).iPortNr, relays.get(1).sIpAddress, relays.get(1).iPortNr });
	}

	@Test
	public void aShorterAddressArrayReplacesTheLongerOne() {
		launchLoggedOn();
		engine.ConfigurationStorageStoreProxyIpAddressArray(PLAIN, new String[] { "127.0.0.1", "127.0.0.2", "127.0.0.3" }, new String[] { "a", "b", "c" }, new int[] { 1, 2, 3 }, 3);
		// The second store has fewer entries; the asserts check that no third entry is left over
		// from the first store.
		engine.ConfigurationStorageStoreProxyIpAddressArray(PLAIN, new String[] { "127.0.0.4", "127.0.0.5" }, new String[] { "d", "e" }, new int[] { 4, 5 }, 2);
		List<IConfigurationStorage.CProxyAddress> proxies = new ArrayList<IConfigurationStorage.CProxyAddress>();
		Device.app().mConfigurationControl.IConfigurationStorageLoadProxyIpAddressArray(PLAIN, proxies);
		assertEquals(2, proxies.size());
		assertEquals("127.0.0.5", proxies.get(1).sIpAddress);

		engine.ConfigurationStorageStoreWellKnownIpAddressArray(KEY, "relay", new String[] { "127.0.0.6", "127.0.0.7" }, new int[] { 6, 7 }, 2);
		engine.ConfigurationStorageStoreWellKnownIpAddressArray(KEY, "relay", new String[] { "127.0.0.8" }, new int[] { 8 }, 1);
		List<IConfigurationStorage.CWellKnownAddress> relays = new ArrayList<IConfigurationStorage.CWellKnownAddress>();
		Device.app().mConfigurationControl.IConfigurationStorageLoadWellKnownIpAddressArray(KEY, "relay", relays);
		assertEquals(1, relays.size());
		assertEquals("127.0.0.8", relays.get(0).sIpAddress);
	}

	/**
	 * A null network sends the no-connectivity extra instead of network info. Idling the main
	 * looper delivers the broadcast to the app's receivers before the method returns.
	 */
	private static void networkChanges(NetworkInfo network) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (network == null) intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		else intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network);
		Device.app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A connected, available NetworkInfo of the given type with subtype 0.
	 */
	private static NetworkInfo network(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	@Test
	public void changeToWifiReconnectsAndBlocksCallsUntilLoggedOnAgain() {
		launchLoggedOn();
		assertEquals(2, engine.UserAccountGetConnectionType()); // mobile
		networkChanges(network(ConnectivityManager.TYPE_WIFI));
		// Calls are blocked as soon as the broadcast is handled, before the reconnect finishes.
		assertTrue(Device.app().mCallControl.ShouldCallBeBlocked());
		assertTrue(Device.waitForEvent("ReconnectRequest issued"));
		// Up to 25 settles, each about 200 ms, give the logon roughly 5 s to end the blocking.
		for (int i = 0; i < 25 && Device.app().mCallControl.ShouldCallBeBlocked(); i++)
			Device.settle();
		assertFalse(Device.app().mCallControl.ShouldCallBeBlocked());
		// After the Wi-Fi change the engine reports 1.
		assertEquals(1, engine.UserAccountGetConnectionType());

		// Wi-Fi again while logged on: a fast reconnect
		networkChanges(network(ConnectivityManager.TYPE_WIFI));
		assertTrue(Device.waitForEvent("FastReconnect issued"));
	}

	@Test
	public void lossOfConnectivityIsReportedAsNoInternet() {
		launchLoggedOn();
		networkChanges(null);
		// With no connectivity the engine reports 3.
		assertEquals(3, engine.UserAccountGetConnectionType());
		// A logon now fails for want of internet, and the logon screen says so
		Activity logon = Device.start(new Intent(Device.app(), LogonActivity.class));
		Device.type(logon, R.id.LogonEditTextUsername, "carol");
		Device.type(logon, R.id.LogonEditTextPassword, "pw3");
		Device.click(logon, R.id.LogonButtonSignin);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Log on failure", shadowOf(dialog).getTitle().toString());
		assertEquals("No internet connection.", shadowOf(dialog).getMessage().toString());
		assertTrue(Device.app().mCallControl.ShouldCallBeBlocked());
	}

	@Test
	public void contactListIsHandedToTheEngine() {
		// The contact is added before launch so that it exists when the engine asks for the list.
		Device.addContact(1, "Ann", "0611111111", false);
		launchLoggedOn();
		engine.UserAccountGetContactList();
		// Either form of the event passes; when the async one is absent, the sync wait starts only
		// after the first wait has used its full 5 s.
		assertTrue(Device.waitForEvent("SetContactList (Async)") || Device.waitForEvent("SetContactList (Sync)"));
	}

	@Test
	public void disconnectedUserIsLoggedOffEverywhere() {
		MobileVoipActivity tabs = launchLoggedOn();
		engine.UserAccountUserLogonResult(0, 1); // Disconnected
		Device.settle();
		assertEquals("[ History (disabled)] [ Contacts (disabled)] [ Call (disabled)] [*Settings] [ My info] ", Device.screen(tabs).split("\n")[1]);
		assertTrue(Device.app().mCallControl.ShouldCallBeBlocked());
		assertEquals("", Device.app().mUserControl.GetUserBalanceInformation());
		// The disconnect also asks for the logon screen, which follow() starts.
		assertTrue(Device.follow() instanceof LogonActivity);
	}

	@Test
	public void loggedOnFailedReachesTheLogonScreen() {
		Device.launch();
		Activity logon = Device.follow();
		// Unlike a disconnect, this result leaves the logon screen open.
		engine.UserAccountUserLogonResult(0, 6); // LoggedOnFailed
		Device.settle();
		assertFalse(logon.isFinishing());
		assertTrue(Device.app().mCallControl.ShouldCallBeBlocked());
	}

	@Test
	public void balanceReachesSettingsAndNumpad() {
		MobileVoipActivity tabs = launchLoggedOn();
		// Captured before the switch to Settings, so the check below shows that the numpad is
		// updated while it is not the current tab.
		Activity numpad = tabs.getCurrentActivity();
		Activity settings = Device.tab(tabs, 3);
		engine.UserAccountUserBalanceInformationString(12.5f, "USD");
		Device.settle();
		// 12.5 in USD is shown as "$ 12.50".
		assertEquals("$ 12.50", Device.text(settings, R.id.TextViewSettingsBalance));
		assertEquals("$ 12.50", Device.text(numpad, R.id.balanceinfo));
		engine.UserAccountBalanceInformationString("7 credits");
		Device.settle();
		// A free-text balance replaces the formatted amount as it is.
		assertEquals("7 credits", Device.text(settings, R.id.TextViewSettingsBalance));
	}

	@Test
	public void saldoIsFormattedWithTheCurrencySign() {
		// The lowercase "eur" still gets the euro sign. Amounts always have two decimals, and CHF,
		// which has no sign here, is shown by its code.
		assertEquals("\u20ac 3.10", engine.LocalizationFormatSaldo(3.1f, "eur"));
		assertEquals("\u00a3 0.05", engine.LocalizationFormatSaldo(0.05f, "GBP"));
		assertEquals("CHF 1234.00", engine.LocalizationFormatSaldo(1234f, "CHF"));
	}
}
