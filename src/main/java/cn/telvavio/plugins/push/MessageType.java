/*
 * The codes are fixed numbers rather than ordinals, so reordering the constants keeps each
 * Message.what value.
 */
package cn.telvavio.plugins.push;

/**
 * The kinds of message that the push receivers hand to their vendor's MessageHandler, as
 * android.os.Message#what.
 */
public enum MessageType {
    REGISTER(1),
    PASS_THROUGH(2),
    REGISTER_FAILED(3);

    private final int code;

    MessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
