/*
 * Wraps a Facebook SDK Session for native code, which holds the facebook_ handle. Each request
 * method returns at once to say whether it started anything. Its outcome arrives later through the
 * native success and failure callbacks that carry the handle. The constructor restores a session
 * from saved state or from the token cache. Permission requests are tracked by
 * waitingForPermissions_ and requestedPermission_ until the status callback call() settles them.
 * The hosting activity must forward onActivityResult and onSaveInstanceState so the session can
 * finish logins and survive recreation.
 */
package nz.co.dalvara.rw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

public class AndroidFacebook implements Session.StatusCallback {
  private Activity activity_;
  private UiLifecycleHelper uiLifecycleHelper_;
  private Session session_;
  private boolean waitingForPermissions_;
  private String requestedPermission_;
  private long facebook_;

  public AndroidFacebook(Activity activity, Bundle savedInstanceState) {
    activity_ = activity;
    uiLifecycleHelper_ = new UiLifecycleHelper(activity_, this);
    // The saved bundle is tried first, and the token cache only when nothing was restored.
    // openActiveSessionFromCache takes no callback, so this object is attached with addCallback
    // afterwards.
    session_ = Session.restoreSession(activity_, null, this, savedInstanceState);
    if (session_ == null) {
      session_ = Session.openActiveSessionFromCache(activity_);
      if (session_ != null) {
        session_.addCallback(this);
      }
    }
    waitingForPermissions_ = false;
    facebook_ = create();
  }

  public long facebook() {
    return facebook_;
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      destroy(facebook_);
    } finally {
      facebook_ = 0;
      super.finalize();
    }
  }

  @Override
  public void call(Session session, SessionState state, Exception exception) {
    // Only a token update ends a pending permission wait as an answer. The request counts as
    // granted only if the session's permission list now contains the permission that was asked
    // for.
    if (waitingForPermissions_ && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
      waitingForPermissions_ = false;
      if (session.getPermissions().contains(requestedPermission_)) {
        permissionSucceeded(facebook_);
      } else {
        permissionFailed(facebook_);
      }
    } else if (waitingForPermissions_ && exception != null) {
      waitingForPermissions_ = false;
      permissionFailed(facebook_);
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (session_ != null) {
      session_.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onSaveInstanceState(Bundle outState) {
    Session.saveSession(session_, outState);
  }

  public boolean login() {
    if (session_ == null || !session_.isOpened()) {
      // Passing true lets the SDK show login UI. The return value reflects the session state at
      // this moment, which may still be opening.
      session_ = Session.openActiveSession(activity_, true, this);
    }
    return loggedIn();
  }

  public boolean logout() {
    if (session_ != null) {
      session_.closeAndClearTokenInformation();
      session_ = null;
    }
    // Returns true whenever no open session remains, including when none existed.
    return !loggedIn();
  }

  public boolean loggedIn() {
    return session_ != null && session_.isOpened();
  }

  public boolean fetchUser() {
    if (session_ != null) {
      // The request is built and started on the UI thread. Returning true only means it was
      // scheduled, and the result comes back through fetchUserSucceeded or fetchUserFailed.
      activity_.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Request request = Request.newMeRequest(session_, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
              if (user != null) {
                fetchUserSucceeded(facebook_, user.getId(), user.getName());
              } else {
                fetchUserFailed(facebook_);
              }
            }
          });
          request.executeAsync();
        }
      });
      return true;
    }
    return false;
  }

  public boolean fetchFriends() {
    if (session_ != null) {
      activity_.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Request request = Request.newMyFriendsRequest(session_, new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> friends, Response response) {
              if (response.getError() == null) {
                // The native side gets the friend count first, then one addFriend per friend, then
                // fetchFriendsSucceeded to close the list. For 3 friends that is one startFriends,
                // three addFriend calls and one success call.
                startFriends(facebook_, friends.size());
                for (GraphUser friend : friends) {
                  addFriend(facebook_, friend.getId(), friend.getName());
                }
                fetchFriendsSucceeded(facebook_);
              } else {
                fetchFriendsFailed(facebook_);
              }
            }
          });
          request.executeAsync();
        }
      });
      return true;
    }
    return false;
  }

  public boolean permission(String permission) {
    // Returns false while another request is pending, so at most one permission request is
    // outstanding. A permission the session already holds is reported as succeeded right away, on
    // the calling thread.
    if (session_ != null && !waitingForPermissions_) {
      List<String> currentPermissions = session_.getPermissions();
      if (currentPermissions.contains(permission)) {
        permissionSucceeded(facebook_);
      } else {
        List<String> permissions = Arrays.asList(permission);
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity_, permissions);
        // The permission is requested as a publish permission. The wait flags are set so that
        // call() can match the token update to this request.
        session_.requestNewPublishPermissions(newPermissionsRequest);
        requestedPermission_ = permission;
        waitingForPermissions_ = true;
      }
      return true;
    }
    return false;
  }

  public boolean post(final String message) {
    if (session_ != null) {
      activity_.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Bundle params = new Bundle();
          params.putString("message", message);
          Request.Callback callback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
              FacebookRequestError error = response.getError();
              if (error == null) {
                postSucceeded(facebook_);
              } else {
                Log.e("Red Wizard", "Posting to Facebook failed - " + error.getErrorMessage());
                postFailed(facebook_);
              }
            }
          };
          // Posts the message parameter to the user's feed with an HTTP POST. The result is
          // reported through postSucceeded or postFailed.
          Request request = new Request(session_, "me/feed", params, HttpMethod.POST, callback);
          RequestAsyncTask requestTask = new RequestAsyncTask(request);
          requestTask.execute();
        }
      });
      return true;
    }
    return false;
  }

  // Natives
  private native long create();
  private native void destroy(long facebook);

  private native void permissionFailed(long facebook);
  private native void permissionSucceeded(long facebook);

  private native void fetchUserSucceeded(long facebook, String id, String name);
  private native void fetchUserFailed(long facebook);

  private native void startFriends(long facebook, int numFriends);
  private native void addFriend(long facebook, String id, String name);

  private native void fetchFriendsFailed(long facebook);
  private native void fetchFriendsSucceeded(long facebook);

  private native void postFailed(long facebook);
  private native void postSucceeded(long facebook);
}
