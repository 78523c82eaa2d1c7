package tw.com.velvetor.keefree.model;

/**
 * Plain holder for one stored passcode.
 */
public class Passcode {
    private String code;

    public Passcode() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
