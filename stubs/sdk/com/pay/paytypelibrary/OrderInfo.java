// Stand-in for the Sand pay type library's OrderInfo (not served here; part of a billing stand-in): the order the
// cashier hands back in the result intent ("orderInfo"), with the fields BasePayActivity and PayActivity read.
package com.pay.paytypelibrary;

import java.io.Serializable;

public class OrderInfo implements Serializable {

    private String tokenId;
    private String tradeNo;
    private String ghOriId;
    private String pathUrl;
    private String miniProgramType;
    private String sandTn;
    private String tradeUrl;

    public String getTokenId() { return tokenId; }
    public void setTokenId(String tokenId) { this.tokenId = tokenId; }

    public String getTradeNo() { return tradeNo; }
    public void setTradeNo(String tradeNo) { this.tradeNo = tradeNo; }

    public String getGhOriId() { return ghOriId; }
    public void setGhOriId(String ghOriId) { this.ghOriId = ghOriId; }

    public String getPathUrl() { return pathUrl; }
    public void setPathUrl(String pathUrl) { this.pathUrl = pathUrl; }

    public String getMiniProgramType() { return miniProgramType; }
    public void setMiniProgramType(String miniProgramType) { this.miniProgramType = miniProgramType; }

    public String getSandTn() { return sandTn; }
    public void setSandTn(String sandTn) { this.sandTn = sandTn; }

    public String getTradeUrl() { return tradeUrl; }
    public void setTradeUrl(String tradeUrl) { this.tradeUrl = tradeUrl; }
}
