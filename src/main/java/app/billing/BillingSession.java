package app.billing;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import com.qq.sms.QQSMS;

/** 游戏自己的付费调用：向运营商的短信计费询问，照它的回答返回是否已付。 */
public final class BillingSession {

	/** 计费点的选项：计费点号 -> 选项数组。 */
	public Hashtable options = new Hashtable();

	private final QQSMS sms;
	private boolean autoConfirm = false; // 为 true 时付费前不再询问玩家

	public BillingSession(MIDlet midlet) {
		sms = new QQSMS(midlet);
	}

	public void setAutoConfirm(boolean autoConfirm) {
		this.autoConfirm = autoConfirm;
	}

	/**
	 * 付费购买。
	 * @param price 价格（元）
	 * @param point 计费点
	 * @param count 数量
	 * @param item  物品号
	 * @param text  告诉玩家的付费说明
	 * @return 已付时为 true
	 */
	public boolean purchase(int price, int point, int count, int item, String text) {
		System.out.println("[billing] " + price + "元 point " + point + (autoConfirm ? " (auto)" : "") + ": " + text);
		return sms.pay(price, point, text);
	}
}
