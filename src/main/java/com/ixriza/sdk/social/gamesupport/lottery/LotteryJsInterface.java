package com.ixriza.sdk.social.gamesupport.lottery;

import com.ixriza.sdk.social.web.BaseJsInterface;

/**
 * The JS interface bound instead of the social one when the screen shows the lottery page
 * (extra {@code IsLotterry}).
 */
public class LotteryJsInterface extends BaseJsInterface {

    public static final String JS_INTERFACE_NAME = "ixriza_lottery";

    public LotteryJsInterface() {
        super(JS_INTERFACE_NAME);
    }
}
