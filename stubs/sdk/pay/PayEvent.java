// Stand-in for the pay library's PayEvent (not served here): the EventBus event BasePayActivity and
// RechargeFragment subscribe to, telling which payment returned ("alipay" is the one they act on).
package pay;

public class PayEvent {

    private final String type;

    public PayEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
