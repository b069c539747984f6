package cn.m4399.operate.model.userinfo;

import cn.m4399.operate.config.ConfigStore;

/**
 * 用户信息基类。
 * 
 */
public abstract class UserInfo {
	/**
	 * Each subclass sets this in its constructor, so it is non-null before loadUserInfo runs.
	 */
	protected String uid;

	/**
	 * 读取配置
	 * @param key 键名
	 * @param def 默认值
	 * @return 值
	 */
	protected String getProperty(String key, String def) {
		// Every subclass shares the single ConfigStore instance, so keys are global rather than
		// per user.
		return ConfigStore.getInstance().getProperty(key, def);
	}


	/**
	 * 获取 uid
	 * @return uid
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * 加载用户的信息。
	 */
	public abstract void loadUserInfo();

	/**
	 * 获取 server_serial 字段的值。
	 * 
	 * @return server_serial 的值，控制台用户为 “0”
	 */
	public abstract String getServerSerial();
}
