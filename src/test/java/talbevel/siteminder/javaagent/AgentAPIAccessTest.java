package talbevel.siteminder.javaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** AgentAPI's access decisions after init against the stand-in with stubs/policy.properties. */
class AgentAPIAccessTest
{
	private static final String IP = "127.0.0.1";
	/**
	 * PAGE is a GET under /protected/, which the policy protects for agent1; POST is a second
	 * protected resource whose authorization rule lets alice in and keeps bob out.
	 */
	private static final ResourceContextDef PAGE = new ResourceContextDef("agent1", "www", "/protected/page.html", "GET");
	private static final ResourceContextDef POST = new ResourceContextDef("agent1", "www", "/protected/form", "POST");
	private static StandIn standIn;
	/**
	 * Created when the class loads but only usable after init has run; every test uses this one
	 * instance.
	 */
	private static AgentAPI api = new AgentAPI();

	@BeforeAll
	static void init() throws Exception
	{
		standIn = StandIn.start();
		// initDef gives one server with two sockets and failover off; if this fails, every test in
		// the class fails in setup.
		assertEquals(AgentAPI.SUCCESS, api.init(standIn.initDef("agent1", "secret")));
	}

	@AfterAll
	static void unInit()
	{
		// The agent is uninitialised first, while the server it is connected to is still running,
		// and only then is the server stopped.
		api.unInit();
		standIn.close();
	}

	/**
	 * Each call makes a fresh RealmDef and a round trip to the server; the assertion means any
	 * helper built on it fails at once if PAGE stops being protected.
	 */
	private static RealmDef realm()
	{
		RealmDef realm = new RealmDef();
		assertEquals(AgentAPI.YES, api.isProtected(IP, PAGE, realm));
		return realm;
	}

	/**
	 * The attribute list of the login answer is thrown away; callers get only the filled
	 * SessionDef.
	 */
	private static SessionDef login(String user, String password)
	{
		SessionDef session = new SessionDef();
		assertEquals(AgentAPI.YES, api.login(IP, PAGE, realm(), new UserCredentials(user, password), session, new AttributeList()));
		return session;
	}

	/**
	 * Linear search that returns the first attribute with the id, decoded as UTF-8, or null when
	 * none has it, so a missing attribute shows as a failed comparison rather than an exception.
	 */
	private static String text(AttributeList list, int id)
	{
		for (int i = 0; i < list.getAttributeCount(); i++)
		{
			if (list.getAttributeAt(i).id == id)
				return new String(list.getAttributeAt(i).value, StandardCharsets.UTF_8);
		}
		return null;
	}

