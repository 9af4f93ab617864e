/*
 * Plain Gson target: the fields are filled from the reply by reflection, have only getters, and
 * stay null when the reply omits them.
 */
package unnamed;

/**
 * The gateway's answer to a pay request: code "0000" with payInfo (an Alipay order string, a page
 * URL or HTML, or an app link) to go on with; any other code is a refusal with its message.
 */
public class PayResult {
    private String code;
    private String message;
    private String payInfo;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getPayInfo() {
        return payInfo;
    }
}
