/*
 * Wraps the view tree of the messages layout and exposes its child views as typed final fields, so
 * callers avoid repeated lookups. Either inflate variant inflates the layout and hands the root to
 * bind. bind looks up every required child by ID and only then calls the private constructor, so
 * an instance exists only when all children were found. A missing child stops binding with a
 * NullPointerException naming the ID, and a root that is not a FrameLayout fails its cast with a
 * ClassCastException. Instances hold no state beyond these view references.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

/**
 * Every field is final and set once in the constructor, so a binding keeps pointing at the views
 * of the tree it was bound to; a re-inflated layout needs a new binding.
 */
public final class ActivityMessagesBinding implements ViewBinding {
  /**
   * Top-level view of the bound tree, returned by getRoot; slidingPaneLayout refers to this same
   * object.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton attachBtn;

  @NonNull
  public final ImageButton cameraBtn;

  @NonNull
  public final ImageButton chatOptionsBtn;

  @NonNull
  public final LinearLayout detailPane;

  @NonNull
  public final ImageButton emojiBtn;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final LinearLayout inboxListContainer;

  @NonNull
  public final EditText linkInput;

  @NonNull
  public final LinearLayout listPane;

  @NonNull
  public final TextView mediaStatus;

  @NonNull
  public final EditText messageInput;

  @NonNull
  public final LinearLayout messagesContainer;

  @NonNull
  public final LinearLayout messagesRoot;

  @NonNull
  public final NestedScrollView messagesScroll;

  @NonNull
  public final Button newChatBtn;

  @NonNull
  public final Button newPrivateGroupBtn;

  @NonNull
  public final ImageView recipientAvatar;

  @NonNull
  public final TextView recipientMfahId;

  @NonNull
  public final TextView recipientName;

  @NonNull
  public final TextView recipientStatus;

  @NonNull
  public final Button sendButton;

  /**
   * Not looked up by ID: bind sets it to the root view itself, so it and getRoot return the same
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout slidingPaneLayout;

  @NonNull
  public final ImageButton videoCallBtn;

  @NonNull
  public final ImageButton voiceCallBtn;

  /**
   * Private so that bind, which checks every child first, is the only path that builds a binding;
   * the constructor stores the references as given and checks nothing itself.
   */
  private ActivityMessagesBinding(@NonNull FrameLayout rootView, @NonNull ImageButton attachBtn,
      @NonNull ImageButton cameraBtn, @NonNull ImageButton chatOptionsBtn,
      @NonNull LinearLayout detailPane, @NonNull ImageButton emojiBtn,
      @NonNull LinearLayout emptyState, @NonNull LinearLayout inboxListContainer,
      @NonNull EditText linkInput, @NonNull LinearLayout listPane, @NonNull TextView mediaStatus,
      @NonNull EditText messageInput, @NonNull LinearLayout messagesContainer,
      @NonNull LinearLayout messagesRoot, @NonNull NestedScrollView messagesScroll,
      @NonNull Button newChatBtn, @NonNull Button newPrivateGroupBtn,
      @NonNull ImageView recipientAvatar, @NonNull TextView recipientMfahId,
      @NonNull TextView recipientName, @NonNull TextView recipientStatus,
      @NonNull Button sendButton, @NonNull FrameLayout slidingPaneLayout,
      @NonNull ImageButton videoCallBtn, @NonNull ImageButton voiceCallBtn) {
    this.rootView = rootView;
    this.attachBtn = attachBtn;
    this.cameraBtn = cameraBtn;
    this.chatOptionsBtn = chatOptionsBtn;
    this.detailPane = detailPane;
    this.emojiBtn = emojiBtn;
    this.emptyState = emptyState;
    this.inboxListContainer = inboxListContainer;
    this.linkInput = linkInput;
    this.listPane = listPane;
    this.mediaStatus = mediaStatus;
    this.messageInput = messageInput;
    this.messagesContainer = messagesContainer;
    this.messagesRoot = messagesRoot;
    this.messagesScroll = messagesScroll;
    this.newChatBtn = newChatBtn;
    this.newPrivateGroupBtn = newPrivateGroupBtn;
    this.recipientAvatar = recipientAvatar;
    this.recipientMfahId = recipientMfahId;
    this.recipientName = recipientName;
    this.recipientStatus = recipientStatus;
    this.sendButton = sendButton;
    this.slidingPaneLayout = slidingPaneLayout;
    this.videoCallBtn = videoCallBtn;
    this.voiceCallBtn = voiceCallBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout the binding was created from, the same object as slidingPaneLayout.
    return rootView;
  }