	@Test
	void isProtectedFillsTheRealmOfAProtectedResource()
	{
		// Four separate RealmDefs, so each of the four isProtected variants is shown to fill its
		// own realm.
		RealmDef[] realms = { new RealmDef(), new RealmDef(), new RealmDef(), new RealmDef() };
		assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(api.isProtected(IP, PAGE, realms[0]),
				api.isProtectedEx(IP, PAGE, realms[1], "tx"), api.isProtectedDLP(IP, PAGE, realms[2]),
				api.isProtectedDLPEx(IP, PAGE, realms[3], "tx")));
		// Every variant must fill the same five fields: name, oid, domain oid, credential type and
		// form location.
		for (RealmDef realm : realms)
			assertEquals(Arrays.asList("members", "realm-members", "domain-main", AgentAPI.CRED_BASIC, "/login.fcc"),
					Arrays.asList(realm.name, realm.oid, realm.domOid, realm.credentials, realm.formLocation));
		// /index.html is outside /protected/, so both the plain and the DLP check answer NO.
		ResourceContextDef open = new ResourceContextDef("agent1", "www", "/index.html", "GET");
		assertEquals(AgentAPI.NO, api.isProtected(IP, open, new RealmDef()));
		assertEquals(AgentAPI.NO, api.isProtectedDLP(IP, open, new RealmDef()));
		// Each null argument has its own negative code here: a null resource gives -50 and a null
		// realm in the Ex variant gives -51.
		assertEquals(-50, api.isProtected(IP, null, new RealmDef()));
		assertEquals(-51, api.isProtectedEx(IP, PAGE, null, "tx"));
	}

	@Test
	void loginOpensSessionForRightPasswordOnly()
	{
		SessionDef session = new SessionDef();
		AttributeList attributes = new AttributeList();
		assertEquals(AgentAPI.YES, api.login(IP, PAGE, realm(), new UserCredentials("alice", "alicepw"), session, attributes));
		// A fresh login gives a 32-character id and a 64-character spec, with idle and max
		// timeouts of 1800 and 7200.
		assertEquals(32, session.id.length());
		assertEquals(64, session.spec.length());
		assertEquals(Arrays.asList(1800, 7200), Arrays.asList(session.idleTimeout, session.maxTimeout));
		// At login the start and last-access times are the same non-zero value and the server time
		// is not earlier than them.
		assertTrue(session.sessionStartTime > 0 && session.sessionStartTime == session.sessionLastTime
				&& session.currentServerTime >= session.sessionStartTime);
		assertEquals("uid=alice,ou=people", text(attributes, AgentAPI.ATTR_USERDN));
		assertEquals("Welcome, alice", text(attributes, AgentAPI.ATTR_USERMSG));

		// A new SessionDef is passed so the session opened above is not overwritten by the failed
		// attempt.
		assertEquals(AgentAPI.NO, api.loginEx(IP, PAGE, realm(), new UserCredentials("alice", "wrong"), new SessionDef(), attributes, "tx"));
		// the realm asks for a name and password: without them the answer is a challenge
		assertEquals(AgentAPI.CHALLENGE, api.loginAdv(IP, PAGE, realm(), new UserCredentials(), new AttributeList(), new SessionDef(), attributes));
		// Null credentials give -52.
		assertEquals(-52, api.login(IP, PAGE, realm(), null, new SessionDef(), attributes));
	}

	@Test
	void validateAcceptsTheSessionOfLoginUntilLogout()
	{
		SessionDef session = login("bob", "bobpw");
		AttributeList attributes = new AttributeList();
		// None of the four validate variants ends the session, so the same session is accepted by
		// each of them in turn.
		assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(api.validate(IP, PAGE, realm(), null, session, attributes),
				api.validateEx(IP, PAGE, realm(), null, session, attributes, "tx"),
				api.validateServiceToken(IP, PAGE, realm(), null, session, attributes),
				api.validateServiceTokenEx(IP, PAGE, realm(), null, session, attributes, "tx")));
		// After logoutEx the server no longer knows the session, so the same SessionDef is
		// refused.
		assertEquals(AgentAPI.YES, api.logoutEx(IP, session, "tx"));
		assertEquals(AgentAPI.NO, api.validate(IP, PAGE, realm(), null, session, attributes));
	}

	@Test
	void authorizeAllowsTheRuleUsersWithItsResponse()
	{
		SessionDef alice = login("alice", "alicepw"), bob = login("bob", "bobpw");
		AttributeList attributes = new AttributeList();
		// A granted authorization carries the rule's response text in the user message attribute.
		assertEquals(AgentAPI.YES, api.authorize(IP, "tx", POST, realm(), alice, attributes));
		assertEquals("alice may post", text(attributes, AgentAPI.ATTR_USERMSG));
		assertEquals(AgentAPI.NO, api.authorize(IP, "tx", POST, realm(), bob, attributes));
		assertEquals(AgentAPI.YES, api.authorizeDLP(IP, "tx", POST, realm(), alice, attributes));
		assertEquals(AgentAPI.NO, api.authorizeDLPEx(IP, "tx", POST, realm(), bob, attributes, new StringBuffer(), new StringBuffer(), true));
		// The buffers start non-empty; the check below that both are empty afterwards shows
		// authorizeEx clears them rather than appending.
		StringBuffer unresolved = new StringBuffer("a"), resolved = new StringBuffer("b");
		// bob is refused POST but allowed the GET on PAGE, and that answer carries his DN.
		assertEquals(AgentAPI.YES, api.authorizeEx(IP, "tx", PAGE, realm(), bob, attributes, unresolved, resolved, true));
		assertEquals("uid=bob,ou=people", text(attributes, AgentAPI.ATTR_USERDN));
		assertEquals("", unresolved.toString() + resolved);
		// A null resolved buffer gives FAILURE instead of a decision.
		assertEquals(AgentAPI.FAILURE, api.authorizeEx(IP, "tx", PAGE, realm(), bob, attributes, unresolved, null, true));
	}

	@Test
	void logoutClosesTheSessionOnce()
	{
		SessionDef session = login("alice", "alicepw");
		assertEquals(AgentAPI.YES, api.logout(IP, session));
		// A second logout of the same session answers NO, and a null session gives -53.
		assertEquals(AgentAPI.NO, api.logout(IP, session));
		assertEquals(-53, api.logout(IP, null));
	}

	@Test
	void auditAnswersYesForAnOpenSession()
	{
		SessionDef session = login("bob", "bobpw");
		assertEquals(AgentAPI.YES, api.audit(IP, "tx", PAGE, realm(), session));
		// The result of logout is ignored; only the audit answer after it is checked.
		api.logout(IP, session);
		assertEquals(AgentAPI.NO, api.audit(IP, "tx", PAGE, realm(), session));
	}

	@Test
	void verifyCredentialsGivesTheReason()
	{
		// One AuthReasonDef is reused, so the second call must overwrite the reason set by the
		// first.
		AuthReasonDef reason = new AuthReasonDef();
		assertEquals(AgentAPI.YES, api.verifyCredentials(IP, PAGE, realm(), new UserCredentials("bob", "bobpw"), new AttributeList(), reason));
		assertEquals(1, reason.reason);	// the stand-in's "accepted"
		assertEquals(AgentAPI.NO, api.verifyCredentials(IP, PAGE, realm(), new UserCredentials("bob", "alicepw"), new AttributeList(), reason));
		assertEquals(2, reason.reason);	// its "wrong name or password"
		// A null reason object gives -59 even for the right password.
		assertEquals(-59, api.verifyCredentials(IP, PAGE, realm(), new UserCredentials("bob", "bobpw"), new AttributeList(), null));
	}

	@Test
	void getBootstrapAnswersThePolicyValueOfEachType()
	{
		// Properties.getProperty returns null for a missing key, so a type with no bootstrap entry
		// in the policy must also answer null.
		for (AgentAPI.eStoreBootstrapInfoType type : AgentAPI.eStoreBootstrapInfoType.values())
			assertEquals(standIn.server.policy().getProperty("bootstrap." + type.name()), api.getBootstrap(IP, type));
		assertEquals("COMPAT", api.getBootstrap(IP, AgentAPI.eStoreBootstrapInfoType.Sm_FipsInfo));
		assertNull(api.getBootstrap(IP, AgentAPI.eStoreBootstrapInfoType.Sm_None));
		// An AgentAPI that was never initialised answers null even for a type the server has.
		assertNull(new AgentAPI().getBootstrap(IP, AgentAPI.eStoreBootstrapInfoType.Sm_FipsInfo));
	}
}
