/*
 * Holds an online account's fields, which are filled either from ConfigStore by loadUserInfo or
 * from a Parcel through CREATOR. loadUserInfo reads the stored keys, falls back to defaults, and
 * then writes everything back with saveProperties. The Parcel constructor and writeToParcel share
 * one field order that both must keep.
 */
package cn.m4399.operate.model.userinfo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.m4399.operate.config.ConfigStore;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 在线用户信息。
 * 
 */
public class OnlineUser extends UserInfo implements Parcelable {
	private String state = "";
	private String code = "";
	private String name = "";
	private String nick = "";
	private String bindedPhone = "";
	private String serverSerial = "0";
	private String extraInfo = "";
	private String accessToken = "";
	/**
	 * This default only holds until loadUserInfo runs, which replaces it with the stored
	 * "account_type" value or "4399" if that key is absent.
	 */
	private String accountType = "ACCOUNT_TYPE_4399"; // 账号类型

	public OnlineUser() {
		uid = "";
	}


	/********************* 持久化支持 ******************/

	public static final Creator<OnlineUser> CREATOR = new Creator<OnlineUser>() {

		@Override
		public OnlineUser createFromParcel(Parcel source) {
			return new OnlineUser(source);
		}

		@Override
		public OnlineUser[] newArray(int size) {
			return new OnlineUser[size];
		}
	};

	/**
	 * Fields are read in exactly the order writeToParcel writes them. Reordering either side would
	 * shift every later value into the wrong field.
	 */
	public OnlineUser(Parcel in) {
		state = in.readString();
		code = in.readString();
		name = in.readString();
		nick = in.readString();
		uid = in.readString();
		bindedPhone = in.readString();
		serverSerial = in.readString();
		extraInfo = in.readString();
		accessToken = in.readString();
		accountType = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(state);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(nick);
		dest.writeString(uid);
		dest.writeString(bindedPhone);
		dest.writeString(serverSerial);
		dest.writeString(extraInfo);
		dest.writeString(accessToken);
		dest.writeString(accountType);
	}

	@Override
	public String getServerSerial() {
		return serverSerial;
	}

	@Override
	public void loadUserInfo() {
		state = getProperty("state", "");
		code = getProperty("code", "");
		name = getProperty("USER_NAME", "");
		nick = getProperty("NICK", "");
		uid = getProperty("UID", "");
		// bindedPhone, extraInfo and accessToken are reset to "" rather than read. As a result,
		// saveProperties below stores empty "bindedphone" and "access_token" values.
		bindedPhone = "";
		serverSerial = getProperty("SERVER_SERIAL", "0");
		extraInfo = "";
		accessToken = "";
		accountType = getProperty("account_type",
				"4399");
		FtnnLog.d("UserInfo", "UserInfo inited: " + toString());
		// Saving right after loading writes back what was read, plus the defaults for any missing
		// keys, for example SERVER_SERIAL "0".
		saveProperties();
	}

	@Override
	public String toString() {
		return "OlineUserInfo: [" + state + ", " + code + ", " + name + ", " + nick + ", " + uid
				+ ", " + bindedPhone + ", " + serverSerial + ", " + extraInfo + ", " + accessToken
				+ "," + accountType + "]";
	}


	/*************************************** 本地存储 **********************************/

	protected void saveProperties() {
		// Nine of the ten fields are stored; extraInfo is not. Keys such as "access_token" and
		// "bindedphone" are written here but are not read by loadUserInfo.
		Map<String, String> map = new HashMap<String, String>();
		map.put("USER_NAME", name);
		map.put("NICK", nick);
		map.put("UID", uid);
		map.put("access_token", accessToken);
		map.put("state", state);
		map.put("code", code);
		map.put("bindedphone", bindedPhone);
		map.put("account_type", accountType);
		map.put("SERVER_SERIAL", serverSerial);
		ConfigStore.getInstance().setProperties(map);
	}
}