  @NonNull
  public static ActivityMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: the root gets no layout parameters from a container and is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false, so the inflater uses parent only to build layout parameters
    // and returns the layout root itself rather than the parent, which is the view bind needs;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_messages, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing child still throws even though the root may
    // already have been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMessagesBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block and is reported below.
    int id;
    // id always holds the last ID tried, so after a break it names the view that was not found.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss, so only one missing ID is
      // reported; with both cameraBtn and sendButton absent, the message names cameraBtn.
      id = R.id.attachBtn;
      ImageButton attachBtn = ViewBindings.findChildViewById(rootView, id);
      if (attachBtn == null) {
        break missingId;
      }

      id = R.id.cameraBtn;
      ImageButton cameraBtn = ViewBindings.findChildViewById(rootView, id);
      if (cameraBtn == null) {
        break missingId;
      }

      id = R.id.chatOptionsBtn;
      ImageButton chatOptionsBtn = ViewBindings.findChildViewById(rootView, id);
      if (chatOptionsBtn == null) {
        break missingId;
      }

      id = R.id.detailPane;
      LinearLayout detailPane = ViewBindings.findChildViewById(rootView, id);
      if (detailPane == null) {
        break missingId;
      }

      id = R.id.emojiBtn;
      ImageButton emojiBtn = ViewBindings.findChildViewById(rootView, id);
      if (emojiBtn == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.inboxListContainer;
      LinearLayout inboxListContainer = ViewBindings.findChildViewById(rootView, id);
      if (inboxListContainer == null) {
        break missingId;
      }

      id = R.id.linkInput;
      EditText linkInput = ViewBindings.findChildViewById(rootView, id);
      if (linkInput == null) {
        break missingId;
      }

      id = R.id.listPane;
      LinearLayout listPane = ViewBindings.findChildViewById(rootView, id);
      if (listPane == null) {
        break missingId;
      }

      id = R.id.mediaStatus;
      TextView mediaStatus = ViewBindings.findChildViewById(rootView, id);
      if (mediaStatus == null) {
        break missingId;
      }

      id = R.id.messageInput;
      EditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messagesContainer;
      LinearLayout messagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (messagesContainer == null) {
        break missingId;
      }

      id = R.id.messagesRoot;
      LinearLayout messagesRoot = ViewBindings.findChildViewById(rootView, id);
      if (messagesRoot == null) {
        break missingId;
      }

      id = R.id.messagesScroll;
      NestedScrollView messagesScroll = ViewBindings.findChildViewById(rootView, id);
      if (messagesScroll == null) {
        break missingId;
      }

      id = R.id.newChatBtn;
      Button newChatBtn = ViewBindings.findChildViewById(rootView, id);
      if (newChatBtn == null) {
        break missingId;
      }

      id = R.id.newPrivateGroupBtn;
      Button newPrivateGroupBtn = ViewBindings.findChildViewById(rootView, id);
      if (newPrivateGroupBtn == null) {
        break missingId;
      }

      id = R.id.recipientAvatar;
      ImageView recipientAvatar = ViewBindings.findChildViewById(rootView, id);
      if (recipientAvatar == null) {
        break missingId;
      }

      id = R.id.recipientMfahId;
      TextView recipientMfahId = ViewBindings.findChildViewById(rootView, id);
      if (recipientMfahId == null) {
        break missingId;
      }

      id = R.id.recipientName;
      TextView recipientName = ViewBindings.findChildViewById(rootView, id);
      if (recipientName == null) {
        break missingId;
      }

      id = R.id.recipientStatus;
      TextView recipientStatus = ViewBindings.findChildViewById(rootView, id);
      if (recipientStatus == null) {
        break missingId;
      }

      id = R.id.sendButton;
      Button sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so no ID check applies here; if the inflated
      // root is not a FrameLayout this throws ClassCastException instead of the missing-view
      // error.
      FrameLayout slidingPaneLayout = (FrameLayout) rootView;

      id = R.id.videoCallBtn;
      ImageButton videoCallBtn = ViewBindings.findChildViewById(rootView, id);
      if (videoCallBtn == null) {
        break missingId;
      }

      id = R.id.voiceCallBtn;
      ImageButton voiceCallBtn = ViewBindings.findChildViewById(rootView, id);
      if (voiceCallBtn == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null, which is what lets all fields be
      // marked NonNull.
      return new ActivityMessagesBinding((FrameLayout) rootView, attachBtn, cameraBtn,
          chatOptionsBtn, detailPane, emojiBtn, emptyState, inboxListContainer, linkInput, listPane,
          mediaStatus, messageInput, messagesContainer, messagesRoot, messagesScroll, newChatBtn,
          newPrivateGroupBtn, recipientAvatar, recipientMfahId, recipientName, recipientStatus,
          sendButton, slidingPaneLayout, videoCallBtn, voiceCallBtn);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the error text is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails here at bind time, so callers never receive a binding with a null
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
