/*
 * Gson target with getters only. Any field absent from the reply stays null, so getPayTypes can
 * return null. isCheck is a string, so a flag must be compared as text ("1"), not as a number.
 */
package unnamed;

import java.util.List;

/**
 * The gateway's pay types for a merchant: its name and the types it accepts. A type whose isCheck
 * is "1" needs the app named by pkgName installed.
 */
public class PayTypeInfo {
    private String cusName;
    private List<PayType> payTypes;

    public String getCusName() {
        return cusName;
    }

    public List<PayType> getPayTypes() {
        return payTypes;
    }

    public static class PayType {
        private String code;
        private String codeName;
        private String isCheck;
        private String pkgName;

        public String getCode() {
            return code;
        }

        public String getCodeName() {
            return codeName;
        }

        public String getIsCheck() {
            return isCheck;
        }

        public String getPkgName() {
            return pkgName;
        }
    }
}
