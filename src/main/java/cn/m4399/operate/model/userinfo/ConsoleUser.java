/*
 * Provides user info for a console user: the uid starts as a fixed placeholder until loadUserInfo
 * replaces it with the contents of the external file ".ftnncuid", and the server serial is always
 * "0".
 */
package cn.m4399.operate.model.userinfo;

import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * 控制台用户。
 * 
 */
public class ConsoleUser extends UserInfo {

	public ConsoleUser() {
		uid = "(Console uid)";
	}

	@Override
	public String getServerSerial() {
		return "0";
	}

	@Override
	public void loadUserInfo() {
		uid = FtnnIOUtils.readFile(FtnnIOUtils.getExternalFile(".ftnncuid"));
		FtnnLog.d("ConsoleUser", "UserInfo inited: " + toString());
	}

	@Override
	public String toString() {
		return "ConsoleUserInfo: [" + uid + "]";
	}
}
