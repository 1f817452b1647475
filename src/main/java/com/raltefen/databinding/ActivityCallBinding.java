/*
 * Holds typed references to the call screen layout: a FrameLayout root and twenty-eight named
 * children, which are buttons, image buttons, text views, LinearLayout panels, one GridLayout and
 * two WebRTC SurfaceViewRenderers. Both inflate overloads build R.layout.activity_call and pass
 * the root to bind. bind looks up every id in a fixed order and either returns a binding with all
 * fields set or throws. The constructor is private, bind is its only caller, and the fields are
 * final, so a binding keeps the views it was bound to and none of them is null.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

import org.webrtc.SurfaceViewRenderer;

public final class ActivityCallBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which returns it as a FrameLayout and not a plain
   * View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button acceptCallBtn;

  @NonNull
  public final TextView brandText;

  @NonNull
  public final TextView callStatusText;

  @NonNull
  public final LinearLayout callSwitchPanel;

  @NonNull
  public final TextView callTimerText;

  @NonNull
  public final TextView callTitleText;

  @NonNull
  public final LinearLayout callWaitingPanel;

  @NonNull
  public final LinearLayout controlsPanel;

  @NonNull
  public final Button declineCallBtn;

  @NonNull
  public final Button declineWaitingBtn;

  @NonNull
  public final TextView demoBanner;

  @NonNull
  public final ImageButton endCallBtn;

  @NonNull
  public final ImageButton flipCameraBtn;

  @NonNull
  public final GridLayout groupGrid;

  @NonNull
  public final Button holdAnswerBtn;

  @NonNull
  public final Button holdResumeBtn;

  @NonNull
  public final LinearLayout incomingPanel;

  /**
   * These two fields are org.webrtc renderers. The binding only stores them; it does not
   * initialise them, attach video to them or release them.
   */
  @NonNull
  public final SurfaceViewRenderer localVideoView;

  @NonNull
  public final TextView networkText;

  @NonNull
  public final SurfaceViewRenderer remoteVideoView;

  @NonNull
  public final TextView routeText;

  @NonNull
  public final Button switchCallsBtn;

  @NonNull
  public final TextView telecomText;

  @NonNull
  public final ImageButton toggleMicBtn;

  @NonNull
  public final ImageButton toggleSpeakerBtn;

  @NonNull
  public final ImageButton toggleVideoBtn;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView waitingCallerText;

  /**
   * Stores the views without checks because bind has already rejected any null before calling it.
   */
  private ActivityCallBinding(@NonNull FrameLayout rootView, @NonNull Button acceptCallBtn,
      @NonNull TextView brandText, @NonNull TextView callStatusText,
      @NonNull LinearLayout callSwitchPanel, @NonNull TextView callTimerText,
      @NonNull TextView callTitleText, @NonNull LinearLayout callWaitingPanel,
      @NonNull LinearLayout controlsPanel, @NonNull Button declineCallBtn,
      @NonNull Button declineWaitingBtn, @NonNull TextView demoBanner,
      @NonNull ImageButton endCallBtn, @NonNull ImageButton flipCameraBtn,
      @NonNull GridLayout groupGrid, @NonNull Button holdAnswerBtn, @NonNull Button holdResumeBtn,
      @NonNull LinearLayout incomingPanel, @NonNull SurfaceViewRenderer localVideoView,
      @NonNull TextView networkText, @NonNull SurfaceViewRenderer remoteVideoView,
      @NonNull TextView routeText, @NonNull Button switchCallsBtn, @NonNull TextView telecomText,
      @NonNull ImageButton toggleMicBtn, @NonNull ImageButton toggleSpeakerBtn,
      @NonNull ImageButton toggleVideoBtn, @NonNull LinearLayout topBar,
      @NonNull TextView waitingCallerText) {
    this.rootView = rootView;
    this.acceptCallBtn = acceptCallBtn;
    this.brandText = brandText;
    this.callStatusText = callStatusText;
    this.callSwitchPanel = callSwitchPanel;
    this.callTimerText = callTimerText;
    this.callTitleText = callTitleText;
    this.callWaitingPanel = callWaitingPanel;
    this.controlsPanel = controlsPanel;
    this.declineCallBtn = declineCallBtn;
    this.declineWaitingBtn = declineWaitingBtn;
    this.demoBanner = demoBanner;
    this.endCallBtn = endCallBtn;
    this.flipCameraBtn = flipCameraBtn;
    this.groupGrid = groupGrid;
    this.holdAnswerBtn = holdAnswerBtn;
    this.holdResumeBtn = holdResumeBtn;
    this.incomingPanel = incomingPanel;
    this.localVideoView = localVideoView;
    this.networkText = networkText;
    this.remoteVideoView = remoteVideoView;
    this.routeText = routeText;
    this.switchCallsBtn = switchCallsBtn;
    this.telecomText = telecomText;
    this.toggleMicBtn = toggleMicBtn;
    this.toggleSpeakerBtn = toggleSpeakerBtn;
    this.toggleVideoBtn = toggleVideoBtn;
    this.topBar = topBar;
    this.waitingCallerText = waitingCallerText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same object that bind received, whether it came from inflate or from a caller's
    // own view.
    return rootView;
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attach. With no parent, the inflater cannot build
    // layout params for the root from the parent's type.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. Called with true, LayoutInflater would return the parent
    // instead of the layout root, and bind needs the layout root, so a requested attach is done by
    // hand below.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      // attachToParent set to true needs a non-null parent; with null this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // id always holds the id tried last, so a failed lookup leaves it naming the missing view for
    // the message after the block.
    int id;
    // Any break skips the return and continues after this block. The block ends in a return, so
    // the code after it runs only through a break.
    missingId: {
      id = R.id.acceptCallBtn;
      // The lookups follow field order, so when several views are missing only the first one in
      // this order is reported.
      Button acceptCallBtn = ViewBindings.findChildViewById(rootView, id);
      if (acceptCallBtn == null) {
        break missingId;
      }

      id = R.id.brandText;
      TextView brandText = ViewBindings.findChildViewById(rootView, id);
      if (brandText == null) {
        break missingId;
      }

      id = R.id.callStatusText;
      TextView callStatusText = ViewBindings.findChildViewById(rootView, id);
      if (callStatusText == null) {
        break missingId;
      }

      id = R.id.callSwitchPanel;
      LinearLayout callSwitchPanel = ViewBindings.findChildViewById(rootView, id);
      if (callSwitchPanel == null) {
        break missingId;
      }

      id = R.id.callTimerText;
      TextView callTimerText = ViewBindings.findChildViewById(rootView, id);
      if (callTimerText == null) {
        break missingId;
      }

      id = R.id.callTitleText;
      TextView callTitleText = ViewBindings.findChildViewById(rootView, id);
      if (callTitleText == null) {
        break missingId;
      }

      id = R.id.callWaitingPanel;
      LinearLayout callWaitingPanel = ViewBindings.findChildViewById(rootView, id);
      if (callWaitingPanel == null) {
        break missingId;
      }

      id = R.id.controlsPanel;
      LinearLayout controlsPanel = ViewBindings.findChildViewById(rootView, id);
      if (controlsPanel == null) {
        break missingId;
      }

      id = R.id.declineCallBtn;
      Button declineCallBtn = ViewBindings.findChildViewById(rootView, id);
      if (declineCallBtn == null) {
        break missingId;
      }

      id = R.id.declineWaitingBtn;
      Button declineWaitingBtn = ViewBindings.findChildViewById(rootView, id);
      if (declineWaitingBtn == null) {
        break missingId;
      }

      id = R.id.demoBanner;
      TextView demoBanner = ViewBindings.findChildViewById(rootView, id);
      if (demoBanner == null) {
        break missingId;
      }

      id = R.id.endCallBtn;
      ImageButton endCallBtn = ViewBindings.findChildViewById(rootView, id);
      if (endCallBtn == null) {
        break missingId;
      }

      id = R.id.flipCameraBtn;
      ImageButton flipCameraBtn = ViewBindings.findChildViewById(rootView, id);
      if (flipCameraBtn == null) {
        break missingId;
      }

      id = R.id.groupGrid;
      // The lookup returns a generic type, so a view of another class under this id fails with
      // ClassCastException here, not with the missing-view message.
      GridLayout groupGrid = ViewBindings.findChildViewById(rootView, id);
      if (groupGrid == null) {
        break missingId;
      }

      id = R.id.holdAnswerBtn;
      Button holdAnswerBtn = ViewBindings.findChildViewById(rootView, id);
      if (holdAnswerBtn == null) {
        break missingId;
      }

      id = R.id.holdResumeBtn;
      Button holdResumeBtn = ViewBindings.findChildViewById(rootView, id);
      if (holdResumeBtn == null) {
        break missingId;
      }

      id = R.id.incomingPanel;
      LinearLayout incomingPanel = ViewBindings.findChildViewById(rootView, id);
      if (incomingPanel == null) {
        break missingId;
      }

      id = R.id.localVideoView;
      // A view under this id that is not a SurfaceViewRenderer gives a ClassCastException, not the
      // missing-view error.
      SurfaceViewRenderer localVideoView = ViewBindings.findChildViewById(rootView, id);
      if (localVideoView == null) {
        break missingId;
      }

      id = R.id.networkText;
      TextView networkText = ViewBindings.findChildViewById(rootView, id);
      if (networkText == null) {
        break missingId;
      }

      id = R.id.remoteVideoView;
      SurfaceViewRenderer remoteVideoView = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoView == null) {
        break missingId;
      }

      id = R.id.routeText;
      TextView routeText = ViewBindings.findChildViewById(rootView, id);
      if (routeText == null) {
        break missingId;
      }

      id = R.id.switchCallsBtn;
      Button switchCallsBtn = ViewBindings.findChildViewById(rootView, id);
      if (switchCallsBtn == null) {
        break missingId;
      }

      id = R.id.telecomText;
      TextView telecomText = ViewBindings.findChildViewById(rootView, id);
      if (telecomText == null) {
        break missingId;
      }

      id = R.id.toggleMicBtn;
      ImageButton toggleMicBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleMicBtn == null) {
        break missingId;
      }

      id = R.id.toggleSpeakerBtn;
      ImageButton toggleSpeakerBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleSpeakerBtn == null) {
        break missingId;
      }

      id = R.id.toggleVideoBtn;
      ImageButton toggleVideoBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleVideoBtn == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.waitingCallerText;
      TextView waitingCallerText = ViewBindings.findChildViewById(rootView, id);
      if (waitingCallerText == null) {
        // waitingCallerText is checked last, so it is reported only when all twenty-seven earlier
        // lookups found their views.
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; any other root class throws
      // ClassCastException here, after every child was found.
      return new ActivityCallBinding((FrameLayout) rootView, acceptCallBtn, brandText,
          callStatusText, callSwitchPanel, callTimerText, callTitleText, callWaitingPanel,
          controlsPanel, declineCallBtn, declineWaitingBtn, demoBanner, endCallBtn, flipCameraBtn,
          groupGrid, holdAnswerBtn, holdResumeBtn, incomingPanel, localVideoView, networkText,
          remoteVideoView, routeText, switchCallsBtn, telecomText, toggleMicBtn, toggleSpeakerBtn,
          toggleVideoBtn, topBar, waitingCallerText);
    }
    // Turns the id into "package:type/entry" form. For example, a missing topBar gives "Missing
    // required view with ID: com.raltefen:id/topBar".
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned: one missing id anywhere stops the whole bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
