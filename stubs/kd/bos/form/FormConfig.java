package kd.bos.form;

/**
 * Stand-in for the host platform's form configuration: the number of the form's app.
 */
public class FormConfig {

    private final String bizAppNumber;

    public FormConfig(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
