/*
 * Keeps chat messages in one static in-memory list shared by every caller, and reads back the
 * conversation between two users in time order. sendMessage appends trimmed text, and getMessages
 * filters both directions and sorts by creation time.
 */
package com.raltefen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SocialRepository {

    private static final List<ChatMessage> messages = new ArrayList<>();

    public static void sendMessage(String fromUid, String toUid, String text) {
        // A null text throws NullPointerException here, and whitespace-only text is dropped
        // silently.
        String cleanText = text.trim();
        if (cleanText.isEmpty()) {
            return;
        }

        messages.add(new ChatMessage(
                String.valueOf(System.currentTimeMillis()),
                fromUid,
                toUid,
                cleanText,
                System.currentTimeMillis()
        ));
    }

    public static List<ChatMessage> getMessages(String currentUid, String friendUid) {
        List<ChatMessage> result = new ArrayList<>();

        for (ChatMessage msg : messages) {
            // Matches either direction, so both sides of the conversation are returned.
            if ((msg.getFromUserId().equals(currentUid) && msg.getToUserId().equals(friendUid)) ||
                    (msg.getFromUserId().equals(friendUid) && msg.getToUserId().equals(currentUid))) {
                result.add(msg);
            }
        }

        // Collections.sort is stable, so messages with the same millisecond timestamp keep the
        // order they were sent in.
        Collections.sort(result, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage o1, ChatMessage o2) {
                return Long.compare(o1.getCreatedAt(), o2.getCreatedAt());
            }
        });

        return result;
    }
}
