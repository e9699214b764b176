// Stand-in of the platform type kd.bos.servicehelper.workflow.MessageCenterServiceHelper, written from this module's calls.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Sent messages are kept in a process-wide list the host and tests read. */
public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    /** Returns the message id (its 1-based number in the sent list). */
    public static synchronized Long sendMessage(MessageInfo info) {
        SENT.add(info);
        return (long) SENT.size();
    }

    /** Host: the messages sent so far, oldest first. */
    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    /** Host: forgets the sent messages. */
    public static synchronized void clearSentMessages() {
        SENT.clear();
    }
}
