/*
 * Tests the game's Facebook wrapper through the real SDK, whose HTTPS requests GraphApi answers
 * from memory. A token can be put in the SDK's shared-preferences cache before launch, so the
 * activity starts signed in. Login and reauthorization results are fed back through
 * onActivityResult or through the session's own finishing method. Each test reads what the wrapper
 * reported to the engine through Engine.calls on the wrapper's handle.
 */
package nz.co.dalvara.rw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import graph.GraphApi;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
  /**
   * One server for the whole class, set up once: user 1 is friends with users 2 and 3.
   */
  private static final GraphApi graph = new GraphApi();

  static {
    // The JDK lets the stream handler factory be set only once per JVM, which is why this runs in
    // a static block. https goes to the graph server, and null leaves every other protocol to the
    // JDK's own handler.
    URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? graph : null);
    graph.addUser("1", "Ann");
    graph.addUser("2", "Bob");
    graph.addUser("3", "Cy");
    graph.addFriends("1", "2");
    graph.addFriends("1", "3");
  }

  private ActivityController<RwActivity> controller;
  private AndroidFacebook facebook;

  @Before
  public void runRequestsInPlace() {
    // The SDK keeps the first application it saw; each test has a new one.
    ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
    // Runs each AsyncTask's background work on the calling thread, so the SDK's requests have
    // reached the server when the call returns; anything posted back still waits for the main
    // looper, which Engine.lines idles.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  // Launches the game, with the token in the SDK's cache when there is one.
  private void launch(String token, String... permissions) {
    // Null leaves the cache empty, so the game launches signed out.
    if (token != null) {
      Bundle cached = new Bundle();
      TokenCachingStrategy.putToken(cached, token);
      // An hour ahead, so the cached token is still valid when the session opens.
      TokenCachingStrategy.putExpirationDate(cached, new Date(System.currentTimeMillis() + 3600000));
      TokenCachingStrategy.putLastRefreshDate(cached, new Date());
      TokenCachingStrategy.putSource(cached, AccessTokenSource.WEB_VIEW);
      // With no permissions passed, the token grants none; for example, launch("token.nobody")
      // caches a token that GraphApi never issued.
      TokenCachingStrategy.putPermissions(cached, Arrays.asList(permissions));
      new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(cached);
    }
    controller = Robolectric.buildActivity(RwActivity.class).setup();
    facebook = ReflectionHelpers.getField(controller.get(), "facebook");
  }

  private ShadowActivity.IntentForResult startedLogin() {
    // getNextStartedActivityForResult takes the start off Robolectric's queue, so each call sees
    // the next login the wrapper started.
    ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
    assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
    return started;
  }

  @Test
  public void loginOpensTheSdksLoginAndItsResultReachesTheSession() {
    // While signed out, each request is refused at once; login also returns false, but it starts
    // the SDK's login activity.
    launch(null);
    assertFalse(facebook.loggedIn());
    assertFalse(facebook.fetchUser());
    assertFalse(facebook.fetchFriends());
    assertFalse(facebook.post("Hi"));
    assertFalse(facebook.login());
    ShadowActivity.IntentForResult started = startedLogin();
    // Answering that login with a cancel and no data fails the open, which leaves the active
    // session closed.
    controller.get().onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
    assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
  }

  @Test
  public void signedInUserFetchesThemselvesAndFriendsAndPosts() {
    launch(graph.issueToken("1"), "public_profile");
    assertTrue(facebook.loggedIn());
    assertTrue(facebook.fetchUser());
    assertTrue(facebook.fetchFriends());
    assertTrue(facebook.post("Level 3 done"));
    // User 1 has two friends, so startFriends carries 2, followed by one addFriend per friend with
    // its id and name; Engine.calls drops the class prefix and the handle from each line.
    assertEquals(Arrays.asList("fetchUserSucceeded 1 Ann", "startFriends 2", "addFriend 2 Bob", "addFriend 3 Cy",
        "fetchFriendsSucceeded", "postSucceeded"), Engine.calls("AndroidFacebook", facebook.facebook()));
    // The post reached the server: user 1's feed holds its message.
    assertEquals(Arrays.asList("Level 3 done"), graph.feed("1"));
  }

  @Test
  public void unknownTokenFailsEveryRequest() {
    // GraphApi knows no such token, so each request gets the OAuth error with HTTP 400, and the
    // wrapper reports one failure per call.
    launch("token.nobody");
    facebook.fetchUser();
    facebook.fetchFriends();
    facebook.post("Hi");
    assertEquals(Arrays.asList("fetchUserFailed", "fetchFriendsFailed", "postFailed"),
        Engine.calls("AndroidFacebook", facebook.facebook()));
  }

  @Test
  public void logoutClearsTheSession() {
    launch(graph.issueToken("2"));
    assertTrue(facebook.logout());
    assertFalse(facebook.loggedIn());
    assertFalse(facebook.fetchUser());
  }

  @Test
  public void permissionIsGrantedAtOnceOrAskedForAndAnsweredEitherWay() {
    launch(graph.issueToken("1"), "public_profile");
    // Already granted, so this is answered true and reported as permissionSucceeded at once.
    assertTrue(facebook.permission("public_profile"));
    // Not granted, so this returns true and starts a reauthorizing login.
    assertTrue(facebook.permission("publish_actions"));
    ShadowActivity.IntentForResult started = startedLogin();
    // While that login is pending, a second ask returns false and reports nothing, which is why
    // five asks give only four reports below.
    assertFalse(facebook.permission("publish_actions"));
    controller.get().onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(facebook.permission("publish_actions"));
    reauthorized("public_profile");
    assertTrue(facebook.permission("publish_actions"));
    reauthorized("public_profile", "publish_actions");
    // Trace: public_profile succeeds at once; the cancelled login fails; the login granting only
    // public_profile fails; the login granting both succeeds.
    assertEquals(Arrays.asList("permissionSucceeded", "permissionFailed", "permissionFailed", "permissionSucceeded"),
        Engine.calls("AndroidFacebook", facebook.facebook()));
  }

  // The SDK's login finishes the request with a token holding what the user granted.
  private void reauthorized(String... granted) {
    // Takes the login start off the queue, then finishes the pending request as the login activity
    // would. It uses the session's own token and expiry but only the granted permissions, and a
    // null exception marks success.
    startedLogin();
    Session session = Session.getActiveSession();
    AccessToken token = AccessToken.createFromExistingAccessToken(session.getAccessToken(),
        session.getExpirationDate(), new Date(), AccessTokenSource.WEB_VIEW, Arrays.asList(granted));
    ReflectionHelpers.callInstanceMethod(session, "finishAuthOrReauth",
        ClassParameter.from(AccessToken.class, token), ClassParameter.from(Exception.class, null));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void savedSessionOutlivesTheActivity() {
    launch(graph.issueToken("3"));
    Bundle saved = new Bundle();
    // The session is saved into the bundle. Clearing the token cache afterwards leaves that bundle
    // as the only place the recreated activity can find the session.
    controller.saveInstanceState(saved);
    new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).clear();
    RwActivity recreated = Robolectric.buildActivity(RwActivity.class).setup(saved).get();
    assertTrue(((AndroidFacebook) ReflectionHelpers.getField(recreated, "facebook")).loggedIn());
  }
}
