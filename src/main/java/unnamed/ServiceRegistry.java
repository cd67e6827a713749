/*
 * Static table mapping provider names to providers. register skips empty names, an instance
 * already stored, and names already taken, so the first registration wins; lookup returns the
 * provider or null.
 */
package unnamed;

import java.util.Hashtable;

/**
 * 服务注册表
 *
 */
public final class ServiceRegistry {

	/** 按名字登记的提供者 */
	private static Hashtable registry;
	
	/**
	 * 构造注册表
	 */
	private ServiceRegistry() {
	}
	
	/**
	 * 注册提供者
	 * 
	 * @param provider 指定提供者
	 */
	public static void register(NamedProvider provider) {
		if (StringUtil.isEmpty(provider.getName())) {
			return;
		}
		if (registry.contains(provider)) {
			return;
		}
		if (registry.containsKey(provider.getName())) {
			return;
		}
		registry.put(provider.getName(), provider);
	}
	
	/**
	 * 按名字查找
	 * 
	 * @param name 指定名字
	 * @return 已注册提供者
	 */
	public static Object lookup(String name) {
		return registry.get(name);
	}
	
	/**
	 * 注销提供者
	 * 
	 * @param provider 指定提供者
	 */
	public static void unregister(NamedProvider provider) {
		if (provider == null) {
			return;
		}
		if (StringUtil.isEmpty(provider.getName())) {
			return;
		}
		// Removal is by name only, so it drops whatever provider holds that name.
		registry.remove(provider.getName());
	}
	
	static {
		registry = new Hashtable();
	}
}
