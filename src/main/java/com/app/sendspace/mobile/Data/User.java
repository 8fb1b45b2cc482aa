/*
 * Serializable record of stored login details plus an auto-login flag.
 */
package com.app.sendspace.mobile.Data;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	public String username;
	public String password;
    public boolean auto;
}
