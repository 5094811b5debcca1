package com.qq.sms;

import javax.microedition.midlet.MIDlet;

/**
 * 替身（stand-in）：运营商的短信计费 SDK 无法获得，这里只有游戏调用到的成员。
 * 不发送短信：任何付费都回答“未付”；只有测试自己的调用可以把 paid 设为 true。
 * 游戏中心地址取自应用属性 GameCenterUrl（JAD 或清单中设置），没有设置时为空串。
 */
public class QQSMS {

	/** 付费的回答；只由测试设置。 */
	public static boolean paid = false;

	private final MIDlet midlet;

	public QQSMS(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** 游戏中心的地址。 */
	public String getGameCenterUrl() {
		String url = midlet.getAppProperty("GameCenterUrl");
		return url == null ? "" : url;
	}

	/** 按价格（元）与计费点发送付费短信，返回是否已付。 */
	public boolean pay(int price, int point, String text) {
		return paid;
	}
}
