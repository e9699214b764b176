// Stand-in of the platform type kd.bos.message.api.MessageChannels, written from this module's calls.
package kd.bos.message.api;

public enum MessageChannels {
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
