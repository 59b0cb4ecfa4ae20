// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.model;

public class UpdateMessage {
    private final int messageId;

    public UpdateMessage(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageID() {
        return messageId;
    }
}
