package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform's multi-language text, holding the one language stored here.
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
