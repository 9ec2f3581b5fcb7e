/*
 * Holds one ZmTokenLogin.Path, set only by the constructor; the no-argument form leaves it null.
 */
package com.renriro.app.login;

import com.brarinix.zoemob.api.account.ZmTokenLogin;

public final class LoginPathHolder {
	private ZmTokenLogin.Path path;

	public LoginPathHolder() {}

	public LoginPathHolder(ZmTokenLogin.Path path) {
		this.path = path;
	}

	public final ZmTokenLogin.Path getPath() {
		return path;
	}
}
