/*
 * Creates two identity keys at class load and registers each with Images against a bundled
 * calendar image path, ignoring any failure so loading still completes.
 */
package unnamed;

/**
 * 日历资源
 *
 */
public final class CalendarIcons
		extends Images {
	
	/** 图标标记 */
	public static Object iconLoadKey;
	
	/** 指示器标记 */
	public static Object indicatorLoadKey;
	
	/**
	 * 加载默认图标
	 */
	static {
		iconLoadKey = new Object();
		indicatorLoadKey = new Object();
		try {
			Images.register(iconLoadKey, "/calendar/_icon.png");
			Images.register(indicatorLoadKey, "/calendar/_ind.png");
		} catch (Exception ignored) {
		}
	}
}
