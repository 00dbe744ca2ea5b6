/*
 * Calls the HTTP service client against a ServiceServer and checks parsed bodies, error messages
 * and cookie state. Before each test the server starts, its host is stored as the service host,
 * USER's username and password are stored, the client's cookies are cleared and the chat link is
 * marked connected; after each test the server stops. Most tests first register and verify USER
 * with the code read from the last SMS the server recorded. The client is one shared instance, so
 * clearing its cookies is what keeps a session from one test out of the next.
 */
package com.zalrebex.zangi.core.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.ChatEventType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.apache.http.params.HttpConnectionParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import standin.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {

	/**
	 * Used both as the login name and as the number the server sends the code to.
	 */
	private static final String USER = "37491000001";

	private ServiceServer server;
	private final ZangiServiceClient client = ZangiServiceClient.getInstance();

	@Before
	public void startServer() throws Exception {
		server = new ServiceServer();
		ConfigurationService settings = AppComponents.getInstance().getConfigurationService();
		settings.putString(AppConstants.serviceHostKey, server.getHost(), true);
		settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", USER, true);
		settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "secret", true);
		client.clearCookies();
		ZangiWrapper.setConnected(true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Registers USER with the code that the server sent by SMS. */
	private void registerAndVerify() {
		assertTrue(client.register(USER, "secret", "4.3.0").isOk());
		assertTrue(client.setVerify(USER, "secret", lastCode(), false).isOk());
	}

	private String lastCode() {
		// Each recorded SMS is a pair of recipient and text; the code is the last four characters
		// of the newest text.
		String text = server.getSentSms().get(server.getSentSms().size() - 1)[1];
		return text.substring(text.length() - 4);
	}

	@Test
	public void registrationIsVerifiedWithTheIssuedCodeOnly() {
		ServiceResult<?> login = client.register(USER, "secret", "4.3.0");
		assertTrue(login.isOk());
		assertEquals(USER, server.getSentSms().get(0)[0]);
		String code = lastCode();
		// Picks a code that differs from the issued one, whatever that one is.
		String wrong = code.equals("0000") ? "1111" : "0000";
		assertFalse(client.setVerify(USER, "secret", wrong, false).isOk());
		// A failed verification leaves the user unregistered; only the correct code flips the
		// answer to true.
		assertFalse(client.isUserRegistered(USER, false).getBody());
		assertTrue(client.setVerify(USER, "secret", code, false).isOk());
		assertTrue(client.isUserRegistered(USER, false).getBody());
		assertFalse(client.isUserRegistered("37491000002", false).getBody());
		// The local number "091000002" with country code "374" comes back as "37491000002", the
		// leading zero dropped; "12" is rejected.
		assertEquals("37491000002", client.checkNumber("091000002", "374", false).getBody());
		assertFalse(client.checkNumber("12", "374", false).isOk());
	}

	@Test
	public void sessionIsRenewedWhenTheServiceSaysNotLoggedIn() throws Exception {
		registerAndVerify();
		// Without cookies the first balance call is refused with the server's message; later calls
		// are polled for up to five seconds until the client has logged in again.
		client.clearCookies();
		ServiceResult<?> refused = client.getUserBalance(false);
		assertEquals("User is not logged in", refused.getMessage());
		for (int i = 0; i < 50 && !client.getUserBalance(false).isOk(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Double.valueOf(0), client.getUserBalance(false).getBody().getBalance());
		assertEquals("USD", client.getUserBalance(false).getBody().getCurrencyCode());

		// The session id taken from the cookie store is fed back through setCookie as JSON holding
		// a Set-Cookie style value, and the restored cookie must be accepted by the server.
		String sid = client.httpClient.getCookieStore().getCookies().get(0).getValue();
		client.clearCookies();
		client.setCookie("{\"cookie\":\"SID=" + sid + "; Path=/; HttpOnly\"}");
		assertTrue(client.getUserBalance(false).isOk());
		client.clearCookies();
		// With Max-Age 3600 the cookie must still be valid ten minutes (600000 ms) from now.
		client.setCookie("{\"cookie\":\"SID=" + sid + "; Max-Age=3600; Path=/\"}");
		assertFalse(client.httpClient.getCookieStore().getCookies().get(0).isExpired(new java.util.Date(System.currentTimeMillis() + 600000)));
	}

	@Test
	public void contactsAreImportedDiffedAndBlocked() throws Exception {
		registerAndVerify();
		// Only one of the two imported contacts comes back: "Me", whose number is USER's,
		// registered above; Ann's number was never registered.
		ZangiContactsSet imported = client.importContacts(Arrays.asList(contact(1L, "Me", USER), contact(2L, "Ann", "37491000009"))).getBody();
		assertEquals(1, imported.getContacts().size());
		assertEquals("Me", imported.getContacts().get(0).getName());
		Thread.sleep(5);
		client.addContacts(Collections.singletonList(contact(3L, "Bob", "37477000003")));
		// Deletes an id that was never imported or added.
		client.deleteContacts(Collections.singletonList(9L), false);
		// The client's socket timeout is expected to be 20000 ms.
		assertEquals(20000, HttpConnectionParams.getSoTimeout(client.httpClient.getParams()));
		// The diff since the import's lastsync value holds only the contact added after it.
		ZangiContactsSet diff = client.getContactsDiff(imported.getLastsync(), false).getBody();
		assertEquals(1, diff.getContacts().size());
		assertEquals("Bob", diff.getContacts().get(0).getName());
		// Each call returns the whole blocked list after the change: blocking 111 and 222 gives
		// both, then unblocking 111 leaves 222.
		assertEquals(Arrays.asList("111", "222"), client.setContactsBlocked(Arrays.asList("111", "222"), "block", false).getBody());
		assertEquals(Arrays.asList("222"), client.setContactsBlocked(Arrays.asList("111"), "unblock", false).getBody());
	}

	@Test
	public void ratesAreFoundByPrefixAndCountry() throws Exception {
		// A number under 37491 is priced 0.15, one under 37410 matches only the shorter prefix
		// "374", and a US number is priced 0.012.
		assertEquals(Double.valueOf(0.15), client.getRatesByPhone("37491123456", false).getBody().getPrice());
		assertEquals("374", client.getRatesByPhone("37410123456", false).getBody().getPrefix());
		assertEquals(Double.valueOf(0.012), client.getRatesByPhone("12125550100", false).getBody().getPrice());
		assertEquals(3, client.getCountryPrices("AM", USER, false).getBody().getRates().size());
		assertEquals(2, client.getCountryPrices("US", USER, false).getBody().getRates().size());
		// A number with no matching prefix gives a failed result.
		assertFalse(client.getRatesByPhone("999", false).isOk());
	}

	@Test
	public void stickersSmsPushRoamingAndProfile() throws Exception {
		registerAndVerify();
		assertEquals(2, client.getStickerPackageByLanguage("en", "US", "35", false).getBody().getPackages().size());
		// Package "2" holds two sticker files, and it is also the only package in the user's list.
		StickerListItem cats = client.getStickerPackageItems("2", "en", false, "35").getBody();
		assertEquals(Arrays.asList("cat_hi.png", "cat_sleep.png"), cats.getStickers());
		assertEquals(Arrays.asList(2), client.getMyStickers(false).getBody());

		assertEquals("OK", client.sendSms("37455000000", "hello", false).getBody());
		// The server records the text of the SMS sent through the client.
		assertEquals("hello", server.getSentSms().get(server.getSentSms().size() - 1)[1]);

		assertTrue(client.registerPushNotification("device-1", "1.0", "35").isOk());
		assertTrue(client.unregisterPushNotification("device-1", false).isOk());
		// A second unregister of the same device fails, since the first one removed it.
		assertFalse(client.unregisterPushNotification("device-1", false).isOk());

		ZangiRoamingNumber roaming = new ZangiRoamingNumber();
		roaming.setCountry("RU");
		roaming.setNumber("79001234567");
		// After editing, the roaming list holds the RU number; deleting RU empties it.
		assertTrue(client.editRoamingNumber(roaming, false).isOk());
		assertEquals("79001234567", client.getRoamingList(false).getBody().iterator().next().getNumber());
		assertTrue(client.deleteRoamingNumber("RU", false).isOk());
		assertTrue(client.getRoamingList(false).getBody().isEmpty());

		assertTrue(client.editProfile("Ann", "Lee", "", false).getBody());
		assertEquals("Lee", client.getProfile(USER, false).getBody().getLastName());
	}

	@Test
	public void translationAndAutoTranslateOfIncomingText() throws Exception {
		// The server marks a translation with the target language, so "hola" into DE reads "[DE]
		// hola".
		assertEquals("[DE] hola", client.translateWithLanguages("hola", "ES", "DE").getResult().getItems().get(0).getTranslations().get(0).getText());
		// Auto-translate is kept only for a chat that has a row, so the conversation is created
		// first; fetching the messaging service sets it up to handle the event delivered next.
		AppComponents.getInstance().getChatStorage().getConversation("111@msg.chat.example", false);
		AppComponents.getInstance().getChatStorage().setAutoTranslate("111@msg.chat.example", true);
		ZangiEngine.getInstance().getMessagingService();
		ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE, null,
				"{\"msgId\":\"t1\",\"from\":\"111@msg.chat.example\",\"baseType\":\"SINGLE_CHAT\",\"msgType\":0,\"msg\":\"hola\"}");
		for (int i = 0; i < 50 && AppComponents.getInstance().getChatStorage().findMessageById("t1") == null; i++) {
			Thread.sleep(100);
		}
		// The incoming text is stored already translated into EN.
		assertEquals("[EN] hola", AppComponents.getInstance().getChatStorage().findMessageById("t1").getMsg());
	}

	@Test
	public void proxiedCallGoesThroughTheChatServerAndNeedsItsConnection() throws Exception {
		registerAndVerify();
		assertTrue(client.setUserJoin(true).getBody());
		ZangiWrapper.setConnected(false);
		// When the chat link is down the call gives null instead of a result.
		assertNull(client.setUserJoin(true));
	}

	private static ZangiContact contact(Long id, String name, String number) {
		// The same string serves as both fields of the number.
		ZangiContact contact = new ZangiContact(id, name);
		contact.getNumbers().add(new ZangiNumber(number, number));
		return contact;
	}
}
