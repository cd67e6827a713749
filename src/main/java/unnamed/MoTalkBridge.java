/*
 * Singleton provider whose construction registers it in ServiceRegistry under "MoTalkInterface".
 * register creates it once, unregister removes and forgets it, and prepareCall forwards a phone
 * number to MoTalkScreen.
 */
package unnamed;

/**
 * MoTalk 对接器
 *
 */
public final class MoTalkBridge
		implements MoTalkApi {

	/** 该类型单例 */
	public static MoTalkBridge instance;
	
	/**
	 * 注册服务
	 */
	public MoTalkBridge() {
		ServiceRegistry.register(this);
	}
	
	/**
	 * 注销服务
	 */
	public static void unregister() {
		ServiceRegistry.unregister(instance);
		instance = null;
	}
	
	/**
	 * 注册服务，如未注册
	 */
	public static void register() {
		if (instance != null) {
			return;
		}
		instance = new MoTalkBridge();
	}
	
	/**
	 * 取名字
	 */
	public final String getName() {
		return "MoTalkInterface";
	}
	
	/**
	 * 处理消息：转交给 MoTalk 界面
	 */
	public final void prepareCall(String phoneNumber) {
		MoTalkScreen.getInstance().setPhoneNumber(phoneNumber);
	}
}
